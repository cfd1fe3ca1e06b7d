package ib.frame.constant;

/**
 * 설정콘스탄트 <br/>
 * 설정관련 콘스탄트를 모아놓은 곳.
 */
public class ConfigConst {
	/**
	 * Millisecond multipliers: a value counted in seconds is multiplied by SECONDS and one counted
	 * in minutes by MINUTES before being handed to a millisecond API, so 30 seconds becomes 30 *
	 * SECONDS = 30000 ms.
	 */
	public static final int SECONDS = 1000;	// 1 000 (ms)
	/**
	 * Equals 60 * SECONDS; keep the two in step if either changes.
	 */
	public static final int MINUTES = 60000;	// 60 000 (ms)
	
	/**
	 * Relative path, so it resolves against the process working directory; the configuration files
	 * below are looked up under it, giving e.g. "conf/ita.cf".
	 */
	public final static String CF_PATH = "conf/";
	public final static String CF_FILENAME_ITA = "ita.cf";
	public final static String CF_FILENAME_DBMS = "db.cf";
	public final static String CF_FILENAME_WEB = "web.cf";
	public final static String CF_FILENAME_FTP = "ftp.cf";
	public final static String CF_FILENAME_LOGBACK_PROPERTY = "logback.xml";
	
	// CF 모듈 사용 여부 콘스탄트
	public final static String USE_NO = "0";
	/**
	 * Module switches are compared as strings, so a setting must be exactly "0", "1" or "2";
	 * values such as "true" or " 1" match none of them.
	 */
	public final static String USE_YES = "1";
	/**
	 * A third state beside on and off, kept as a distinct string so a plain "use" test against
	 * USE_YES does not match it.
	 */
	public final static String USE_MASKING = "2";
	
	// 기본 연동사 ID
	public final static String DEFAULT_ITA_ID = " ";
	/**
	 * Default count of sessions per direction when the configuration file gives none.
	 */
	public final static int DEFAULT_SESSION_CNT_SENDER = 2;
	public final static int DEFAULT_SESSION_CNT_RECEIVER = 2;
	/**
	 * Run windows are "HH:MM" strings; "24:00" as the end is not a valid clock time in java.time,
	 * so a window of "00:00" to "24:00" has to be read as the whole day by whatever compares these
	 * values rather than parsed as a LocalTime.
	 */
	public final static String DEFAULT_RUNTIME_COLLECTOR_START = "00:00";
	public final static String DEFAULT_RUNTIME_COLLECTOR_END = "24:00";
	public final static String DEFAULT_RUNTIME_SENDER_START = "00:00";
	public final static String DEFAULT_RUNTIME_SENDER_END = "24:00";
	public final static String DEFAULT_RUNTIME_LOGTRANSFER_START = "00:00";
	public final static String DEFAULT_RUNTIME_LOGTRANSFER_END = "24:00";
	public final static String DEFAULT_RUNTIME_TRANDELETER_START = "00:00";
	public final static String DEFAULT_RUNTIME_TRANDELETER_END = "24:00";
	/**
	 * The three schedulers give only a start time; how often they repeat is set by the matching
	 * *_INTERVAL value in minutes, 1440 being once a day.
	 */
	public final static String DEFAULT_RUNTIME_JOBSCHEDULER_START = "04:00";
	public final static String DEFAULT_RUNTIME_STATSCHEDULER_START = "04:00";
	public final static String DEFAULT_RUNTIME_USERSCHEDULER_START = "02:00";
	public final static String DEFAULT_RUNTIME_TPSC_START = "00:00";
	public final static String DEFAULT_RUNTIME_TPSC_END = "24:00";
	public final static String DEFAULT_PRIORITY_USE_VERYFAST = "0";
	public final static String DEFAULT_PRIORITY_USE_FAST = "0";
	/**
	 * Relative weights between priority classes; at these defaults ten very-fast items are taken
	 * for each fast and each normal item.
	 */
	public final static int DEFAULT_PRIORITY_CNT_VERYFAST = 10;
	public final static int DEFAULT_PRIORITY_CNT_FAST = 1;
	public final static int DEFAULT_PRIORITY_CNT_NORMAL = 1;
	/**
	 * A count large enough to stand for "no limit" for real-time priority; it still fits in an
	 * int, and a caller adding to it must keep that in mind.
	 */
	public final static int PRIORITY_CNT_REALTIME = 999999;
	public final static String DEFAULT_QUE_USE_ITA = "1";
	public final static String DEFAULT_QUE_USE_ITARPT = "1";
	/**
	 * Polling interval as a float, so fractional values such as 0.5 are allowed; the unit is not
	 * shown here, and the DB polling interval below is an int.
	 */
	public final static float DEFAULT_QUE_POLLINGINTERVAL = 2.0f;
	
