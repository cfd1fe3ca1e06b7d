/*
 * Turns numeric result codes into log text of the form code, colon, Korean description. The auth
 * codes and the ITA send codes are two separate families that reuse the same numbers. For example,
 * 1001 means a missing ID to getAuthCodeRepresentation but a busy server to
 * getResCodeRepresentation, so callers must use the method that matches where the code came from.
 */
package ib.frame.util;

public class CodeStringUtil
{
	/**
	 * Auth response codes: 1000 for success, and 1001 to 1005 for each failure reason.
	 */
	public static final int AUTH_RES_CODE_SUCCESS           = 1000;
	public static final int AUTH_RES_CODE_NOID              = 1001;
	public static final int AUTH_RES_CODE_AUTH_FAIL         = 1002;
	public static final int AUTH_RES_CODE_SERVER_FAIL       = 1003;
	public static final int AUTH_RES_CODE_PWD_FAIL          = 1004;
	public static final int AUTH_RES_CODE_SESSION_NOT_EXIST = 1005;

	/**
	 * ITA send response codes: 1000 for success, then 1001 to 1013. These values are used as
	 * switch cases, so each one must stay distinct within its family.
	 */
	public static final int ITA_RES_CODE_SUCCESS                   = 1000;
	public static final int ITA_RES_CODE_SERVER_BUSY               = 1001;
	public static final int ITA_RES_CODE_USE_COUNT_EXCEED          = 1002;
	public static final int ITA_RES_CODE_ATTACH_FILE_NOT_EXIST    = 1003;
	public static final int ITA_RES_CODE_CLIENT_MSG_KEY_NOT_EXIST  = 1004;
	public static final int ITA_RES_CODE_NOT_EXIST_CONTENT         = 1005;
	public static final int ITA_RES_CODE_NOT_EXIST_CALLBACK        = 1006;
	public static final int ITA_RES_CODE_NOT_EXIST_RECIPIENT_INFO  = 1007;
	public static final int ITA_RES_CODE_NOT_EXIST_SUBJECT        = 1008;
	public static final int ITA_RES_CODE_SEND_AUTH_NOT_EXIST       = 1009;
	public static final int ITA_RES_CODE_TTL_LIMIT_EXCEED          = 1010;
	public static final int ITA_RES_CODE_ATTACH_FILE_SAVE_FAIL     = 1011;
	public static final int ITA_RES_CODE_ATTACH_FILE_NAME_NOT_EXIST = 1012;
	public static final int ITA_RES_CODE_ATTACH_FILE_CONTENT_NOT_EXIST = 1013;

	/**
	 * Any code outside 1000 to 1005 falls to the default and is reported as an unknown code, still
	 * prefixed with its number.
	 */
	public static String getAuthCodeRepresentation(int code)
	{
		switch (code)
		{

		case AUTH_RES_CODE_SUCCESS:
			return code + ": 성공";
		case AUTH_RES_CODE_NOID:
			return code + ": ID 존재하지 않음";
		case AUTH_RES_CODE_AUTH_FAIL:
			return code + ": 인증오류";
		case AUTH_RES_CODE_SERVER_FAIL:
			return code + ": 서버 내부 오류(DB 접속 실패 등)";
		case AUTH_RES_CODE_PWD_FAIL:
			return code + ": 클라이언트 패스워드 틀림";
		case AUTH_RES_CODE_SESSION_NOT_EXIST:
			return code + ": 서비스 중인 SESSION TYPE이 아님";

		default:
			return code + ": 알수없는코드";
		}
	}
	
	public static String getResCodeRepresentation(int code)
	{		
		// Works the same way as the auth lookup. For example, 1010 yields "1010: TTL초과", and a
		// value such as 999 yields the unknown-code text.
		switch (code)
		{
		case ITA_RES_CODE_SUCCESS:
			return code + ": 성공";
		case ITA_RES_CODE_SERVER_BUSY:
			return code + ": Server Busy (RS 내부 저장 Queue Full)";
		case ITA_RES_CODE_USE_COUNT_EXCEED:
			return code + ": 사용 건수 초과";
		case ITA_RES_CODE_ATTACH_FILE_NOT_EXIST:
			return code + ": 첨부 파일 없음";
		case ITA_RES_CODE_CLIENT_MSG_KEY_NOT_EXIST:
			return code + ": CLIENT_MSG_KEY 없음";
		case ITA_RES_CODE_NOT_EXIST_CONTENT:
			return code + ": CONTENT 없음";
		case ITA_RES_CODE_NOT_EXIST_CALLBACK:
			return code + ": CALLBACK 없음";
		case ITA_RES_CODE_NOT_EXIST_RECIPIENT_INFO:
			return code + ": RECIPIENT_INFO 없음";
		case ITA_RES_CODE_NOT_EXIST_SUBJECT:
			return code + ": SUBJECT 없음";
		case ITA_RES_CODE_SEND_AUTH_NOT_EXIST:
			return code + ": 전송 권한 없음";
		case ITA_RES_CODE_TTL_LIMIT_EXCEED:
			return code + ": TTL초과";
		case ITA_RES_CODE_ATTACH_FILE_SAVE_FAIL:
			return code + ": 첨부 파일 저장 실패";
		case ITA_RES_CODE_ATTACH_FILE_NAME_NOT_EXIST:
			return code + ": 첨부 파일 NAME 없음";
		case ITA_RES_CODE_ATTACH_FILE_CONTENT_NOT_EXIST:
			return code + ": 첨부 파일 Content 없음";
		default:
			return code + ": 알수없는코드";
		}
	}
}
