/*
 * Checked exception that prefixes its message with a tracer name and logs it as an error whenever
 * a message is given.
 */
package com.ca.apm.agent.extension.tibcobw.util;

public class TibcoBWException extends Exception {

	public TibcoBWException() {
		super();
	}

	public TibcoBWException(String tracerName, String message) {
		// No separator is added, so callers supply any spacing themselves.
		super(tracerName + message);
		TibcoBWUtils.getLogger().error(tracerName + message);
	}

	public TibcoBWException(String tracerName, String message, Throwable cause) {
		super(tracerName + message, cause);
		TibcoBWUtils.getLogger().error(tracerName + message, cause);
	}


	

}
