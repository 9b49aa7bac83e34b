package com.zaldevik.fx.app.popups.course;

import com.zaldevik.bl.beans.courses.Course;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.fx.app.popups.PopupFactory;
import com.zaldevik.fx.app.resources.R;
import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicReference;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * Modal dialog with one button per course, a cancel button and a clear button.
 */
public class CourseSelectionPopupFactory implements PopupFactory<Course> {


    private final Courses courses;

    private final Course defaultValue;

    public CourseSelectionPopupFactory(Courses courses, Course defaultValue) {
        this.courses = courses;
        this.defaultValue = defaultValue;
    }

    @Override
    public Supplier<Course> create(Stage parent) {

        final Dialog<Course> dialog = new Dialog<>();

        final VBox vbox = new VBox();
        vbox.setSpacing(10);
        vbox.setPadding(new Insets(20));

        // Set on selection but never read here; the dialog result is what get() returns.
        final AtomicReference<Course> result = new AtomicReference<>();

        for (final Course course : courses.getCourses()) {
            final Button button = new Button(course.getName());
            button.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    result.set(course);
                    // Setting the result before hide() ensures showAndWait returns the clicked
                    // course.
                    dialog.setResult(course);
                    dialog.hide();
                }
            });
            button.setPadding(new Insets(15));
            button.setMinWidth(150);
              button.setMaxWidth(Double.MAX_VALUE);
            vbox.setFillWidth(true);
            vbox.getChildren().add(button);
        }

        final ButtonType cancelButton = new ButtonType(R.string("popup.course_choice.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().setContent(vbox);
        // The clear button uses OTHER data and the stubbed converter, so it presumably leaves the
        // result null, meaning no course.
        dialog.getDialogPane().getButtonTypes().setAll(cancelButton, new ButtonType(R.string("popup.course_choice.clear"), ButtonBar.ButtonData.OTHER));
        // The converter is replaced by a stub so button types do not overwrite results set by the
        // handlers.
        dialog.setResultConverter(Stub.of(Callback.class));

        dialog.setHeaderText("");
        dialog.setTitle(R.string("popup.course_choice.title"));

        dialog.initStyle(StageStyle.UTILITY);
        dialog.initModality(Modality.APPLICATION_MODAL);
        // Owner and modality must be set before the dialog is first shown.
        dialog.initOwner(parent);

        dialog.getDialogPane().getStyleClass().addAll("bg_white", "txt_size_24", "font_roboto_cond");

        return new Supplier<Course>() {
            @Override
            public Course get() {
                // Registered on every get(), so calling it repeatedly stacks duplicate handlers;
                // cancel yields defaultValue, not null.
                dialog.getDialogPane().lookupButton(cancelButton).addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        dialog.setResult(defaultValue);
                    }
                });
                dialog.showAndWait();
                // Null when closed without a selection and the stub converter supplies nothing.
                return dialog.getResult();
            }
        };
    }
}
