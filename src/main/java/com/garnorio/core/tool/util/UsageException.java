package com.garnorio.core.tool.util;

/**
 * A usage exception, mapped to {@link ExitStatus#USAGE}.
 */
public class UsageException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * ExitStatus.forThrowable maps this exception to USAGE (64).
	 */
	public UsageException(String message) {
		super(message);
	}
}
