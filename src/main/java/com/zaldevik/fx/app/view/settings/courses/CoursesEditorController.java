/*
 * Runs the JavaFX editor for the course list. The list view shows each course by name, and
 * selecting a course loads its name, abbreviation and color into the form. Every edit to those
 * fields rebuilds a candidate Course in formCourseProperty, and bindings compare that candidate
 * with the selected item. That comparison switches between save/reset and remove, and locks the
 * list and the add button while edits are pending. Button actions pass a changed Courses to the
 * data service, and the displayed list is replaced when the event stream delivers a Courses
 * update, with the selection then restored by id.
 */
package com.zaldevik.fx.app.view.settings.courses;

import com.zaldevik.bl.beans.courses.Course;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.PlatformExecutor;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class CoursesEditorController implements Initializable {
    @FXML
    private Node courseProperties;
    @FXML
    private ListView<Course> courseList;
    @FXML
    private TextField courseName;
    @FXML
    private TextField courseAbbrev;
    @FXML
    private ColorPicker courseColor;
    @FXML
    private Button addCourseButton;
    @FXML
    private Button saveCourseButton;
    @FXML
    private Button resetCourseButton;
    @FXML
    private Button removeCourseButton;

    @FXML
    private Button moveUpButton;
    @FXML
    private Button moveDownButton;

    private DataService dataService;
    private ServiceEventStream eventStream;

    private Courses courses;
    /**
     * Id of the selected course, or the empty string when nothing is selected. It is kept apart
     * from the selection model so the selection can be found again by id after the items list is
     * replaced.
     */
    private String selectedCourseId = "";
    /**
     * Candidate course built from the current form fields, with the id of the selected course. The
     * bindings compare it to the selected item through equals.
     */
    private ObjectProperty<Course> formCourseProperty;
    /**
     * Follows the item count only when the items list object is replaced, since the listener below
     * watches itemsProperty and not the list contents.
     */
    private IntegerProperty courseListSize;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        dataService = Main.getDataService();
        eventStream = Main.getServiceEventStream();

        courseListSize = new SimpleIntegerProperty();

        // Cells show only the course name, and converting text back to a Course is unsupported, so
        // the cells cannot commit an edit.
        courseList.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
            @Override
            public ListCell<Course> call(ListView<Course> param) {
                return new TextFieldListCell<>(new StringConverter<Course>() {
                    @Override
                    public String toString(Course object) {
                        return object.getName();
                    }

                    @Override
                    public Course fromString(String string) {
                        throw new UnsupportedOperationException();
                    }
                });
            }
        });
        // A null items list counts as size 0.
        courseList.itemsProperty().addListener(new ChangeListener<ObservableList<Course>>() {
            @Override
            public void changed(ObservableValue<? extends ObservableList<Course>> observable, ObservableList<Course> oldValue, ObservableList<Course> newValue) {
                courseListSize.set(newValue != null ? newValue.size() : 0);
            }
        });

        try {
            // The update listener runs through a PlatformExecutor, and its registration is kept in
            // listenerRegistrations.
            listenerRegistrations = Collections.singleton(eventStream.addListener(
                    EventType.UPDATE,
                    Courses.class,
                    new EventListener<Courses>() {
                        @Override
                        public void notify(StreamEvent<Courses> event) {
                            courses = event.getContent();

                            // Replacing the items can change the selection, and the selection
                            // listener then overwrites selectedCourseId. The id is therefore saved
                            // first and put back before resetSelection selects that course again
                            // in the new list.
                            String selectedId = selectedCourseId;
                            courseList.setItems(FXCollections.observableList(courses.getCourses()));

                            selectedCourseId = selectedId;
                            resetSelection();
                        }
                    },
                    new PlatformExecutor()
            ));

            // Initial snapshot of the courses, shown until the first update event arrives.
            courses = dataService.getCourses();

            courseList.setItems(FXCollections.observableList(courses.getCourses()));
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        courseList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Course>() {
            @Override
            public void changed(ObservableValue<? extends Course> observable, Course oldValue, Course newCourse) {
                // Every selection change records the new id ("" when nothing is selected) and
                // reloads the form from the stored course.
                selectedCourseId = newCourse != null ? newCourse.getId() : "";

                resetForm();
            }
        });

        formCourseProperty = new SimpleObjectProperty<>();

        // Any change to name, abbreviation or color rebuilds the candidate. Each setText in
        // resetForm fires on its own, so the candidate passes through mixed states before it
        // settles.
        courseName.textProperty().addListener(updateFormCourse);
        courseAbbrev.textProperty().addListener(updateFormCourse);
        courseColor.valueProperty().addListener(updateFormCourse);

        // True when the candidate equals the selected course, which includes the case where both
        // are null before any edit.
        BooleanBinding sameAsOriginal = formCourseProperty.isEqualTo(courseList.getSelectionModel().selectedItemProperty());
        BooleanBinding differentFromOriginal = sameAsOriginal.not();
        BooleanBinding courseSelected = courseList.getSelectionModel().selectedItemProperty().isNotNull();

        BooleanBinding selectedCourseIsFirst = courseList.getSelectionModel().selectedIndexProperty().isEqualTo(0);
        // The last index is size minus 1. For an empty list that is -1, which is also the index
        // when nothing is selected, but courseSelected keeps that case from enabling anything.
        BooleanBinding selectedCourseIsLast = courseList.getSelectionModel().selectedIndexProperty().isEqualTo(courseListSize.subtract(1));

        // While the selected course has unsaved edits, the list and the add button are disabled,
        // so the selection cannot move away from a modified form.
        courseList.disableProperty().bind(courseSelected.and(differentFromOriginal));
        addCourseButton.disableProperty().bind(courseSelected.and(differentFromOriginal));

        courseProperties.visibleProperty().bind(courseSelected);

        // Managed follows visible, so hidden buttons take no layout space. Save/reset and remove
        // therefore take turns in the same spot.
        for (Button button : Arrays.asList(saveCourseButton, resetCourseButton)) {
            button.visibleProperty().bind(differentFromOriginal);
            button.managedProperty().bind(button.visibleProperty());
        }
        removeCourseButton.visibleProperty().bind(sameAsOriginal);
        removeCourseButton.managedProperty().bind(removeCourseButton.visibleProperty());

        // Moving is allowed only for a selected, unchanged course that is not already at the end
        // it would move toward. For example, at index 0 selectedCourseIsFirst is true, so the
        // move-up button is disabled.
        moveUpButton.disableProperty().bind(courseSelected.and(selectedCourseIsFirst.not()).and(sameAsOriginal).not());
        moveDownButton.disableProperty().bind(courseSelected.and(selectedCourseIsLast.not()).and(sameAsOriginal).not());
    }

    private Collection<ListenerRegistration> listenerRegistrations;

    /**
     * Selects the first item whose id equals selectedCourseId, or clears the selection when no
     * item matches.
     */
    private void resetSelection() {
        for (Course course : courseList.getItems()) {
            if (selectedCourseId.equals(course.getId())) {
                courseList.getSelectionModel().select(course);

                return;
            }
        }

        courseList.getSelectionModel().clearSelection();
    }

    /**
     * Copies the matching stored course into the fields. When no item matches, the fields keep
     * their current text.
     */
    private void resetForm() {
        for (Course course : courseList.getItems()) {
            if (selectedCourseId.equals(course.getId())) {
                courseName.setText(course.getName());
                courseAbbrev.setText(course.getAbbreviation());
                // The stored color string is parsed by Color.web, which throws
                // IllegalArgumentException if the string is not a color format it accepts.
                courseColor.setValue(Color.web(course.getColor()));

                return;
            }
        }
    }

    /**
     * Builds the candidate as lowercase #rrggbb. Each channel from 0.0 to 1.0 is multiplied by 255
     * and truncated, so red 0.5 becomes 127, written as "7F", and pure red ends up as "#ff0000".
     */
    private InvalidationListener updateFormCourse = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            Color color = courseColor.getValue();
            if (color == null) {
                // A cleared color picker is treated as white, which gives "#ffffff".
                color = Color.WHITE;  // default display color
            }
            String webColor = String.format(
                    "#%02X%02X%02X",
                    (int) (color.getRed() * 255),
                    (int) (color.getGreen() * 255),
                    (int) (color.getBlue() * 255)
            );

            formCourseProperty.setValue(
                    new Course(
                            selectedCourseId,
                            courseName.getText(),
                            courseAbbrev.getText(),
                            webColor.toLowerCase()
                    )
            );
        }
    };

    @FXML
    public void addCourse(ActionEvent event) {
        // The new course gets a localized default name. resetSelection selects it only if it
        // already appears in the displayed items; otherwise the selection stays cleared until the
        // update event restores it by id.
        selectedCourseId = courses.addNewCourse(R.string("courses.editor.new")).getId();

        resetSelection();

        try {
            dataService.saveCourses(courses);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }
    @FXML
    public void removeCourse(ActionEvent event) {
        try {
            // The displayed list changes only when the resulting update event arrives.
            dataService.saveCourses(courses.withoutCourse(selectedCourseId));
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }
    @FXML
    public void saveCourse(ActionEvent event) {
        try {
            // Saves the candidate, which carries selectedCourseId as its id, so it updates the
            // selected course.
            dataService.saveCourses(courses.withUpdatedCourse(formCourseProperty.getValue()));
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }
    @FXML
    public void resetCourse(ActionEvent event) {
        // Reloads the fields from the stored course, making the candidate equal to the selection
        // again, which hides save/reset.
        resetForm();
    }
    @FXML
    public void moveCourseUp(ActionEvent event) {
        try {
            // Enabled only when the course is not first and has no unsaved edits.
            dataService.saveCourses(courses.moveCourseUp(selectedCourseId));
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }
    @FXML
    public void moveCourseDown(ActionEvent event) {
        try {
            // Enabled only when the course is not last and has no unsaved edits.
            dataService.saveCourses(courses.moveCourseDown(selectedCourseId));
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

}
