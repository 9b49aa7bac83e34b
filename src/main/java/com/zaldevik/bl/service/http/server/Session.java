/*
 * Per-session counter whose increment returns 1, 2, 3 on successive calls.
 */
package com.zaldevik.bl.service.http.server;

public class Session {

	private int counter = 0;

	public int increment() {
		return ++counter;
	}

}
