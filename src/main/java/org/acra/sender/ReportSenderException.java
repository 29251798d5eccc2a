package org.acra.sender;

/**
 * A report could not be sent.
 */
public class ReportSenderException extends Exception {
	public ReportSenderException(String message, Throwable cause) {
		super(message, cause);
	}
}
