/*
 * Declares a theme that inherits everything from Theme.Abstract and overrides nothing.
 */
package com.zaldevik.fx.app.resources.css;

import com.zaldevik.fx.app.resources.Theme;

public class WhiteTheme extends Theme.Abstract{

}
