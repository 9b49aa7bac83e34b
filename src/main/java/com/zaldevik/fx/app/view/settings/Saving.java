/*
 * Wraps a toast animation from Utils.createToast on a given node; animationSave restarts it from
 * the beginning on each call.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.utils.Utils;

import javafx.animation.Animation;
import javafx.scene.Node;

public class Saving {
    Animation animation;

    public Saving(Node labelObj) {
        animation = Utils.createToast(labelObj);
    }

    public void animationSave() {
       animation.playFromStart();
    }
}
