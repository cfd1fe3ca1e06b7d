package ib.ita.main;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.ita.db.GDBConnector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * <pre>
 * db.cf에 설정된 DB정보와 계정 권한을 체크한다.
 * 
 * [Example]
 * $ java -cp $CLASSPATH  ib.ita.main.DBCheck 0 (db.cf 인덱스 값)
 * 
 * - DB TYPE 1 (Oracle)
 * - DB TYPE 6 (Tibero)
 * - DB TYPE 4 (MariaDB)
 * </pre>
 */
public class DBCheck {

	/** Verbose 모드 사용 */
	private boolean verbose = true;
	
	/** DB 설정파일 */
	private IBConfiguration dbConf = null;
	
	/** DB 연결 객체 */
	private Connection conn = null;
	
	/** DB 연결정보 */
	private DatabaseMetaData dbmd = null;
	
	/** 쿼리 */
	private String strQuery = null;
	
	/** SP명 PREFIX */
	private String spPrefix = null;
	
	/** 인코딩 사용 여부 */
	private boolean encoding = false;
	
	/** DB TYPE */
	private int dbType = ORACLE;

	/** 오라클 DB */
	private static final int ORACLE = 1;
	
	/** 티베로 DB */
	private static final int TIBERO = 6;
	
	/** 마리아 DB */
	private static final int MARIADB = 4;

	/** DB 인덱스 */
	private int dbIndex = 0;
	
	/** PACKAGE 명칭 **/ 
	private String cfPkgCom = null;
	
	/** 권한 체크 SP 명칭 **/ 
	private String cfSpCommonCheckPriv = null;
	
	/**
	 * The charset decides the encoding flag: EUC-KR or EUC_KR in any case gives false, any other
	 * value, including an empty one, gives true.
	 */
	public DBCheck(int dbIndex) throws ConfigurationException{
		
		this.dbIndex = dbIndex;
		
		dbConf = IBConfiguration.getInstance("db.cf");
		spPrefix = dbConf.get("db.spprefix", "");
		String temp = dbConf.get("db"+dbIndex+".charset", "");
		if(temp.equalsIgnoreCase("EUC-KR") || temp.equalsIgnoreCase("EUC_KR")) {
			this.encoding = false;
		}else {
			this.encoding = true;
		}
		// The package and procedure names fall back to defaults when db.cf leaves them out.
		cfPkgCom = dbConf.get("pkgname.com", "ita_pkg_com");
		cfSpCommonCheckPriv = dbConf.get("spname.common_checkprivilege", "sp_ita_common_checkprivilege");
	}
	
	/**
	 * The database type is read from GDBConnector only after the connection is made, so
	 * checkPrivileges must run after connect.
	 */
	public void connect() throws DBException, SQLException {
		
		conn = GDBConnector.getConnection(dbIndex);
		dbmd = conn.getMetaData();
		
		if(verbose) System.out.println("Console 한글 테스트");

		if(verbose) System.out.println("Driver Version: " + dbmd.getDriverVersion());
		if(verbose) System.out.println("Server Version: " + dbmd.getDatabaseProductVersion());
		
		if(verbose) System.out.println("DB connection check is completed.");
		
		this.dbType = GDBConnector.getType();
	}
	
	public void disconnect() {
		GDBConnector.close(dbIndex);
	}

	/**
	 * 관리자 권한 점검
	 */
	public void checkPrivileges() 
	{
		CallableStatement cstmt = null;
		
		try 
		{	
			// Each database type needs its own call syntax: an anonymous PL/SQL block with the
			// package name for Oracle, JDBC escape syntax for Tibero and for MariaDB (whose driver
			// takes no plain CALL). Any other type runs nothing and still reports completion.
			if ( this.dbType == ORACLE )
			{
				strQuery =	" begin " +
							this.spPrefix + cfPkgCom + "." + cfSpCommonCheckPriv + "; \n " + 
							" end; \n ";
				
				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();	
			}
			else if ( this.dbType == TIBERO )
			{
				strQuery = 	" { call " + this.spPrefix + cfSpCommonCheckPriv + "() } ";
				
				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
			}
			else if ( this.dbType == MARIADB )
			{
				strQuery = 	" {call " + this.spPrefix + cfSpCommonCheckPriv + "()} ";
				
				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
			}
			
			if(verbose) System.out.println("DB privileges check is completed.");
		}
		catch (SQLException e) 
		{
			// Errors are only printed, so the caller cannot tell a failed check from a passed one.
			System.err.println("checkPrivileges() SQLException: " + e.getMessage());	
		} 
		catch (Exception e) 
		{
			System.err.println("checkPrivileges() Exception: " + e.getMessage());					
		} 
		finally
		{
			try { if (cstmt != null) cstmt.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Verbose 모드 설정
	 * 
	 */
	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}	
	
	/**
	 * DB URL 반환
	 * 
	 */
	public String getUrl() throws ConfigurationException
	{
		return dbConf.get("db" + this.dbIndex + ".url");
	}
	
	public static void main(String[] args) {
		DBCheck dbCheck = null;
		int dbIndex = 0;	//기본값은 0
		
		// A non-numeric argument quietly falls back to index 0.
		if(args.length > 0){
			try{
			dbIndex = Integer.parseInt(args[0]);
			}catch(NumberFormatException e){
				dbIndex = 0;
			}
		}
		
		try {
			dbCheck = new DBCheck(dbIndex);
			dbCheck.connect();
			dbCheck.checkPrivileges();
		
		} catch (ConfigurationException e) {
			e.printStackTrace();
		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Runs even when connect failed, as long as the constructor succeeded.
			if (dbCheck != null) dbCheck.disconnect();
		}
	}
}
