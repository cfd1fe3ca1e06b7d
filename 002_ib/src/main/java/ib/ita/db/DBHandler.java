/*
 * Holds one JDBC connection for a configured database index and runs the failback stored procedure
 * on it. init reads ita.cf and db.cf into the cf* fields and takes the shared fault queue. connect
 * then gets the connection either from the process-wide GDBConnector cache or from a private
 * DBConnector, depending on db.share. The static dbConf is assigned only in getDBType, so
 * getDBType must run before init; otherwise readDBMSCF fails and the failure is reported as a
 * ConfigurationException. failbackInsert and sqlStateCodeCheck choose their behaviour by the DBMS
 * type read fresh from db.cf for dbIndex, and the hidePersonalInfo methods mask logged values by
 * the configured level.
 */
package ib.ita.db;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.ItaDelayQueueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.constant.IBConst;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.ita.constant.ItaConst;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBHandler {
	
	protected static final Logger logger = LoggerFactory.getLogger(DBHandler.class);
	/**
	 * Static, so every instance shares the db.cf handle most recently loaded by getDBType.
	 */
	protected static IBConfiguration dbConf = null;
    protected IBConfiguration itaConf = null;
	protected IBConfiguration logback = null;
    /**
     * Static value passed into each FaultDelayed raised by connect; getDbVersion returns it
     * through the instance.
     */
    protected static String dbVersion = "unknown";
    protected int cfRetryInterval = 0;
    // 환경 설정 변수
    protected int cfDbType;
    protected boolean cfCheckPrivilege;
    protected int cfTTL;
    protected long cfDbPollingInterval;
    protected boolean cfDbEncodingYn = false;
    protected String cfDbCharset;
    protected String cfDbSpPrefix;
    protected boolean cfDbShareYn = true;
    protected String cfDbBanCheck = "Y";
    protected String cfDbQueryTimeoutCheck = "N";
    protected int cfDbQueryTimeout = 10;
    protected boolean cfDbKeepAlive = true;
    protected boolean cfDbUseFastMove = false;
    protected String cfItaId = null;
    protected String itaFilePath;
    protected DBConnector dbConnector = null;
    protected Connection conn = null;
    protected IBDelayQueue<FaultDelayed> faultQue = null;
    protected int cfDbCount = 0;
    /**
     * Selects the db<N>.* keys in db.cf and the slot in GDBConnector; it stays -1 when the
     * no-argument constructor is used.
     */
    protected int dbIndex = -1;
    
    protected String cfPkgCom = null;
    protected String cfPkgIta = null;
    protected String cfPkgMon = null;
    protected String cfPkgSjs = null;
    protected boolean cfUseBridge;
    protected String cfSpItaFailbackInsert = null;
    /**
     * Masking level: "0" leaves values as they are, "1" blanks them, and "2" lets
     * hidePersonalInfo_r mask the middle digits.
     */
    protected String cfUseHidePersonalInfo = "0";
	protected boolean cfUseFailbackBlock = false;
	protected String cfFailbackBlockResultCode = null;
	protected String[] userBlockResultCode = null;
	protected String iRequestTimeout = "3600";
	protected String iContentType="F";

    
    /*
     * 생성자
     */
    public DBHandler() {}
    public DBHandler(int _dbIndex) {
    	this.dbIndex = _dbIndex;
    }
    
    /**
     * dbIndex For DBType
     */
    public static int getDBType(int _dbIndex) throws ConfigurationException{
    	// Reloads db.cf on each call and stores it in the static dbConf that readDBMSCF later
    	// reads; an unset db<N>.type defaults to Oracle.
    	dbConf = IBConfiguration.getInstance("db.cf");
        return dbConf.getInt("db" + _dbIndex + ".type", IBConst.DBMS_ORACLE);
    }

    public long getDbPollingInterval(){
    	return this.cfDbPollingInterval;
    }
    
    
    /**
     * Order matters: readDBMSCF may create the private DBConnector that connect uses when sharing
     * is off, and the fault queue must be set before connect can report a failure.
     */
    protected void init() throws IBException {
        readITACF();
        readDBMSCF(); // DB 접속 정보를 읽어드린다...
        this.faultQue = ItaDelayQueueFactory.getInstance();
    }    
    
    /**
     * ITA 관련 설정을 CF 파일에서 읽어 들인다.
     *
     * conf file 의 name 이 ita.cf 로 하드코딩 되어 있음.
     */
	private void readITACF() throws IBException {
    	try {
		    this.itaConf = IBConfiguration.getInstance("ita.cf");
            
            this.cfItaId = this.itaConf.get("ha.ita.id", " ").trim();
            
            // A blank id is stored as a single space rather than an empty string.
            if (this.cfItaId.equals("")) {
                this.cfItaId = " ";
            }
    		
            ///- 브릿지 설정 변수.
            this.cfUseBridge = this.itaConf.get("service.bridge.use", "0").equals("1") ? true : false;
            
            // The configured value is multiplied by ConfigConst.SECONDS before it is stored.
            this.cfRetryInterval = this.itaConf.getInt("retry.interval", ConfigConst.DEFAULT_RETRY_INTERVAL) * ConfigConst.SECONDS;

            this.cfUseFailbackBlock = this.itaConf.get("failback.block.use","0").trim().equals("1") ? true:false;
            this.cfFailbackBlockResultCode = this.itaConf.get("failback.block.resultcode").trim();
            // The '|'-separated list becomes the block list that failbackInsert checks each result
            // code against.
            this.userBlockResultCode = StringUtil.resultCodeSplit(this.cfFailbackBlockResultCode, "|", true);
            
            // Values other than 0, 1 and 2 leave the level at its initial "0".
            switch (this.itaConf.getInt("log.use.personalinfo.hide")) {
            case 0:
                this.cfUseHidePersonalInfo = "0";
                break;
            case 1:
                this.cfUseHidePersonalInfo = "1";
                break;
            case 2:
                this.cfUseHidePersonalInfo = "2";
                break;
            }
            
    	} catch (Exception e) {
            // Any exception while reading is rewrapped as a ConfigurationException with the same
            // message.
            throw new ConfigurationException(e.getMessage(), e);
        }
    }
    
    /**
     * DBMS 관련 설정을 CF 파일에서 읽어 들인다.
     */
	private void readDBMSCF() throws IBException {
    	String temp = null;
    	try {
            this.cfDbCount = dbConf.getInt("db.count", ConfigConst.DEFAULT_DB_COUNT);

            temp = StringUtil.nvl(dbConf.get("db.checkprivilege", "1"));
            this.cfCheckPrivilege = ConvertUtil.toBoolean(temp);
            
            this.cfTTL = dbConf.getInt("db.ttl", ConfigConst.DEFAULT_TTL);
            
            temp = StringUtil.nvl(dbConf.get("db.fastlogmove", "0"));
            this.cfDbUseFastMove = ConvertUtil.toBoolean(temp);
            
			// The float value is scaled and truncated to an integer; a result of 0, for example
			// from a setting of 0, falls back to 2000.
			float tempDbPollingInterval = (dbConf.getFloat("db.pollinginterval", ConfigConst.DEFAULT_DB_POLLINGINTERVAL) * ConfigConst.SECONDS);            
            this.cfDbPollingInterval = (int)tempDbPollingInterval;
            if(this.cfDbPollingInterval == 0)
                this.cfDbPollingInterval = 2000;
            
            // Charset is read per database index, unlike most keys here, which are global.
            this.cfDbCharset = dbConf.get("db" + dbIndex + ".charset", "EUC-KR").trim();
            this.cfDbEncodingYn = false;
            
            this.cfDbSpPrefix = StringUtil.nvl(dbConf.get("db.spprefix", ""));
            
    		// db sharing used 값
            temp = StringUtil.nvl(dbConf.get("db.share", "0"));
            this.cfDbShareYn = ConvertUtil.toBoolean(temp);
            // With sharing off, each handler owns its DBConnector; with sharing on, dbConnector
            // stays null and connect goes through GDBConnector.
            if(!this.cfDbShareYn)
                this.dbConnector = new DBConnector();
            
            // db 접속 Keep Alive 사용 설정, 기본값은 1
            temp = StringUtil.nvl(dbConf.get("db.keepalive", "1"));
            this.cfDbKeepAlive = ConvertUtil.toBoolean(temp);
    		
            // db 접속 Ban Check 설정, 기본값은 1
            temp = StringUtil.nvl(dbConf.get("db.bancheck", "1"));
            // Stored as a "Y"/"N" string; only an exact "1" turns the check on, and the timeout
            // check below follows the same rule.
            this.cfDbBanCheck = (temp.equals("1") ? "Y" : "N");
            
            // DB Query Timeout 사용 설정 기본값은 0 사용 안함
            temp = StringUtil.nvl(dbConf.get("db.querytimeoutcheck", "0"));
            this.cfDbQueryTimeoutCheck = (temp.equals("1") ? "Y" : "N");
            
            // DB Query Timeout 설정 값 기본 값 10초
            temp = StringUtil.nvl(dbConf.get("db.querytimeout", "10"));
            // A non-numeric value throws NumberFormatException, which the catch below turns into a
            // ConfigurationException.
            this.cfDbQueryTimeout = Integer.parseInt(temp);
            
    		// package name
            this.cfPkgCom = StringUtil.nvl(dbConf.get("pkgname.com", "ita_pkg_com"));
            this.cfPkgIta = StringUtil.nvl(dbConf.get("pkgname.talk", "ita_pkg_talk"));
            this.cfPkgMon = StringUtil.nvl(dbConf.get("pkgname.mon", "ita_pkg_mon"));
            this.cfPkgSjs = StringUtil.nvl(dbConf.get("pkgname.sjs", "ita_pkg_sjs"));
            
            // This procedure name, with cfDbSpPrefix, and with cfPkgIta for Oracle and Tibero,
            // forms the call built in failbackInsert.
            this.cfSpItaFailbackInsert = dbConf.get("spname.talk_failback_insert", "sp_ita_failback_insert").trim();
            
    	} catch (Exception e) {
            throw new ConfigurationException(e.getMessage(), e);
        }
    }
    
    public void setDbType(int dbType){
    	this.cfDbType = dbType;
    }

    public int getDbType(){
    	return this.cfDbType;
    }

    public void setCheckPrivilege(boolean checkPrivilege){
    	this.cfCheckPrivilege = checkPrivilege;
    }

    public boolean getCheckPrivilege(){
    	return this.cfCheckPrivilege;
    }

    public void setItaFilePath(String itaFilePath){
    	this.itaFilePath = itaFilePath;
    }

    public String getItaFilePath(){
    	return this.itaFilePath;
    }

    /**
     * GDBConnector 사용 유무 리턴
     *
     * @return boolean
     */
    public boolean getDbShareYn() {
		return this.cfDbShareYn;
    }

    /**
     * DB Connection Keep Alive 사용 여부를 반환한다. 기본값은 true(사용함)
     * 
     * @return 설정값 boolean
     */
    public boolean getKeepAlive() {
    	return this.cfDbKeepAlive;
    }

    /**
     * DB Connection Ban Check 사용 여부를 반환한다. 기본값은 Y(사용함)
     * 
     * @return 설정값 String Y/N
     */
    public String getBanCheck() {
    	return this.cfDbBanCheck;
    }

    /**
     * DB 연결
     */
    public boolean connect() throws DBException {
    	try {
    		// Shared mode asks GDBConnector on every call, and it returns its cached connection if
    		// that is still open; private mode reconnects only when the current connection is
    		// missing or closed.
    		if(cfDbShareYn)
    			this.conn = GDBConnector.getConnection(dbIndex);
    		else {
    			if(this.conn == null || this.conn.isClosed())
    				this.conn = dbConnector.getConnection(dbIndex);
    		}
    		// Reports false rather than throwing when no open connection was obtained.
    		if(this.conn == null || this.conn.isClosed())
    			return false;
    		else
    			return true;
    	} catch (SQLException e) {
    		// A SQLException is queued as fault 10001 with the vendor error code before being
    		// rethrown, so the fault queue records it even if the caller handles the DBException.
    		FaultDelayed fd = new FaultDelayed(10001,e.getErrorCode(),dbVersion);
    		faultQue.add(fd);
    		throw new DBException(e);
    	}
    }

    /**
     * DB 접속 여부 체크
     */
    public boolean isConnected() {

        try {
        	
            if (this.conn == null || this.conn.isClosed())
            	return false;
            else
            	return true;
            
        }catch (SQLException e) {
        	// A failure while checking counts as not connected.
        	logger.error("DB connection Error", e);
			return false;
        }
    }

    /**
     * DB 접속 종료
     */
    public void close() {
        try {
            if (this.conn != null && !this.conn.isClosed()) {
            	this.conn.close();
            	// The field is cleared only after a successful close, so a connection already
            	// closed elsewhere stays referenced until connect replaces it.
            	this.conn = null;
                logger.debug("DB connection is closed!");
            }
        } catch (SQLException e) {
        	logger.error("Exception occurred when closing database connection", e);
        }
    }
    
    /**
     * CallableStatement Close
     */
	public void close(CallableStatement cstmt) throws Exception {
    	
		// Errors from closing the statement are swallowed, so this never throws despite its
		// signature.
		try {
			if (cstmt != null) {
				cstmt.close();
			}
        } catch (Exception e) {}
	}

    /**
     * DB 버전 
     */
    public String getDbVersion() {
         return this.dbVersion;
    }

    /**
     * DB 로깅에 따른 개인 정보 표시.
     */
	public String hidePersonalInfo_c(String personalInfo) {
	
		// Levels 1 and 2 both blank the value here; level 0 returns it unchanged.
		if (this.cfUseHidePersonalInfo == "1" || this.cfUseHidePersonalInfo == "2")
			personalInfo = "";

		return personalInfo;
	}
	
	/**
     * DB 로깅 2depth 개인 정보 표시.
     */
	public String hidePersonalInfo_r(String personalInfo) {
	    
		// At level 2, null or empty input returns empty, and input that does not match falls
		// through and comes back unchanged.
		if (this.cfUseHidePersonalInfo == "2") { //	중간 자리 마스킹반환
			if (personalInfo != null && !"".equals(personalInfo)) {
				// Matches a phone-like number at the end of the string: a 0 followed by two or
				// three digits, or a single 2, then a separator of '-', one or two '/' or nothing,
				// a 3–4 digit middle group, another such separator and four final digits.
				String regex = "(0[013456789]{2,3}?|[2])(-?|//?)(\\d{3,4})(-?|//?)\\d{4}$";
				Matcher matcher = Pattern.compile(regex).matcher(personalInfo);

				if(matcher.find()){
					String replaceTarget = matcher.group(3);  // 가운데 자리
					char[] c = new char[replaceTarget.length()];
					Arrays.fill(c, '*'); // 마스킹 

					// For 010-1234-5678 the middle group 1234 becomes ****, giving 010-****-5678;
					// replace changes every occurrence of that group, so 010-5678-5678 becomes
					// 010-****-****.
					return personalInfo.replace(replaceTarget, String.valueOf(c));
				}	
			}else
				return "";
		} else if (this.cfUseHidePersonalInfo == "1") { // 전체 마스킹반환
			return "";
		}

		return personalInfo;
	}
    
	/**
     * DB 특정 상태 코드를 분석하여 DB인지 확인.
     */
    public boolean sqlStateCodeCheck(String sqlCode) throws DBException {
    	
    	boolean ret = false;
    	
    	if (sqlCode == null)
    		return ret;
    	
		try {			
    			// 각 case 는 break 없이 이후 case 의 검사로 이어진다.
    			switch (this.getDBType(dbIndex)){
    			  case IBConst.DBMS_ORACLE:
    				  if(sqlCode.equals(ItaConst.ORACLE_SQLSTATE_72000) || sqlCode.equals(ItaConst.ORACLE_SQLSTATE_08000) || sqlCode.equals(ItaConst.ORACLE_SQLSTATE_08003) || sqlCode.equals(ItaConst.ORACLE_SQLSTATE_08006)){
    					  ret = true;
    					  return ret;
    				  }
    			  case IBConst.DBMS_MSSQL:
    				  if(sqlCode.equals(ItaConst.MSSQL_SQLSTATE_08S01)){
    					  ret = true;
      				  	  return ret;
    				  }
    				  
    			  case IBConst.DBMS_MYSQL:
    				  if(sqlCode.equals(ItaConst.MYSQL_SQLSTATE_08S01)){
    					  ret = true;
      				  	  return ret;
    				  }
    			  case IBConst.DBMS_POSTGRESQL:
    				  if(sqlCode.equals(ItaConst.POSTGRESQL_SQLSTATE_25P03)){
    					  ret = true;
      				  	  return ret;
    				  }
    				  
    			  case IBConst.DBMS_DB2:
    				  if(sqlCode.equals(ItaConst.DB2_SQLSTATE_08003)){
    					  ret = true;
      				  	  return ret;
    				  }
    				  
    			  case IBConst.DBMS_TIBERO:
    				  if(sqlCode.equals(ItaConst.TIBERO_SQLSTATE_HYT00) || sqlCode.equals(ItaConst.TIBERO_SQLSTATE_08003)){
    					  ret = true;
      				  	  return ret;
    				  }
    			  case IBConst.DBMS_MARIADB:
    				  // 08 is the connection-exception class: any five-character state in it counts.
    				  if(sqlCode.startsWith(ItaConst.MARIA_SQLSTATE_08)){
    					  ret = true;
      				  	  return ret;
    				  }
    		  
    			  case IBConst.DBMS_SYBASE:
    				  if(sqlCode.equals(ItaConst.SYBASE_SQLSTATE_HY010) || sqlCode.equals(ItaConst.SYBASE_SQLSTATE_HYT00)){
    					  ret = true;
      				  	  return ret;
    				  } 
    				  
    			  // Reached only when no check matched, including for DBMS types not listed.
    			  default:
    				  ret = false;
    			}

		} catch (ConfigurationException e) {
			throw new DBException(e.getMessage(),e);
		}
		
		return ret;
    }
    
    
    /**
     *  Failback 데이터 Insert
     * 
     *  @param    failbackMsgkey 실패한 MessageKey(CONNECT_BY_KEY or BIZ_TALK_KEY)
     *  @param    resultCode  실패한 결과Code
     *  @return 0
     */
   
	public int failbackInsert(String failbackMsgkey, String resultCode) throws Exception {
		
		CallableStatement cstmt = null;
		String strQuery = null;
		int insertCnt = 0;  
		boolean blocked = false;
		
		try { 

			// Needs an open connection from connect; without one, a DBException is thrown, caught
			// below and only logged.
			if (this.conn == null || this.conn.isClosed())
				throw new DBException("DB Connection is not available.");
			
			// Auto-commit is switched off and not restored, so it stays off on this connection,
			// which in shared mode is the same object GDBConnector hands to other handlers for
			// this index.
			this.conn.setAutoCommit(false);
			
			// Exact match against the configured block list; a blocked code skips the call
			// entirely and nothing is committed.
			for (int i = 0; i < this.userBlockResultCode.length; i++) {
				if(resultCode.equals(this.userBlockResultCode[i])) {
					blocked =true;
					logger.info("Failback Block: {}/{}",failbackMsgkey,resultCode);
				break;
				}
			}
			if(!blocked){

					// Oracle and Tibero run an anonymous PL/SQL block qualified by the package
					// cfPkgIta, while the other types call the procedure with only the prefix.
					// With the default names, an Oracle statement reads begin
					// <prefix>ita_pkg_talk.sp_ita_failback_insert(?, ?); end;.
					switch (DBHandler.getDBType(this.dbIndex)) {
						
					    case IBConst.DBMS_ORACLE:
						
					    	strQuery = " begin " + cfDbSpPrefix + cfPkgIta + "." + cfSpItaFailbackInsert +"(?, ?); \n "
					    			+ " end; \n " ;
							break;
							
			    		case IBConst.DBMS_MSSQL:
			    			
				    		strQuery = " {call " + cfDbSpPrefix + cfSpItaFailbackInsert + "(?, ?)} " ;
				    		break;
							
						case IBConst.DBMS_MYSQL:
							
							strQuery = " call " + cfDbSpPrefix + cfSpItaFailbackInsert + "(?, ?); " ;
							break;
							
						
						case IBConst.DBMS_MARIADB:
							
							strQuery = " {call " + cfDbSpPrefix + cfSpItaFailbackInsert + "(?, ?)} " ;
							break;
							
						case IBConst.DBMS_POSTGRESQL:
							
							strQuery = " { call " + cfDbSpPrefix + cfSpItaFailbackInsert + "(?, ?)} " ;
							break;
							
						case IBConst.DBMS_TIBERO:
							
							strQuery = " begin " + cfDbSpPrefix + cfPkgIta + "." + cfSpItaFailbackInsert +"(?, ?); \n "
									+ " end; \n " ;
							break;
							
						case IBConst.DBMS_DB2:
							
							strQuery = " call " + cfDbSpPrefix + cfSpItaFailbackInsert + "(?, ?) " ;
							break;
							
						case IBConst.DBMS_SYBASE:
							
							strQuery = " {call " + cfDbSpPrefix + cfSpItaFailbackInsert + "(?, ?)} " ;
							break;
						
					}
						
						cstmt = this.conn.prepareCall(strQuery);
						// A null message key is normalised by StringUtil.nvl before binding;
						// resultCode is bound as given.
						String clientMsgKey = StringUtil.nvl(failbackMsgkey);
						cstmt.setString(1, clientMsgKey);
						cstmt.setString(2, resultCode);
						
						// Applies only when db.querytimeoutcheck is 1; setQueryTimeout takes
						// seconds.
						if (this.cfDbQueryTimeoutCheck.equals("Y"))
							cstmt.setQueryTimeout(this.cfDbQueryTimeout);
						
						cstmt.executeUpdate();
						
							this.conn.commit();
							logger.info("Failback Call: {}/{}",clientMsgKey,resultCode);
			}
		
		}catch (DBException e) {
			
				// Every failure is rolled back and logged but not rethrown, and insertCnt is never
				// changed, so the caller gets 0 whether or not the row was written.
				try { this.conn.rollback();} catch (Exception e1 ) {}
				logger.error(e.getMessage(), e);
			
		} catch (SQLException e) {
			
				try { this.conn.rollback();} catch (Exception e1 ) {}
				logger.error(e.getMessage(), e);
			
		} catch (Exception e) {
			
				try { this.conn.rollback();} catch (Exception e1 ) {}
				logger.error(e.getMessage(), e);
			
		}finally {
			// cstmt is null when the code was blocked or prepareCall failed; the exception this
			// close then raises is ignored.
			try { cstmt.close(); } catch (Exception e) {}
		}			
		return insertCnt;
	}

	/**
     * DB 특정 상태 코드를 분석하여 표준 결과 코드인지 확인. (표준 결과 코드 E915, E901)
     */
    public boolean stdBlockFailbackCode(String sqlCode) throws DBException {
    	
    	boolean ret = false;
    	
    	if (sqlCode == null)
    		return ret;
    	
		try {			
			
    		// Exact, case-sensitive comparison, so " E901" or "e915" returns false.
    		if(sqlCode.equals("E901") || sqlCode.equals("E915")){
    			
    			ret = true;
				
			}
		} catch (Exception e) {
			throw new DBException(e.getMessage(),e);
		}
		return ret;
    }
}
