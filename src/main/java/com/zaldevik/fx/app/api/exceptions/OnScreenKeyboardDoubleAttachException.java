/*
 * Checked marker exception with no message, cause or fields of its own.
 */
package com.zaldevik.fx.app.api.exceptions;

public class OnScreenKeyboardDoubleAttachException extends VertidianException {
}
