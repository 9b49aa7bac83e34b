/*
 * Attaches a shared on-screen keyboard popup to scenes and shows or hides it as focus moves. The
 * scene listener waits, if needed, until a scene has a window, then calls attach. attach adds the
 * keyboard stylesheet and two triggers: a focus listener and a double-click filter. Both go
 * through setPopupVisible, which only shows the popup when the virtual keyboard setting is on. The
 * first time the popup is shown, it is placed at the bottom centre of the primary screen.
 */
package com.zaldevik.fx.app;

import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;

import java.awt.Rectangle;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.comtel.javafx.control.KeyBoardPopup;
import org.comtel.javafx.control.KeyBoardPopupBuilder;
import org.comtel.javafx.robot.RobotFactory;

public class OnScreenKeyboardController {
  private KeyBoardPopup popup;

  public OnScreenKeyboardController() {
    // The popup is built once and reused for every attached scene, at 1.25 scale in the default
    // locale; the FX robot is what turns key presses into input events.
    popup = KeyBoardPopupBuilder.create()
        .initScale(1.25)
        .initLocale(Locale.getDefault())
            .addIRobot(RobotFactory.createFXRobot())
        .build();

    // The close button only hides the popup; a later focus change or double-click can show it
    // again.
    popup.getKeyBoard().setOnKeyboardCloseButton(new EventHandler<Event>() {
      @Override
      public void handle(Event event) {
        popup.hide();
      }
    });
  }

  public ChangeListener<Scene> getSceneListener() {
    return sceneListener;
  }

  /**
   * If the new scene has no window yet, a one-shot window listener waits for the first non-null
   * window. It removes itself before calling attach, so that scene is attached once.
   */
  private ChangeListener<Scene> sceneListener = new ChangeListener<Scene>() {
    @Override
    public void changed(ObservableValue<? extends Scene> observableValue, Scene oldValue, Scene newValue) {
      if (newValue == null) {
        return;
      }

      // The scene's window may still be null at this point; attaching then waits until the scene
      // is placed in a window.
      if (newValue.getWindow() != null) {
        attach(newValue, newValue.getWindow());
      } else {
        final Scene scene = newValue;
        scene.windowProperty().addListener(new ChangeListener<Window>() {
          @Override
          public void changed(ObservableValue<? extends Window> windowProperty, Window oldWindow, Window newWindow) {
            if (newWindow != null) {
              scene.windowProperty().removeListener(this);
              attach(scene, newWindow);
            }
          }
        });
      }
    }
  };

  public void attach(final Scene scene, final Window aWindow) {
    Utils.requireNonNull(scene);

    // The stylesheet folder comes from the current CSS path setting, so the keyboard styling
    // follows the chosen theme.
    String css = getClass().getResource("/com/zaldevik/fx/app/resources/"+ SettingsStorage.getInstance().getCssPath() + "/KeyboardButtonStyle.css").toExternalForm();
    scene.getStylesheets().add(css);

    scene.focusOwnerProperty().addListener(new ChangeListener<Node>() {
      @Override
      public void changed(ObservableValue<? extends Node> observableValue, Node oldValue, Node newValue) {
        // Text inputs whose parent is a DatePicker are excluded, so date fields never raise the
        // keyboard; any other focus target hides it.
        if (newValue instanceof TextInputControl && !(newValue.getParent() instanceof DatePicker)) {
          setPopupVisible(true, aWindow);
        } else {
          setPopupVisible(false, aWindow);
        }
      }
    });

    // The handler is a filter on the window, so it sees clicks before any node handles them. A
    // double-click on a text field that still has focus brings back a keyboard closed with its own
    // button, since focus did not change.
    aWindow.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        Node focusOwner = scene.getFocusOwner();
        if (event.getClickCount() == 2
            && focusOwner instanceof TextInputControl
            && !(focusOwner.getParent() instanceof DatePicker)) {
          setPopupVisible(true, aWindow);
        }
      }
    });
  }

  private void setupPopupPosition() {
    Rectangle primaryScreenBounds = Main.getInstance().getPrimaryScreenBounds();
    // Centres horizontally and aligns to the bottom edge: with a 1920x1080 screen and an 800x300
    // popup, x = (1920 - 800) / 2 = 560 and y = 1080 - 300 = 780.
    popup.setX((primaryScreenBounds.getWidth() - popup.getWidth()) / 2);
    popup.setY(primaryScreenBounds.getHeight() - popup.getHeight());
  }

  private void setPopupVisible(boolean visible, Window window) {
    // Hiding always goes through; showing also needs the virtual keyboard setting, and a popup
    // that is already showing is left alone.
    if (!visible || SettingsStorage.getInstance().isShowVirtualKeyboard()) {
      if (!visible) {
        popup.hide();
      } else if (!popup.isShowing()) {
        // A width of 0 means the popup has never been shown. It is positioned after show() because
        // only then does it have a real size; later shows keep that first position.
        boolean isFirstShowing = popup.getWidth() == 0d;
        popup.show(window);
        if (isFirstShowing) {
          setupPopupPosition();
        }
      }
    }
  }
}
