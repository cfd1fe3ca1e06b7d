package ib.frame.exception;

/**
 * Adds nothing to SysException; each constructor passes message and cause straight up.
 */
public class DBException extends SysException
{
	private static final long serialVersionUID = 1L;

	public DBException(String msg)
	{
		super(msg);
	}

	public DBException(Throwable cause)
	{
		super(cause);
	}

	public DBException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
