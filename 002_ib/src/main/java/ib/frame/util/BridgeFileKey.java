package ib.frame.util;

import ib.frame.constant.IBConst;

import java.text.SimpleDateFormat;

public class BridgeFileKey
{
	private static final String DELIM_UNDERBAR  = IBConst.DELIM_UNDERBAR;
	private static final String DELIM_AT        = IBConst.DELIM_AT;

	private String bridgeId = null;
	private long sequence = 0;
	private String clientCode = null;
	private String fileName = null;

	public BridgeFileKey(String bridgeId, long sequence, String clientCode, String fileName)
	{
		this.bridgeId = bridgeId;
		this.sequence = sequence;
		this.clientCode = clientCode;
		this.fileName = fileName;
	}

	//BridgeFileKey형태
	// 브릿지 아이디 "_" 브릿지 순번 "_" 서브패스 "@" 파일명
	// ex) "BR1_123_client_10000?@abc.jpg"
	public BridgeFileKey(String bridgeFileKey)
	{
		// Only the first two underscores and the first @ after them split the key, so the bridge
		// id and sequence must not contain an underscore, while the file name may contain
		// anything. For BR1_123_client_10000?@abc.jpg the split points are 3, 7 and 21, which
		// gives BR1, 123, client_10000? and abc.jpg. A missing delimiter makes substring throw,
		// and a non-numeric sequence throws NumberFormatException.
		int delim1 = bridgeFileKey.indexOf('_');
		int delim2 = bridgeFileKey.indexOf('_', delim1+1);
		int delim3 = bridgeFileKey.indexOf('@', delim2+1);

		this.bridgeId = bridgeFileKey.substring(0, delim1);
		this.sequence = Long.parseLong(bridgeFileKey.substring(delim1+1, delim2));
		String subpath = bridgeFileKey.substring(delim2+1, delim3);
		this.clientCode = SubPathUtil.getClientCode(subpath);

		this.fileName = bridgeFileKey.substring(delim3+1);
	}

	//SavingFileKey 형태
	//브릿지아이디_브릿지순번@~~~~~~
	public BridgeFileKey(String savedFileName, String clientCode)
	{
		int delim1 = savedFileName.indexOf('_');
		int delim2 = savedFileName.indexOf('@', delim1+1);

		this.bridgeId = savedFileName.substring(0, delim1);
		this.sequence = Long.parseLong(savedFileName.substring(delim1+1, delim2));
		this.fileName = savedFileName.substring(delim2+1);

		this.clientCode = clientCode;
	}
	
	public String getBridgeId() {
		return bridgeId;
	}

	public long getSequence() {
		return sequence;
	}

	public String getClientCode() {
		return clientCode;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Unlike the key form, this is a folder path that includes today's date, so the value depends
	 * on the day it is called.
	 */
	public String getSubpath() {
		return SubPathUtil.getSubPath(clientCode);
	}

	//저장할 파일명 구하기
	public String getSavingFileName() {
		return new StringBuilder(String.valueOf(this.bridgeId))
		.append(DELIM_UNDERBAR)
		.append(String.valueOf(this.sequence))
		.append(DELIM_AT)
		.append(this.fileName)
		.toString();
	}

	//Bridge 로 보낼 구분자 형태로 구함
	public String getKey()
	{
		// The output parses back to the same fields through the one-string constructor, because
		// the client code is written as client_<code>?.
		StringBuilder sb = new StringBuilder(String.valueOf(this.bridgeId))
		.append(DELIM_UNDERBAR)
		.append(String.valueOf(this.sequence))
		.append(DELIM_UNDERBAR)
		.append(SubPathUtil.getReplacedSubpath(this.clientCode))
		.append(DELIM_AT)
		.append(this.fileName);

		return sb.toString();

	}

	private static class SubPathUtil
	{
		private static final String CLIENT_FOLDER_PREFIX = "client_";
		private static final String CLIENT_FOLDER_DELIM = "/";
		private static final String CLIENT_FOLDER_DELIM_REPLACED = "?";
		
		private static final int CLIENT_FOLDER_PREFIX_LENGTH = CLIENT_FOLDER_PREFIX.length();

		/**
		 * SimpleDateFormat is not thread-safe, so it is created lazily and used only inside the
		 * synchronized getSubPath.
		 */
		private static SimpleDateFormat sdf = null;

		public static synchronized String getSubPath(String clientCode)
		{
			if (sdf == null)
			{
				sdf = new SimpleDateFormat("yyyyMMdd");
			}

			// For client code 10000 this gives client_10000/, then the date as yyyyMMdd, then a
			// closing slash.
			return new StringBuilder(CLIENT_FOLDER_PREFIX)
				.append(clientCode)
				.append(CLIENT_FOLDER_DELIM)
				.append(sdf.format(System.currentTimeMillis()))
				.append(CLIENT_FOLDER_DELIM)
				.toString();
		}

		public static String getReplacedSubpath(String clientCode)
		{
			return new StringBuilder(CLIENT_FOLDER_PREFIX).append(clientCode)
				.append(CLIENT_FOLDER_DELIM_REPLACED).toString();
		}

		public static String getClientCode(String subpath)
		{
			// Drops the 7-character client_ prefix and the single trailing ?, so client_10000?
			// gives 10000. Nothing checks that the prefix and suffix are really present.
			return subpath.substring(CLIENT_FOLDER_PREFIX_LENGTH, subpath.length()-CLIENT_FOLDER_DELIM_REPLACED.length());
		}
	}

	/**
	 * Shows the round trip: a parsed key, the same key rebuilt from its saved name, and a key
	 * built from parts.
	 */
	public static void main(String args[])
	{
		BridgeFileKey brFileKey = new BridgeFileKey("BR1_123_client_10000?@abc.jpg");
		printInfo(brFileKey);

		brFileKey = new BridgeFileKey(brFileKey.getSavingFileName(), "10000");
		printInfo(brFileKey);

		brFileKey = new BridgeFileKey("BR1", 12312, "123123", "abc.jpg");
		printInfo(brFileKey);
	}

	public static void printInfo(BridgeFileKey brFileKey)
	{
		System.out.println("BRID :" + brFileKey.getBridgeId());
		System.out.println("SEQ  :" + brFileKey.getSequence());
		System.out.println("CCODE:" + brFileKey.getClientCode());
		System.out.println("FNAME:" + brFileKey.getFileName());
		System.out.println("SNAME:" + brFileKey.getSavingFileName());
		System.out.println();
		System.out.println("KEY  :" + brFileKey.getKey());
		System.out.println("SPATH:" + brFileKey.getSubpath());
		System.out.println("================");
	}

}
