/*
 * IBException subtype built from a message alone; it adds no fields or behavior.
 */
package ib.frame.exception;

public class MaxQueSizeExceededException extends IBException
{
	private static final long serialVersionUID = 1L;

	public MaxQueSizeExceededException(String msg)
	{
		super(msg);
	}
}
