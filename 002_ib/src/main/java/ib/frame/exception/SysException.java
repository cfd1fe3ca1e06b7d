/*
 * IBException subtype whose four constructors each pass their arguments unchanged to IBException;
 * FileUtil wraps its I/O errors in it.
 */
package ib.frame.exception;

public class SysException extends IBException
{
	private static final long serialVersionUID = 1L;

	public SysException(String msg)
	{
		super(msg);
	}

	public SysException(Throwable cause)
	{
		super(cause);
	}

	public SysException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * With two strings, the first is the code and the second the message.
	 */
	public SysException(String code, String msg)
	{
		super(code, msg);
	}
}
