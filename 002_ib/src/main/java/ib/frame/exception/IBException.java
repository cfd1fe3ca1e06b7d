package ib.frame.exception;

/**
 * ITA 공통 예외
 * 
 * <pre>
 * 코드가 없는 예외의 getCode()는 E999(기타 오류)를 돌려준다.
 * </pre>
 */
public class IBException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** 코드가 주어지지 않은 예외의 코드 */
	public static final String DEFAULT_CODE = "E999";

	/** 오류 코드 */
	private String code = null;

	public IBException(String msg)
	{
		super(msg);
	}

	public IBException(Throwable cause)
	{
		super(cause);
	}

	public IBException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public IBException(String code, String msg)
	{
		super(msg);
		// code may still be null, in which case getCode returns E999.
		this.code = code;
	}

	public IBException(String code, String msg, Throwable cause)
	{
		super(msg, cause);
		this.code = code;
	}

	/**
	 * 오류 코드, 없으면 E999
	 */
	public String getCode()
	{
		return (code == null) ? DEFAULT_CODE : code;
	}

	/**
	 * 원인 예외를 끝까지 따라간 최초 예외
	 */
	public Throwable getRootCause()
	{
		Throwable root = this;
		// The walk stops at a Throwable whose cause is itself. With no cause at all it returns
		// this.
		while(root.getCause() != null && root.getCause() != root)
		{
			root = root.getCause();
		}
		return root;
	}
}
