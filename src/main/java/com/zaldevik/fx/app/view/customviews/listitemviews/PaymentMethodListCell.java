/*
 * An HBox row for one payment method, built from an FXML layout that holds a text label, an edit
 * label, a delete label and a default checkbox. The name, the delete label's visibility and the
 * checkbox selection are exposed as the controls' own properties, so binding or setting them
 * changes the controls directly. Mouse clicks on edit, delete and the checkbox call the publisher
 * obtained from the listener pool, and listeners are registered with addListener.
 */
package com.zaldevik.fx.app.view.customviews.listitemviews;

import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.model.simple.SimpleObjectPool;
import com.zaldevik.fx.app.ResManager;

import java.io.IOException;
import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class PaymentMethodListCell extends HBox {

    public interface Listener {
        void edit();
        void delete();
        void defaultChecked();
    }

    private final ObjectPool<Listener> listeners = SimpleObjectPool.newInstance();
    private Property<String> methodName;
    private BooleanProperty deletable;
    private BooleanProperty _default;
    private Label lblText;
    private Label delLabel;
    private CheckBox defaultCheckBox;

    public PaymentMethodListCell() {
        // The publisher is created once and captured by the three click handlers below.
        final Listener publisher = listeners.publisher(Listener.class);

        URL location = getClass().getResource("/com/zaldevik/fx/app/view/customviews/listitemviews/list_cell_string_edit_del.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
            // The resource bundle lets %key texts in the FXML resolve to localized strings.
            fxmlLoader.setResources(ResManager.getInstance().getResources());
            try {
                // The root of the layout must be a GridPane; Hgrow ALWAYS lets it take the full
                // width of the row.
                getChildren().add((GridPane) fxmlLoader.load());
                HBox.setHgrow(getChildren().get(0), Priority.ALWAYS);
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }

        // lookup only finds these ids because the loaded tree was added as a child above, so this
        // must stay after the load; each id must match the cast type.
        lblText = (Label) lookup("#item_text");
        delLabel = (Label) lookup("#delLabel");
        defaultCheckBox = (CheckBox) lookup("#defaultCheckBox");
        // These are the controls' own properties, not copies, so whatever binds to them drives the
        // label text, the delete label's visibility and the checkbox state.
        methodName = lblText.textProperty();
        deletable = delLabel.visibleProperty();
        _default = defaultCheckBox.selectedProperty();
        this.setMaxWidth(Double.MAX_VALUE);

        lookup("#editLabel").setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                publisher.edit();
            }
        });

        lookup("#delLabel").setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                publisher.delete();
            }
        });

        // Only mouse clicks notify listeners; a change made through setDefault or the default
        // property does not call defaultChecked.
        lookup("#defaultCheckBox").setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                publisher.defaultChecked();
            }
        });

    }

    public Property<String> methodNameProperty(){
        return methodName;
    }

    public BooleanProperty deletableProperty(){
        return deletable;
    }

    public BooleanProperty defaultProperty(){
        return _default;
    }

    public void setDefault(boolean value){
        defaultCheckBox.setSelected(value);
    }

    public void addListener(Listener listener){
        listeners.add(listener);
    }
}