	/**
	 * Relative directory paths end in "/" so a file name can be appended directly; keep the
	 * trailing slash when changing them.
	 */
	public final static String DEFAULT_FILE_PATH_ITA = "./attach_file/ita/";
	public final static String DEFAULT_FILE_PATH_AUTH_BAN = "./ban/auth/";
	public final static String DEFAULT_FILE_PATH_CERT_KEY = "./cert/";

	public final static String DEFAULT_SQLDIR = "sql/";
	
	/**
	 * With DEFAULT_RETRY_INTERVAL of 10 seconds, 2880 retries cover 28800 seconds, which is 8
	 * hours, if the retry loop waits that interval between attempts.
	 */
	public final static int DEFAULT_RETRY_AUTH_MAXCOUNT = 2880;
	public final static int DEFAULT_RETRY_MMGP_MAXCOUNT = 2880;
	/**
	 * Intervals in this block use different units, as the trailing comments show: this one and the
	 * retry interval are seconds, the ones after are minutes, and the count-exceed interval is
	 * milliseconds, so the conversion has to match the constant.
	 */
	public final static int DEFAULT_PING_INTERVAL = 60;	// 1분
	public final static int DEFAULT_RETRY_INTERVAL = 10;	// 10초
	public final static int DEFAULT_LOG_MOVE_INTERVAL = 60;	// 60분
	public final static int DEFAULT_MONITOR_INTERVAL = 60;	// 60분
	public final static int DEFAULT_AUTHBAN_INTERVAL = 60;	// 60분
	public final static int DEFAULT_TRAN_DELETER_INTERVAL = 60;	// 60분
	public final static int DEFAULT_JOBSCHEDULER_INTERVAL = 1440;	// 24시간
	public final static int DEFAULT_STATSCHEDULER_INTERVAL = 1440;	// 24시간
	public final static int DEFAULT_USERSCHEDULER_INTERVAL = 1440;	// 24시간
	/**
	 * Already in milliseconds (30000 = 30 seconds); multiplying it by SECONDS again would give 500
	 * minutes.
	 */
	public final static int DEFAULT_COUNT_EXCEED_INTERVAL = 30000;	// 30초
	/**
	 * An empty charset means "not set" to the reader of this value; it is not a valid name for
	 * java.nio.charset.Charset.forName.
	 */
	public final static String DEFAULT_GW_CHARSET = "";

	// 사용자 정의 연동사 콜백 모듈 사용여부
	public final static String DEFAULT_CALLBACK_USE_ITA = "0";
	public final static String DEFAULT_CALLBACK_USE_ATT = "0";
	public final static String DEFAULT_CALLBACK_USE_USC = "0";
	
	// 사용자 정의 연동사 콜백 클래스
	public final static String DEFAULT_CALLBACK_CLASS_ITA = "ib.ita.callback.SampleITACallback";
	public final static String DEFAULT_CALLBACK_CLASS_ATT = "ib.ita.callback.SampleATTCallback";
	public final static String DEFAULT_CALLBACK_CLASS_USC = "ib.ita.callback.SampleUSCCallback";

	// DB매니저 관련 설정정보 기본값
	public final static String DEFAULT_DB_CHARSET = "EUC-KR";
	public final static String DEFAULT_DB_SPPREFIX = "";
	/**
	 * Time to live in minutes; 1440 is 24 hours.
	 */
	public final static int DEFAULT_TTL = 1440;	// 24시간
	/**
	 * Int polling interval, unlike the float queue interval.
	 */
	public final static int DEFAULT_DB_POLLINGINTERVAL = 2;
	public final static String DEFAULT_DB_CHECKPRIVILEGE = "1";
	public final static String DEFAULT_DB_SHARE = "0";	// disable
	public final static String DEFAULT_DB_KEEPALIVE = "1";	// enable
	public final static String DEFAULT_DB_BANCHECK = "1";	// enable
	public final static String DEFAULT_DB_QUERYTIMEOUTCHECK = "0";	// disable
	/**
	 * Kept as a string like the other DB flags and only used when the query-timeout check is "1".
	 */
	public final static String DEFAULT_DB_QUERYTIMEOUT = "10";	// 10 seconds
	public final static String DEFAULT_DB_VALIDATIONCHECK = "0"; // disable
	/**
	 * Validation interval as a string; it only matters when DEFAULT_DB_VALIDATIONCHECK is "1".
	 */
	public final static String DEFAULT_DB_VALIDATIONQUERYINTERVAL = "60";
	public final static int DEFAULT_DB_COUNT = 1;
	/**
	 * Zero-based index of the default database, so it is valid only while it is below
	 * DEFAULT_DB_COUNT.
	 */
	public final static int DEFAULT_DB_INDEX = 0;
	public final static String DEFAULT_DB_DBGUARD = "/edusys/tmax/signgate/dbguard/";	// 사용하지 않을 수 있다.
	public final static String DEFAULT_DB_ENCRYPTED = "0";	// 사용하지 않는다.
	public final static String DEFAULT_AUTH_ENCRYPTED = "0";	// 사용하지 않는다.
	
