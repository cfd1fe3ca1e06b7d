package ib.ita.constant;

/**
 ************************************************
 * 각종 constant 선언
 ************************************************
 */

public class ItaConst {

	/**
	 * These command names are plain lowercase strings. Changing one changes the name that has to
	 * be passed in to select that component.
	 */
	public static final String CMD_COLLECTOR = "itacollector";
	public static final String CMD_SENDER = "sender";
	public static final String CMD_RECEIVER = "receiver";
	public static final String CMD_DISTRIBUTOR = "distributor";
	public static final String CMD_LOGTRANSFER = "logtransfer";
	public static final String CMD_JOBSCHEDULER = "jobscheduler";
	public static final String CMD_SESSIONMONITOR = "sessionmonitor";
	public static final String CMD_STATSCHEDULER = "statscheduler";
	public static final String CMD_USERSCHEDULER = "userscheduler";
	public static final String CMD_SOCKETSERVER = "socketserver";

	/**
	 * 쓰레드 그룹
	 */
	public static final String TG_SENDER = "TG_SENDER";
	/**
	 * Thread group names. TG_ITACOLLECTOR has the value "TG_COLLECTOR", so the value does not
	 * follow the constant's name.
	 */
	public static final String TG_RPTRECEIVER = "TG_RPTRECEIVER";
	public static final String TG_ITACOLLECTOR = "TG_COLLECTOR";
	public static final String TG_DISTRIBUTOR = "TG_DISTRIBUTOR";
	public static final String TG_LOGTRANSFER = "TG_LOGTRANSFER";
	public static final String TG_TRANDELETER = "TG_TRANDELETER";
	public static final String TG_JOBSCHEDULER = "TG_JOBSCHEDULER";
	public static final String TG_USERSCHEDULER = "TG_USERSCHEDULER";
	public static final String TG_LOGDATATHREAD = "TG_LOGDATATHREAD";

	/**
	 * ITA_RULE.dat 파일 블럭서비스구분 값 
	 */
	public static final String BLOCK_SERVICE_ITA = "ita";
	
	/**
	 * ITA_RULE.dat 파일 블럭서비스구분 값
	 */
	public static final String BLOCK_SERVICE_CB  = "cb";
	
	/**
	 * ITA_RULE.dat 파일 Comment 값 
	 */
	public static final String BLOCK_COMMENT = "#";
	
	/**
	 * SENDIF 중 메시지를 생성하는 WORKER를 생성하는 시간
	 */
	public static final int THREAD_CREATE_INTERVAL = 300; // 300msec

	/**
	 * HA 서버의 경우 설정된 시간간격동안 서버상태를 변경하지 않음, 환경설정에 따라 사용, 즉, HeartBeat 서버 상태 확인 시간 주기
	 */
	public static final int HASERVER_WAIT_INTERVAL = (60 * 1000) / 2; // 기본 30초


	
	/**
	 * ITA 버전
	 */
	public static final String ITA_VERSION = "Version 1.1.4";
	/**
	 * ITA 빌드일자
	 */
	public static final String ITA_BUILT_DATE = "Wed. Aug 19 10:00:00 KST 2022";

	/**
	 * PDU_VERSION is kept separate from ITA_VERSION and is changed independently of it.
	 */
	public static final String PDU_VERSION = "1.48";
	
	/**
	 * Queue Item Read Timeout
	 */
	public static final int QUEUE_READ_TIMEOUT = 60000;

	/**
	 * Socket Read Timeout
	 */
	public static final int SOCKET_READ_TIMEOUT = 30000;

	/**
	 * Remove filter string
	 */
	public static final String CODE_STRING_RMDF = "E";
	
	/**
	 * 중복체크 구분 ITA
	 */
	public static final String DUPCHKER_ITA = "ITA";
	
	/**
	 * 전송요청 WAITING 상태 코드
	 */
	public static final String MSG_STATUS_SEND_WAIT = "1";
	
	/**
	 * 결과처리 WAITING 상태 코드
	 */
	public static final String MSG_STATUS_RSLT_WAIT = "2";
	
	/**
	 * 최종종료
	 */
	public static final String MSG_STATUS_SEND_FINAL = "3";
	
	/**
	 * 테이블 구분 마스터
	 */
	public static final String TABLE_DIVI_MASTER = "M";

	/**
	 * 테이블 구분 상세
	 */
	public static final String TABLE_DIVI_DETAIL = "D";

	/**
	 * 서비스 타입 ITA
	 */
	public static final String SERVICE_TYPE_ITA = "3";

	/**
	 * 서비스 타입 FILE
	 */
	public static final String SERVICE_TYPE_FILE = "10";

	/**
	 * 서비스 타입 REPORT
	 */
	public static final String SERVICE_TYPE_REPORT = "11";

