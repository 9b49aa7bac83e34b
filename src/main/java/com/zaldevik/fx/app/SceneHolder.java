/*
 * Caches loaded FXML scenes by URL text, so each screen's scene and controller are built once and
 * then reused. Loading applies the current ResManager bundle, so a cached scene keeps the texts of
 * the language active when it was first loaded. Every scene is sized to the full screen reported
 * by the AWT toolkit. cacheAllScenes preloads the reports scene ahead of use.
 */
package com.zaldevik.fx.app;

import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.view.dialogs.DialogFactory;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;

public class SceneHolder {
  private static final HashMap<String, Holder> scenes = new HashMap<>();

  public static Holder getScene(URL path) {
    Holder result = scenes.get(path.toString());
    // On a cache miss the scene is loaded and stored under the URL's string form; a later request
    // with an equal URL string returns the same Holder.
    if (result == null) {
      result = loadFromFxml(path);
      scenes.put(path.toString(), result);
    }
    return result;
  }

  public static Holder loadFromFxml(URL path) {
    Holder result = null;
    try {
      FXMLLoader loader = new FXMLLoader(path);
      loader.setResources(ResManager.getInstance().getResources());

      Parent root = loader.load();
      // The FXML controller must implement Initializable, or this assignment fails with
      // ClassCastException.
      Initializable controller = loader.getController();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Scene scene = new Scene(root, screenSize.getWidth(), screenSize.getHeight());
      result = new Holder(scene, controller);
    } catch (IOException ex) {
      // On IOException the handler is called and null is returned instead of a Holder.
      DevExceptionHandler.handle(ex);
    }
    return result;
  }

  /** Caches critical scenes */
  public static void cacheAllScenes() {
    getScene(DialogFactory.REPORTS_PATH);
  }

  /**
   * Mutable pair of a scene and its controller, as returned by the cache; setters change the
   * cached entry for every later caller.
   */
  public static class Holder {
    private Scene scene;
    private Initializable controller;

    public Holder(Scene scene, Initializable controller) {
      this.scene = scene;
      this.controller = controller;
    }

    public Initializable getController() {
      return controller;
    }

    public void setController(Initializable controller) {
      this.controller = controller;
    }

    public Scene getScene() {
      return scene;
    }

    public void setScene(Scene scene) {
      this.scene = scene;
    }
  }
}