	// DB매니저 관련 설정정보에서 패키지명 기본값	
	public final static String DEFAULT_PKGNAME_COM = "ita_pkg_com";
	public final static String DEFAULT_PKGNAME_TALK = "ita_pkg_talk";
	public final static String DEFAULT_PKGNAME_MON = "ita_pkg_mon";
	public final static String DEFAULT_PKGNAME_SJS = "ita_pkg_sjs";
	

	// DB매니저 관련 설정정보에서 프로시저 기본값
	public final static String DEFAULT_SPNAME_COMMON_CREATE = "sp_ita_common_create";
	public final static String DEFAULT_SPNAME_COMMON_BANLIST= "sp_ita_common_banlist";
	public final static String DEFAULT_SPNAME_COMMON_CHECKPRIVILEGE= "sp_ita_common_checkprivilege";
	public final static String DEFAULT_SPNAME_ITA_CREATE = "sp_ita_talk_tran_create";
	public final static String DEFAULT_SPNAME_ITA_LOG_CREATE = "sp_ita_talk_log_create";
	public final static String DEFAULT_SPNAME_ITA_TRAN_SELECT = "sp_ita_talk_tran_select";
	public final static String DEFAULT_SPNAME_ITA_UPDATE = "sp_ita_talk_tran_update";
	public final static String DEFAULT_SPNAME_ITA_TRAN_RSLT_UPDATE = "sp_ita_talk_tran_rslt_update";
	public final static String DEFAULT_SPNAME_ITA_TRAN_RSLT_DELETE = "sp_ita_talk_tran_rslt_delete";
	public final static String DEFAULT_SPNAME_ITA_TRAN_LOG_MOVE = "sp_ita_talk_log_move";
	public final static String DEFAULT_SPNAME_ITA_TRAN_LOG_MOVE_PAST = "sp_ita_talk_log_move_past";
	public final static String DEFAULT_SPNAME_ITA_FAILBACK_INSERT = "sp_ita_failback_insert";
	public final static String DEFAULT_SPNAME_STAT_CREATE = "sp_ita_stat_create";
	public final static String DEFAULT_SPNAME_STAT_EXECUTE = "sp_ita_stat_execute";

	public final static String DEFAULT_FAST_LOG_MOVE = "0";

	public final static String DEFAULT_DUPCHECK_ITA = "0";
	/**
	 * Cache interval for duplicate checking, which applies only when DEFAULT_DUPCHECK_ITA is
	 * turned on.
	 */
	public final static int DEFAULT_DUPCHECK_ITA_CACHEINTERVAL = 60;
	public final static int DEFAULT_DUPCHECK_REMOVEINTERVAL = 10000;
	public final static String DEFAULT_LOG_FILE_PATH = "./log/";
	public final static String DEFAULT_LOG_FILE_DELETE = "0";
	/**
	 * Log retention count, used only when DEFAULT_LOG_FILE_DELETE enables deletion.
	 */
	public final static int DEFAULT_LOG_FILE_DURATION = 730;
	public final static int DEFAULT_LOG_USE_PERSONALINFO_HIDE = 0;

	public final static String DEFAULT_USE_SOCKSERVER = "0";
	/**
	 * Fully qualified class names are kept as strings, so a renamed or moved class is found only
	 * when it is loaded at runtime, not when this code is compiled.
	 */
	public final static String DEFAULT_SOCKSERVER_NAME= "ib.emma.sockserver.worker.IBSockServer";
	public final static String DEFAULT_USE_BRIDGE_ACCEPTOR = "0";
	public final static String DEFAULT_BRIDGE_ACCEPTOR_NAME= "ib.emma.sockserver.worker.IBSockServer";
	/**
	 * Milliseconds: 1800000 is 30 minutes of allowed lateness for a scheduled run.
	 */
	public final static int DEFAULT_MAX_TARDINESS_JOBSCHEDULER = 1800000;
	public final static int DEFAULT_MAX_TARDINESS_USERSCHEDULER = 1800000;

	/**
	 * Must equal one of the FILE_TYPE_ITA_S* strings below.
	 */
	public final static String	DEFAULT_FILE_TYPE_ITA = "local";
	public final static String	DEFAULT_EXCEED_FAIL = "1";

	//SMS 발송 정보 확인 시 첨부파일을 받는 방식에 대한 정의
	public final static String FILE_TYPE_ITA_SLOCAL = "local";
	public final static String FILE_TYPE_ITA_SHTTP = "http";
	public final static int FILE_TYPE_ITA_ILOCAL = 1;
	public final static int FILE_TYPE_ITA_IHTTP = 2;
	
