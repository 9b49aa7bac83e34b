package com.zaldevik.fx.app.view.customviews.listitemviews;

import com.zaldevik.bl.beans.printing.PrinterReference;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.util.StringConverter;

/**
 * A list cell that cannot be edited and shows each PrinterReference by its name.
 */
public class PrinterReferenceListCell extends TextFieldListCell<PrinterReference> {

    public PrinterReferenceListCell() {
        super(new StringConverter<PrinterReference>() {
            @Override
            public String toString(PrinterReference object) {
                return object.getName();
            }

            @Override
            public PrinterReference fromString(String string) {
                // Turning text back into a reference is not supported; it would only be needed to
                // commit edits, and setEditable(false) turns editing off.
                throw new UnsupportedOperationException();
            }
        });
        setEditable(false);
    }

}
