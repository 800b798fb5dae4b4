/*
 * Checked exception, carrying only a message, that ApnProcessor uses to report all its failures.
 */
package com.mirazo.APNBackupRestore;

public class CustomException extends Exception {
	private static final long serialVersionUID = 1167341606425922350L;

	public CustomException(String messageValue) {
		super(messageValue);
	}
}