	// HA 모드에 대한 정의
	public final static String HA_MODE_NONE = "none";
	public final static String HA_MODE_ACTIVE = "active-active";
	public final static String HA_MODE_STANDBY = "active-standby";
	
	// HA 시 현재 서버의 상태에 대한 정의
	public final static String HA_STATUS_PRIMARY = "primary";
	public final static String HA_STATUS_SECONDARY = "secondary";
	
	// HA 서버와 통신 시 기본값, HaServer 주소 및 port 정의
	public final static String DEFAULT_HA_SERVER_HOST = "localhost";
	public final static int DEFAULT_HA_SERVER_PORT = 4000;
	// HA 서버 주소 및 port 환경설정 이름 (primary는 이 port에서 응답, secondary는 이 주소를 확인)
	public final static String CFP_NAME_HA_SERVER_HOST = "ha.server.host";
	public final static String CFP_NAME_HA_SERVER_PORT = "ha.server.port";

	//브릿지 기동 시 초기 값 설정
	public final static String BRIDGE_DEFAULT_STRING_VALUE_ENABLE = "1";
	public final static String BRIDGE_DEFAULT_STRING_VALUE_DISABLE = "0";
	public final static int BRIDGE_DEFAULT_INTEGER_VALUE_ENABLE = 1;
	public final static int BRIDGE_DEFAULT_INTEGER_VALUE_DISABLE = 0;
	// 브릿지 연동구간 모듈의 ID 주소
	public final static String CFP_NAME_BRIDGE_ID = "bridge.id";
	/**
	 * Each CFP_NAME_* is a configuration key and the matching CFP_DEFV_* is the value used when
	 * that key is absent.
	 */
	public final static String CFP_DEFV_BRIDGE_ID = "BR1";

	// 브릿지 연동구간 모듈의 블록 수 환경설정 이름
	public final static String CFP_NAME_BRIDGE_BLOCK_COUNT = "bridge.block.count";
	/**
	 * With the default count of 0 no block keys are read.
	 */
	public final static int CFP_DEFV_BRIDGE_BLOCK_COUNT = 0;

	// 브릿지 연동구간 모듈의 블록 IP 환경설정 이름 (블록 수를 고려, bridge.block<숫자>.ip, 0,1,2,...)
	public final static String CFP_NAME_BRIDGE_BLOCK_IP_PRE = "bridge.block";
	public final static String CFP_NAME_BRIDGE_BLOCK_IP_SUF = ".ip";

	// 브릿지 연동구간 모듈의 블록 PORT 환경설정 이름 (블록 수를 고려, bridge.block<숫자>.port, 0,1,2,...)
	public final static String CFP_NAME_BRIDGE_BLOCK_PORT_PRE = "bridge.block";
	public final static String CFP_NAME_BRIDGE_BLOCK_PORT_SUF = ".port";
	/**
	 * -1 is not a valid TCP port, so it can mark a block whose port has not been configured.
	 */
	public final static int CFP_DEFV_BRIDGE_BLOCK_PORT = -1;
	
	// 브릿지 연동구간 모듈의 모니터 인터벌 환경설정 이름
	public final static String CFP_NAME_BRIDGE_MONITOR_INTERVAL = "bridge.monitor.interval";
	public final static int CFP_DEFV_BRIDGE_MONITOR_INTERVAL = 60;
	
	// 브릿지 연동구간 모듈 EmmaServer IP 환경설정 이름
	public final static String CFP_NAME_EMMA_ACCEPTOR_IP_PRE = "emma.acceptor";
	public final static String CFP_NAME_EMMA_ACCEPTOR_IP_SUF = ".ip";
	
	// 연동구간 모듈 EmmaServer IP 기본값
	public final static String CFP_DEFV_EMMA_ACCEPTOR_IP = "127.0.0.1";

	// 브릿지 연동구간 모듈 EmmaServer Port 환경설정 이름
	public final static String CFP_NAME_EMMA_ACCEPTOR_PORT_PRE = "emma.acceptor";
	public final static String CFP_NAME_EMMA_ACCEPTOR_PORT_SUF = ".port";
	public final static int CFP_DEFV_EMMA_ACCEPTOR_PORT = 3200;

	// 브릿지 연동구간 모듈 EmmaServer Port 접속 최대 시도횟수 이름
	public final static String CFP_NAME_EMMA_ACCEPTOR_CONN_RETRY = "bridge.maxretrycnt";
	/**
	 * 2880 tries; at a 10-second interval this is 8 hours.
	 */
	public final static int CFP_DEFV_EMMA_ACCEPTOR_CONN_RETRY = 2880;

