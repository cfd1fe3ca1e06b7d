/*
 * Opens a JDBC connection for a numbered database entry in db.cf, can AES-decrypt the configured
 * user and password, and lets a registered callback replace the password. getConnection reads the
 * db<index> driver, url, user and password, and derives the decryption key from auth.id in ita.cf,
 * which is itself decrypted first when auth.encrypted is "1". It then loads the driver class,
 * consults the callback and calls DriverManager. The last connection opened is kept in conn and
 * close() releases only that one, so a second getConnection on the same instance replaces the
 * reference to the first.
 */
package ib.ita.db;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.ita.callback.IBCallbackManager;
import ib.ita.callback.IBDBSCallback;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.sql.DataSource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Database connection을 생성한다.</p>
 */
public class DBConnector {

    static final Logger logger = LoggerFactory.getLogger(DBConnector.class);

    // db config파일 정보
	private static IBConfiguration dbConf = null;

	// 사용할 SQL Connection
	private Connection conn = null;

	private String driver = new String();
	private String url = new String();
	private String user = new String();
	private String password = new String();
	private boolean encrypted = false;

	Context ic = null;
	DataSource ds = null;

	private boolean authEncrypted = false;
	
	protected IBCallbackManager	callbackManager = null;
	protected IBDBSCallback		dbsCallback = null;
	
	/**
	 * If fetching the DBS callback fails, the error is logged and dbsCallback stays null, so
	 * construction does not fail on it.
	 */
	public DBConnector() {
		callbackManager = IBCallbackManager.getInstance();
		try {
			dbsCallback = callbackManager.getDbsCallbackInstance();
		} catch (IBException e) {
			logger.error(new StringBuilder("reflection error[").append(dbsCallback).append("]").toString(), e);
		}
	}

	/**
	 * 지정된 index의 database를 이용하여 Database connection을 생성한다.
	 * 
	 * @return Connection
	 * @throws SQLException
	 * @throws DBException
	 */
	public Connection getConnection(int dbIndex) throws SQLException, DBException
	{
		String	temp;
		
		try 
		{
			dbConf = IBConfiguration.getInstance("db.cf");
			
			// Keys are built from the index: for dbIndex 0 it reads db0.driver, db0.url, db0.user
			// and db0.password. The values overwrite the fields left by any earlier call.
			driver = dbConf.get(new StringBuilder().append("db").append(dbIndex).append(".driver").toString());
			url = dbConf.get(new StringBuilder().append("db").append(dbIndex).append(".url").toString());
			user = dbConf.get(new StringBuilder().append("db").append(dbIndex).append(".user").toString());
			password = dbConf.get(new StringBuilder().append("db").append(dbIndex).append(".password").toString());

			// decrypt user and password for authentication
			IBConfiguration itaConf = IBConfiguration.getInstance("ita.cf");
			String authId = itaConf.get("auth.id");
			
			// Only the exact string "1" turns on auth.id decryption; when the key is missing it
			// defaults to "0".
			authEncrypted = itaConf.get("auth.encrypted","0").equals("1") ? true : false;
			if(authEncrypted){
				byte[] byteAuthId;
				
				String sk = "CHANGEME";
				sk = StringUtil.fillChar(sk, 32, 0,'0');
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());
				
				byte[] unbase64AuthId = Base64.decode(authId);
				
				// If decryption fails, the message is printed to standard output and authId keeps
				// its configured text, which still feeds the database key below.
				try{
					byteAuthId = aesCipher.doFinal(unbase64AuthId,0);
					
					authId = new String(byteAuthId).trim();
				}catch (SysException e){
					System.out.println("Exception occurred when encryping ita.cf, "+e.getMessage());
				}
			}
			
			temp = StringUtil.nvl(dbConf.get("db.encrypted","0"));
			encrypted = ConvertUtil.toBoolean(temp);
			if(encrypted){
				byte[]	byteUser;
				byte[]	bytePwd;
				
				// The database key is built from authId, so user and password decode only with the
				// same auth.id that was used to encrypt them; both go through Base64 decoding and
				// then the same cipher instance.
				String sk = authId+"_CHANGEME";
				sk = StringUtil.fillChar(sk, 32, 0,'0');

				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());
				
				byte[] unbase64User = Base64.decode(user);
				byteUser = aesCipher.doFinal(unbase64User,0);			
				user = new String(byteUser).trim();

				byte[] unbase64Pwd = Base64.decode(password);
				bytePwd = aesCipher.doFinal(unbase64Pwd,0);			
				password = new String(bytePwd).trim();
			}
			
		} 
		catch (ConfigurationException e) 
		{
			throw new DBException(e.getMessage(),e);
		}
		catch (SysException e)
		{
			throw new DBException(e.getMessage(),e);
		}

		// check DB Driver
		try 
		{
			// Loads the driver class named in db.cf; an unknown class becomes a DBException.
			Class.forName(driver);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new DBException(e.getMessage(),e);
		}

		// DB Password Callback
		try	{
			// A non-null password from the callback replaces the configured one. Any exception,
			// including a NullPointerException from a null dbsCallback, is logged and the
			// configured password is used.
			if(callbackManager.getUseDbsCallback()) {
				String password2 = dbsCallback.getDBPassword(dbIndex, driver, url, user);
				if(password2 != null)
					password = password2;
			}
		} catch(Exception e) {
			logger.error("Exception occurred when processing DBSCallback getDBPassword()", e);
		}
		
		// DB Connect
		conn  = DriverManager.getConnection(url, user, password);
		logger.info("New database connection is created, OK");

		// A SQLException from DriverManager propagates directly; a returned connection that is
		// already closed is rejected with DBException.
		if(conn != null && conn.isClosed() == false) 
		{
			return conn;
		}
		else
			throw new DBException("DB Connection is not available!!!");
	}

	/**
	 * 데이터베이스 연결을 종료한다.
	 */
	public void close()
	{
		try
		{
			// Nothing happens when no connection is held or it is already closed. Failures are
			// logged rather than thrown, and conn is cleared only after a successful close.
			if(conn != null && conn.isClosed() == false) 
			{
				conn.close();
				conn = null;
				logger.info("DB connection is closed!");
			}
		}
		catch (Exception ex)
		{
			logger.error("Exception occurred when closing database connection", ex);
		}
	}

	/**
	 * (테스트) 프로그램을 실행한다.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			DBConnector connector = new DBConnector();
			Connection conn = connector.getConnection(0);
			conn.close();
			System.out.println("conn is closed1!");
			
			if(conn != null && conn.isClosed() == false) 
			{
				conn.close();
				System.out.println("conn is closed2!");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
