package de.zenlaro.util;

/**
 * Thrown by the list adapters when they are given no list.
 */
public class InvalidArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}
