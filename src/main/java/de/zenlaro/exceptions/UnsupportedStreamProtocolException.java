/*
 * Checked exception that carries only a message, for stream protocols that aren't handled.
 */
package de.zenlaro.exceptions;

public class UnsupportedStreamProtocolException extends Exception
{

	private static final long serialVersionUID = 1L;

	public UnsupportedStreamProtocolException(String message)
	{
		super(message);
	}

}
