/*
 * IBException subtype whose four constructors each pass their arguments unchanged to IBException,
 * adding nothing of their own.
 */
package ib.frame.exception;

public class PduException extends IBException
{
	private static final long serialVersionUID = 1L;

	public PduException(String msg)
	{
		super(msg);
	}

	public PduException(Throwable cause)
	{
		super(cause);
	}

	public PduException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * With two strings, the first is the code and the second the message, unlike the (message,
	 * cause) form above.
	 */
	public PduException(String code, String msg)
	{
		super(code, msg);
	}
}