	/**
	 * 서비스 타입 문자열 ITA
	 */
	public static final String SERVICE_TYPE_STR_ITA = "TALK";

	/**
	 * 서비스 타입 문자열 LMS
	 */
	public static final String SERVICE_TYPE_STR_LMS = "LMS";

	/**
	 * 금칙어 유형(수신자)
	 */
	public static final String BAN_TYPE_RECIPIENT_NUM = "R";

	/**
	 * 금칙어 유형(회신번호)
	 */
	public static final String BAN_TYPE_CALLBACK = "C";

	/**
	 * 금칙어 유형(메시지)
	 */
	public static final String BAN_TYPE_MESSAGE = "T";

	/**
	 * 우선순위 slow
	 */
	public static final int PRIORITY_SLOW = 1;

	/**
	 * 우선순위 fast
	 */
	public static final int PRIORITY_FAST = 2;

	/**
	 * 우선순위 real
	 */
	public static final int PRIORITY_REAL = 3;
	
	/*
	 * 각 DBMS의 SQLSTATE정보를 저장한다.
	 */

	// MSSQL
	public static final String MSSQL_SQLSTATE_08S01 = "08S01";
	
	//MYSQL
	public static final String MYSQL_SQLSTATE_08S01 = "08S01"; // Comm link failure

	// MariaDB
	public static final String MARIA_SQLSTATE_08  = "08";  // Comm link failure
	
	// Sybase 
	public static final String SYBASE_SQLSTATE_HY010 = "HY010"; //connection is closed
	/**
	 * This is a vendor error number, not a SQLSTATE, so compare it with the SQLException error
	 * code rather than getSQLState.
	 */
	public static final String SYBASE_SQLERROR_1205 = "1205"; // deadlock

	/**
	 * HYT00 also appears for Tibero below. Matching on the value alone cannot tell the two
	 * databases apart.
	 */
	public static final String SYBASE_SQLSTATE_HYT00 = "HYT00"; // formatSybSQLException error

	// Oracle
	public static final String ORACLE_SQLSTATE_72000  = "72000";  // SQLSTATE 72000: ORA-00018: maximum number of sessions exceeded, 
	/**
	 * Several vendors share values such as "08003" and "08S01". Compare them only after the
	 * database type is known.
	 */
	public static final String ORACLE_SQLSTATE_08000  = "08000";  // SQLSTATE: 08000: ORA-03135: connection lost contact
	public static final String ORACLE_SQLSTATE_08003  = "08003";  // 08003 ORA-03114: not connected to ORACLE
	/**
	 * 08006 is the standard SQLSTATE for a broken connection. The other Oracle values here also
	 * signal a lost or refused session.
	 */
	public static final String ORACLE_SQLSTATE_08006  = "08006";  // SQL 99 standard SQLSTATE for broken connection  : ORA-00028: your session has been killed
	// DB2
	public static final String DB2_SQLSTATE_08003 = "08003"; // connection is Closed
	
	// Tibero
	public static final String TIBERO_SQLSTATE_HYT00 = "HYT00";
	/**
	 * This has the same value as DB2_SQLSTATE_08003 and ORACLE_SQLSTATE_08003.
	 */
	public static final String TIBERO_SQLSTATE_08003 = "08003"; // connection is Closed

    
    // PostgreSQL 
	public static final String POSTGRESQL_SQLSTATE_25P03 = "25P03"; // idle transaction session time out
	
	// 응답결과 처리방식
	public static final String REALTIME_RESPONSE_METHOD = "realtime";
	/**
	 * Response handling modes are matched as lowercase strings.
	 */
	public static final String POLLING_RESPONSE_METHOD = "polling";
	public static final String PUSH_RESPONSE_METHOD = "push";

	/**
	 * Message type codes are strings running from "1008" to "1014". Compare them with equals, not
	 * as integers.
	 */
	public static final String ALIMTALK_MESSAGE_TYPE = "1008";
	public static final String FRIENDTALK_MESSAGE_TYPE = "1009";
	public static final String BRANDTALK_IMAGE_TYPE = "1010";
	public static final String BRANDTALK_IMAGE_WIDE_TYPE = "1011";
	public static final String ALIMTALK_IMAGE_MESSAGE_TYPE = "1012";
	public static final String FRIENDTALK_IMAGE_MESSAGE_TYPE = "1013";
	public static final String FRIENDTALK_WIDE_IMAGE_MESSAGE_TYPE = "1014";

	// BUTTON SEND TYPE
	public static final String BUTTON_SEND_TYPE_FORMAT_STRING = "1";
	/**
	 * Button payload formats: "1" is a format string, "2" is JSON and "3" is XML.
	 */
	public static final String BUTTON_SEND_TYPE_JSON = "2";
	public static final String BUTTON_SEND_TYPE_XML = "3";
}
