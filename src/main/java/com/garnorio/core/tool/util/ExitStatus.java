package com.garnorio.core.tool.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;

import javax.annotation.Nullable;

import org.apache.commons.cli.ParseException;

/**
 * Enum for exit status, following the codes of {@code sysexits.h}.
 */
public enum ExitStatus {
	SUCCESS(0),
	FAILURE(1),
	USAGE(64),
	NO_INPUT(66),
	NO_USER(67),
	NO_HOST(68),
	UNAVAILABLE(69),
	SOFTWARE(70),
	OS_ERROR(71),
	CANNOT_CREATE(73),
	IO_ERROR(74),
	TEMPORARY_FAILURE(75),
	NO_PERMISSION(77),
	CONFIGURATION(78);

	private final int status;

	private ExitStatus(int status) {
		this.status = status;
	}

	/**
	 * @return The numeric exit status.
	 */
	public int status() {
		return status;
	}


	/**
	 * Collapses the status to 0 for SUCCESS and 1 for every other constant, so USAGE gives 1, not
	 * 64.
	 */
	public int isSuccess(){
		if(this==SUCCESS){
			return status();
		}
		else{
			return FAILURE.status();
		}
	}

	/**
	 * @return The recommended exit status for the given HTTP status code, which
	 * may or may not be in the valid range.
	 */
	public static ExitStatus forHttpStatus(int status) {
		switch (status) {
		case 403:
			return NO_PERMISSION;
		case 503:
			return UNAVAILABLE;
		default:
			return FAILURE;
		}
	}

	/**
	 * @return The recommended exit status for the given failure.
	 */
	public static ExitStatus forThrowable(@Nullable Throwable failure) {
		// A null throwable, including the end of a cause chain, yields FAILURE; forCause treats
		// that as "nothing more specific".
		if (failure == null) {
			return FAILURE;
		} else if (failure instanceof ParseException || failure instanceof UsageException) {
			return USAGE;
		} else if (failure instanceof OutOfMemoryError) {
			return OS_ERROR;
		} else if (failure instanceof RuntimeException) {
			return forRuntimeException((RuntimeException) failure);
		} else if (failure instanceof IOException) {
			return forIOException((IOException) failure);
		}
		return forCause(failure, FAILURE);
	}

	/**
	 * @return The recommended exit status for a failure known only by its class name, mapped as
	 * {@link #forThrowable(Throwable)} maps an instance of it. With no instance there is no cause
	 * chain to follow; a null or unloadable name gives FAILURE.
	 */
	public static ExitStatus forExceptionString(@Nullable String exceptionType) {
		if (exceptionType == null) {
			return FAILURE;
		}
		final Class<?> type;
		try {
			type = Class.forName(exceptionType, false, ExitStatus.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return FAILURE;
		}
		if (ParseException.class.isAssignableFrom(type) || UsageException.class.isAssignableFrom(type)) {
			return USAGE;
		} else if (OutOfMemoryError.class.isAssignableFrom(type)) {
			return OS_ERROR;
		} else if (SecurityException.class.isAssignableFrom(type)) {
			return NO_PERMISSION;
		} else if (RuntimeException.class.isAssignableFrom(type)) {
			return SOFTWARE;
		} else if (UnknownHostException.class.isAssignableFrom(type)) {
			return NO_HOST;
		} else if (FileNotFoundException.class.isAssignableFrom(type) || NoSuchFileException.class.isAssignableFrom(type)) {
			return NO_INPUT;
		} else if (IOException.class.isAssignableFrom(type)) {
			return IO_ERROR;
		}
		return FAILURE;
	}

	private static ExitStatus forRuntimeException(RuntimeException failure) {
		if (failure instanceof SecurityException) {
			return NO_PERMISSION;
		} else if (failure instanceof NullPointerException) {
			return SOFTWARE;
		} else { // - IllegalArgumentException - IllegalStateException
			return forCause(failure, SOFTWARE);
		}
	}

	private static ExitStatus forIOException(IOException failure) {
		if (failure instanceof UnknownHostException) {
			return NO_HOST;
		} else if (failure instanceof FileNotFoundException || failure instanceof NoSuchFileException) {
			return NO_INPUT;
		} else {
			return forCause(failure, IO_ERROR);
		}
	}

	/**
	 * Walks the cause chain recursively. The first cause that maps to anything but FAILURE wins,
	 * otherwise defaultValue. For example, an IllegalStateException caused by an
	 * UnknownHostException gives NO_HOST, not SOFTWARE.
	 */
	private static ExitStatus forCause(Throwable failure, ExitStatus defaultValue) {
		ExitStatus cause = forThrowable(failure.getCause());
		return cause != FAILURE ? cause : defaultValue;
	}

	@Override
	public String toString() {
		// Prints the numeric code, so string concatenation shows "64" rather than "USAGE".
		return String.valueOf(status);
	}
}