	// 브릿지 연동구간 모듈의 경보 메일 발송여부
	public final static String CFP_NAME_BRIDGE_ALERT_MONITOR_USE = "bridge.alert.monitor.use";
	public final static String CFP_DEFV_BRIDGE_ALERT_MONITOR_USE = "1";

	// 브릿지 연동구간 모듈의 경보 모니터 세션정보 polling 횟수
	public final static String CFP_NAME_BRIDGE_ALERT_MONITOR_INFO_REFRESH = "bridge.alert.monitor.info.refresh";
	public final static int CFP_DEFV_BRIDGE_ALERT_MONITOR_INFO_REFRESH = 10;

	// 브릿지 연동구간 모듈의 경보 모니터 que polling 횟수
	public final static String CFP_NAME_BRIDGE_ALERT_MONITOR_QUE_REFRESH = "bridge.alert.monitor.que.refresh";
	public final static int CFP_DEFV_BRIDGE_ALERT_MONITOR_QUE_REFRESH = 10;

	// 브릿지 연동구간 모듈의 경보 모니터 db를 사용하는 횟수
	public final static String CFP_NAME_BRIDGE_ALERT_MONITOR_DB_REFRESH = "bridge.alert.monitor.db.refresh";
	public final static int CFP_DEFV_BRIDGE_ALERT_MONITOR_DB_REFRESH = 1;
	
	// 브릿지 연동구간 모듈의 브릿지 Dblogger Que 개수
	public final static int CFP_DEFV_BRIDGE_DBLOGGER_COUNT = 1;

	// 브릿지 연동구간 모듈의 브릿지 SMS MT Dblogger Que 개수
	public final static String CFP_NAME_BRIDGE_DBLOGGER_SMS_COUNT = "bridge.dblogger.smsmt.count";

	// 브릿지 연동구간 모듈의 브릿지 URL MT Dblogger Que 개수
	public final static String CFP_NAME_BRIDGE_DBLOGGER_URL_COUNT = "bridge.dblogger.urlmt.count";

	// 브릿지 연동구간 모듈의 브릿지 MMS MT Dblogger Que 개수
	public final static String CFP_NAME_BRIDGE_DBLOGGER_MMS_COUNT = "bridge.dblogger.mmsmt.count";

	// 브릿지 연동구간 모듈의 브릿지 SMS MO Dblogger Que 개수
	public final static String CFP_NAME_BRIDGE_DBLOGGER_SMO_COUNT = "bridge.dblogger.smsmo.count";
	
	// 브릿지 연동구간 모듈의 브릿지 MMS MO Dblogger Que 개수
	public final static String CFP_NAME_BRIDGE_DBLOGGER_MMO_COUNT = "bridge.dblogger.mmsmo.count";
	
	// 브릿지 연동구간 모듈의 브릿지 TRANLOG Dblogger Que 개수
	public final static String CFP_NAME_BRIDGE_DBLOGGER_TRAN_COUNT = "bridge.dblogger.tran.count";
	
	// 브릿지 연동구간 모듈의 브릿지 DB유형 타입 설정정보 이름
	public final static String CFP_NAME_BRIDGE_DB_TYPE = "bridge.db.type";
	/**
	 * A numeric code for the database type; its meaning is defined by the code that reads it.
	 */
	public final static int CFP_DEFV_BRIDGE_DB_TYPE = 3;
	
	// 브릿지 연동구간 모듈의 브릿지 해쉬key DB를 사용 유무
	public final static String CFP_NAME_BRIDGE_SETUPDB_USE = "bridge.setupdb.use";
	public final static String CFP_DEFV_BRIDGE_SETUPDB_USE = "0";

	// 브릿지 연동구간 모듈의 브릿지 DB 유형 타입
	public final static String CFP_NAME_BRIDGE_SETUPDB_TYPE = "bridge.setupdb.type";
	public final static int CFP_DEFV_BRIDGE_SETUPDB_TYPE = 3;



	// Session을 위한 중계통신 포트
	public final static int DEFAULT_LISTEN_PORT = 3100;

	// 프로토콜 통신을 위한 기본 타입
	public final static String DEFAULT_CONTAINER_TYPE = "SOCKET";

	// 통신 타입별 SMGP 클래스이름
	public final static String DEFAULT_CLASSNAME_SOCKET_SMGP = "ib.bridge.server.SMGPSocketBridge";
	
	// 통신 타입별 MMGP 클래스이름
	public final static String DEFAULT_CLASSNAME_SOCKET_MMGP = "ib.bridge.server.MMGPSocketBridge";
	
	// 통신 타입별 IMDS 클래스이름
	public final static String DEFAULT_CLASSNAME_SOCKET_IMDS = "ib.bridge.server.IMDSSocketBridge";
	
