package com.zaldevik.fx.app.api.exceptions;

/**
 * Raised if unable to generate a <b>unique</b> user from the user specified details
 */
public class UniqueUserGenerationException extends VertidianException {
}
