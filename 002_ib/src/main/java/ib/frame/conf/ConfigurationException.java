/*
 * Raised by IBConfiguration for a missing key, a non-numeric value or an unreadable file.
 */
package ib.frame.conf;

import ib.frame.exception.IBException;

public class ConfigurationException extends IBException
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg)
	{
		super(msg);
	}

	public ConfigurationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