	// 통신 타입별 EMBP 클래스이름
	public final static String DEFAULT_CLASSNAME_SOCKET_EMBP = "ib.bridge.server.EMBPSocketBridge";
	
	// 세션 모니터링 기능 사용여부
	public final static int DEFAULT_SESSION_MONITOR_USE = 1;
	
	// 세션 타임아웃 체크 사용여부
	public final static int DEFAULT_SESSION_TIMEOUT_USE = 1;
	
	// MTR 디스패쳐 사용여부
	public final static int DEFAULT_MTRDISPATCHER_USE = 1;

	// MTS 디스패쳐 사용여부
	public final static int DEFAULT_MTSDISPATCHER_USE = 1;
	
	// SMO 디스패쳐 사용여부
	public final static int DEFAULT_SMODISPATCHER_USE = 1;
	
	// MMO 디스패쳐 사용여부
	public final static int DEFAULT_MMODISPATCHER_USE = 1;
	
	// MTS 디스패쳐 풀
	public final static int DEFAULT_SOCKET_DISPATCHER_POOL_MTS_SIZE = 50;
	
	// MTR 디스패쳐 풀
	public final static int DEFAULT_SOCKET_DISPATCHER_POOL_MTR_SIZE = 20;
	
	// SMO 디스패쳐 풀
	public final static int DEFAULT_SOCKET_DISPATCHER_POOL_SMO_SIZE = 20;
	
	// MMO 디스패쳐 풀
	public final static int DEFAULT_SOCKET_DISPATCHER_POOL_MMO_SIZE = 20;
	
	// 브릿지 수신 워커 Core 사이즈
	public final static int DEFAULT_SOCKET_WORKER_ACCEPT_CORE_SIZE = 20;
	
	// 브릿지 수신 워커 최대 사이즈
	public final static int DEFAULT_SOCKET_WORKER_ACCEPT_MAXIMUM_SIZE = 20;
	
	// 브릿지 수신 워커 유지 시간
	public final static int DEFAULT_SOCKET_WORKER_ACCEPT_ALIVE_MINUTE = 5;
	
	// MTS 워커 Core 사이즈
	public final static int DEFAULT_SOCKET_WORKER_MTS_CORE_SIZE = 50;
	
	// MTS 워커 최대 사이즈
	public final static int DEFAULT_SOCKET_WORKER_MTS_MAXIMUM_SIZE = 50;
	
	// MTS 워커 유지 시간
	public final static int DEFAULT_SOCKET_WORKER_MTS_ALIVE_MINUTE = 5;
	
	// MTR 워커 Core 사이즈
	public final static int DEFAULT_SOCKET_WORKER_MTR_CORE_SIZE = 25;
	
	// MTR 워커 최대 사이즈
	public final static int DEFAULT_SOCKET_WORKER_MTR_MAXIMUM_SIZE = 25;
	
	// MTR 워커 유지 시간
	public final static int DEFAULT_SOCKET_WORKER_MTR_ALIVE_MINUTE = 5;

	// SMO 워커 Core 사이즈
	public final static int DEFAULT_SOCKET_WORKER_SMO_CORE_SIZE = 25;
	
	// SMO 워커 최대 사이즈
	public final static int DEFAULT_SOCKET_WORKER_SMO_MAXIMUM_SIZE = 25;
	
	// SMO 워커 유지 시간
	public final static int DEFAULT_SOCKET_WORKER_SMO_ALIVE_MINUTE = 5;
	
	// MMO 워커 Core 사이즈
	public final static int DEFAULT_SOCKET_WORKER_MMO_CORE_SIZE = 25;
	
	// MMO 워커 최대 사이즈
	public final static int DEFAULT_SOCKET_WORKER_MMO_MAXIMUM_SIZE = 25;
	
	// MMO 워커 유지 시간
	public final static int DEFAULT_SOCKET_WORKER_MMO_ALIVE_MINUTE = 5;
	
	// 세션 모니터링 polling interval
	public final static int DEFAULT_SESSION_MONITORING_INTERVAL = 60;
	
	// 중계서버의 MTS 폴링 sender 타입
	public final static int DEFAULT_MTSENDER_TYPE = 1;

