/*
 * Exposes the bounds of the primary screen as an AWT Rectangle.
 */
package com.zaldevik.bl;

import java.awt.Rectangle;

public interface MainFacade {

    public Rectangle getPrimaryScreenBounds();

}
