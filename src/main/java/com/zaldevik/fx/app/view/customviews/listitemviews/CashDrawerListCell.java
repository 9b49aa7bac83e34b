/*
 * List cell that shows each cash drawer by its makeAndModel text. Editing is switched off, so the
 * converter never has to parse text back into a drawer.
 */
package com.zaldevik.fx.app.view.customviews.listitemviews;

import com.zaldevik.bl.beans.printing.CashDrawer;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.util.StringConverter;

public class CashDrawerListCell extends TextFieldListCell<CashDrawer> {

    public CashDrawerListCell() {
        super(new StringConverter<CashDrawer>() {

            @Override
            public String toString(CashDrawer object) {
                return object.makeAndModel();
            }

            @Override
            public CashDrawer fromString(String string) {
                throw new UnsupportedOperationException();
            }
        });

        setEditable(false);
    }

}
