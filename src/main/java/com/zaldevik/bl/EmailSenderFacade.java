/*
 * Sends one email with subject and text, as HTML or plain; void return gives callers no result.
 */
package com.zaldevik.bl;

public interface EmailSenderFacade {
	void sendSingleEmailAsync ( String email, String subject, String text, boolean isHtml ); 
}
