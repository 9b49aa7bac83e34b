/*
 * Declares a second theme that likewise adds nothing to Theme.Abstract.
 */
package com.zaldevik.fx.app.resources.css_dark;

import com.zaldevik.fx.app.resources.Theme;

public class DarkTheme  extends Theme.Abstract{


}