	// Ebp 설정 정보 중 프로시져 명칭
	public final static String DEFAULT_SPNAME_EB_SMT_TRAN_INSERT = "sp_eb_smt_tran_insert";
	public final static String DEFAULT_SPNAME_EB_SMT_CLIENT_INSERT = "sp_eb_smt_client_insert";
	public final static String DEFAULT_SPNAME_EB_SMT_TRAN_RSLT_UPDATE = "sp_eb_smt_tran_rslt_update";
	public final static String DEFAULT_SPNAME_EB_SMT_TRAN_RSLT_SENDUPDATE = "sp_eb_smt_tran_rslt_sendupdate";
	public final static String DEFAULT_SPNAME_EB_MMT_TRAN_INSERT = "sp_eb_mmt_tran_insert";
	public final static String DEFAULT_SPNAME_EB_MMT_CLIENT_INSERT = "sp_eb_mmt_client_insert";
	public final static String DEFAULT_SPNAME_EB_MMT_FILE_INSERT = "sp_eb_mmt_file_insert";
	public final static String DEFAULT_SPNAME_EB_MMT_TRAN_RSLT_UPDATE = "sp_eb_mmt_tran_rslt_update";
	public final static String DEFAULT_SPNAME_EB_MMT_TRAN_RSLT_SENDUPDATE = "sp_eb_mmt_tran_rslt_sendupdate";
	public final static String DEFAULT_SPNAME_EB_MON_CREATE = "sp_eb_mon_create";
	public final static String DEFAULT_SPNAME_EB_MON_SESS_UPDATE = "sp_eb_mon_session_update";
	public final static String DEFAULT_SPNAME_EB_MON_SEND_UPDATE = "sp_eb_mon_sending_update";
	
	public final static String DEFAULT_SPNAME_EB_STAT_DAILY_CREATE = "sp_eb_stat_daily_create";
	public final static String DEFAULT_SPNAME_EB_STAT_DAILY_EXECUTE = "sp_eb_stat_daily_execute";
	public final static String DEFAULT_SPNAME_EB_STAT_MONTHLY_CREATE = "sp_eb_stat_monthly_create";
	public final static String DEFAULT_SPNAME_EB_STAT_MONTHLY_EXECUTE = "sp_eb_stat_monthly_execute";
	public final static String DEFAULT_SPNAME_EB_SMO_TRAN_INSERT = "sp_eb_smo_tran_insert";
	public final static String DEFAULT_SPNAME_EB_SMO_TRAN_SENDUPDATE = "sp_eb_smo_tran_sendupdate";
	public final static String DEFAULT_SPNAME_EB_MMO_TRAN_INSERT = "sp_eb_mmo_tran_insert";
	public final static String DEFAULT_SPNAME_EB_MMO_TRAN_SENDUPDATE = "sp_eb_mmo_tran_sendupdate";
	public final static String DEFAULT_SPNAME_EB_MMO_FILE_INSERT = "sp_eb_mmo_file_insert";
	public final static String DEFAULT_SPNAME_EB_BILL_STATUS_CREATE = "sp_eb_billing_create";
	public final static String DEFAULT_SPNAME_EB_BILL_STATUS_SELECT = "sp_eb_billing_select";
	public final static String DEFAULT_SPNAME_EB_BILL_STATUS_UPDATE = "sp_eb_billing_update";
	public final static String DEFAULT_SPNAME_EB_BILL_STATUS_COMMIT = "sp_eb_billing_commit";
	public final static String DEFAULT_SPNAME_EB_BILL_STATUS_ROLLBACK = "sp_eb_billing_rollback";
	public final static String DEFAULT_SPNAME_EB_TRAN_CREATE = "sp_eb_tran_info_create";
	public final static String DEFAULT_SPNAME_EB_TRAN_INSERT = "sp_eb_tran_info_insert";
	public final static String DEFAULT_SPNAME_EB_TRAN_UPDATE = "sp_eb_tran_info_update";
	public final static String DEFAULT_SPNAME_EB_COMMON_BANLIST_SELECT = "sp_eb_com_banlist_select";
	public final static String DEFAULT_SPNAME_EB_COMMON_BANLIST_INIT_SELECT = "sp_eb_com_banlist_init_select";
	public final static String DEFAULT_E3COM_CLIENTAUTH_SELECT = "sp_eb_e3com_clientauth_select";
	public final static String DEFAULT_E3COM_PUBKEY_REG = "sp_eb_e3com_pubkey_reg";
	public final static String DEFAULT_E3COM_RUNINFO_SELECT = "sp_eb_e3com_runinfo_select";
	public final static String DEFAULT_E3COM_RSADDRESS_SELECT = "sp_eb_e3com_rsaddress_select";
	public final static String DEFAULT_E3COM_BLOCKINFO_SELECT = "sp_eb_e3com_blockinfo_select";
	public final static String DEFAULT_E3COM_MOINFO_SELECT = "sp_eb_e3com_moinfo_select";

	// 브릿지 모니터 서버의 포트 정보
	public final static int DEFAULT_BRIDGE_MONITOR_PORT = 3300;
	// 브릿지 리스너 카운트 기본 값
	public final static int DEFAULT_BRIDGE_LISTENER_COUNT = 0;
	// 브릿지 호스트 DB 접속 인터벌값
	public final static int DEFAULT_BRIDGE_RETRY_INTERVAL = 10;

	// 브릿지 메시지 처리부의 폴링 인터벌 설정값
	public final static float DEFAULT_BRIDGE_QUE_POLLINGINTERVAL = 2.0f;
	// 빠른전송 사용여부 설정값
	public final static String DEFAULT_BRIDGE_PRIORITY_USE_VERYFAST = "1";
	// 즉시전송 사용여부 설정값
	public final static String DEFAULT_BRIDGE_PRIORITY_USE_FAST = "1";
	// 브릿지 빠른전송 횟수 설정값
	public final static int DEFAULT_BRIDGE_PRIORITY_CNT_VERYFAST = 10;
	// 브릿지 즉시전송 횟수 설정값
	public final static int DEFAULT_BRIDGE_PRIORITY_CNT_FAST = 1;
	// 브릿지 일반전송 횟수 설정값
	public final static int DEFAULT_BRIDGE_PRIORITY_CNT_NORMAL = 1;

	// 브릿지 Emma Server IP 설정값
	public final static String DEFAULT_EMMA_ACCEPTOR_IP = "127.0.0.1";
	
	// 브릿지 Emma Server Port 설정값
	public final static int DEFAULT_EMMA_ACCEPTOR_PORT = 3200;

	// 브릿지 Emma Server 접속 최대 시도횟수
	public final static int DEFAULT_BRIDGE_MAXRETRYCOUNT = 2880;
	
	// 브릿지 Emma Server 접속 인터벌
	public final static int DEFAULT_BIDGE_RETRY_INTERVAL = 10;
	
	// 브릿지 모니터 인터벌 값
	public final static int DEFAULT_BRIDGE_MONITOR_INTERVAL = 30;
	
	// 브릿지 핑 인터벌 값
	public final static int DEFAULT_BRIDGE_PING_INTERVAL = 60;

	// 연동구간 모니터 인터벌 값
	public final static int DEFAULT_ACCEPTOR_MONITOR_INTERVAL = 60;

	// 브릿지 알림메일 모듈의 세션 점검 인터벌
	public final static int DEFAULT_BRIDGE_ALERTER_SESSION_CHECK_INTERVAL = 60;
	
	// 브릿지 Listener 접속 실패 시 재시도 횟수의 기본값
	public final static int DEFAULT_BRIDGE_LISTENER_RETRY_COUNT = 3;
	
	// 브릿지 Listener 접속 실패 시 재시도 재접속 Interval
	public final static int DEFAULT_BRIDGE_LISTENER_RETRY_INTERVAL = 5;
	
	// 브릿지 Listener Recipient rebuild 텀을 위한 Interval
	public final static int DEFAULT_BRIDGE_LISTENER_REBUILD_INTERVAL = 10;
	
	// 첨부파일 업로드 위치
	public final static String DEFAULT_FILE_PATH_MMT = "./attach_file/mmsmt/";
	
	// DB 큐 개수
	public final static int DEFAULT_DB_QUE_COUNT = 1;
	
	// SMS / LMS / MMS 발송관리기 HTTP 컨텍스트
	public final static String DEFAULT_HTTP_MESSAGE_CONTEXT = "/";

	// 엑셀 Web 컨텍스트
	public final static String DEFAULT_HTTP_MNEXCEL_CONTEXT = "/mnexcel";

	// 엑셀 Web 컨텐츠 위치
	public final static String DEFAULT_HTTP_MNEXCEL_RESOURCEBASE = "./web/app/mnexcel";

	// 통합 모니터링 Web 컨텍스트
	public final static String DEFAULT_HTTP_MONITOR_CONTEXT = "/monitor";

	// 통합 모니터링 Web 컨텐츠 위치
	public final static String DEFAULT_HTTP_MONITOR_RESOURCEBASE = "./web/app/monitor";

	// 발송불가 리스트 수집 인터벌
	public final static int DEFAULT_BANLIST_COLLECT_INTERVAL = 1200000;
	
	// 발송불가 수집 최초기동 1회 여부
	public final static int DEFAULT_BANLIST_COLLECT_START = 1;

	// 로그 적재여부
	public final static String DEFAULT_LOGDATA_USE_QUE = "1";
	/**
	 * Log-loading switches compared as the strings "0" and "1".
	 */
	public final static String DEFAULT_LOGDATA_USE_RPT = "1";
	public final static String DEFAULT_LOGDATA_USE_FAULT = "1";
	public final static String DEFAULT_LOGDATA_USE_DBRSLT = "1";

	// 로그 적재 interval 설정
	public final static int DEFAULT_LOGDATA_INTERVAL = 60;
	/**
	 * Compare with DEFAULT_LOGDATA_INTERVAL: at these defaults 180 is three times 60.
	 */
	public final static int DEFAULT_LOGDATA_HANGUP = 180;
}
