/*
 * Keeps one process-wide JDBC connection per database index in a static list, shared by every
 * caller that asks for the same index. getConnection returns the cached connection while it is
 * open. Otherwise it rereads that index's db.cf keys into static fields, optionally decrypts the
 * credentials, lets a registered DBS callback replace the password, and opens a new connection
 * through DriverManager. Both methods are synchronized on the class, and the cache is also guarded
 * by a lock on Connection.class. close shuts a connection but leaves it in the list, so the next
 * getConnection for that index finds it closed and reconnects.
 */
package ib.ita.db;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.DBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.ita.callback.IBCallbackManager;
import ib.ita.callback.IBDBSCallback;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.Context;
import javax.sql.DataSource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDBConnector {
	
	static final Logger logger = LoggerFactory.getLogger(GDBConnector.class);
    private static IBConfiguration dbConf = null;
    /**
     * Indexed by dbIndex; slots not yet used hold null.
     */
    private static ArrayList<Connection> connList = new ArrayList<Connection>();
    /**
     * driver, url, user and password are overwritten each time any index reconnects.
     */
    private static String driver = new String();
    private static String url = new String();
    private static String user = new String();
    private static String password = new String();
    /**
     * Holds the type of the index most recently connected, not of a particular index.
     */
    private static int type = 1;
    private static boolean encrypted = false;
    private static boolean authEncrypted = false;
    /**
     * Get RDBMS Type
     */
    public static int getType() {
		return type;
    }
    
    Context ic      = null;
    DataSource ds   = null;
    
    /**
     * getConnection
     * @throws DBException
     */
    public synchronized static Connection getConnection(int dbIndex) throws SQLException, DBException {
        Connection conn = null;

        synchronized (Connection.class) {

	        try {
		    	// An index beyond the end of the list throws, and that exception is swallowed so
		    	// conn stays null and a new connection is built.
		    	conn = connList.get(dbIndex);
	        } catch (Exception e) {}

		    if (conn == null || conn.isClosed()) {
			    try
			    {
			        dbConf = IBConfiguration.getInstance("db.cf");
					driver = dbConf.get("db" + dbIndex + ".driver");
					url = dbConf.get("db" + dbIndex + ".url");
					user = dbConf.get("db" + dbIndex + ".user");
					password = dbConf.get("db" + dbIndex + ".password");
					type = dbConf.getInt("db" + dbIndex + ".type");
					
					IBConfiguration itaConf = IBConfiguration.getInstance("ita.cf");
				    String authId = itaConf.get("auth.id");
				    authEncrypted = itaConf.get("auth.encrypted", "0").equals("1") ? true : false;
					// The auth id is Base64-decoded and run through the cipher set up with a fixed
					// key. If that fails, the message is printed and authId keeps its encoded
					// form, which then feeds the credential key below.
					if(authEncrypted){
						String sk = "CHANGEME";
						sk = StringUtil.fillChar(sk,32,0,'0');

						IBSymmAESCipher aesCipher = new IBSymmAESCipher();
						aesCipher.init(false,sk.getBytes());

						byte[] unbase64AuthId = Base64.decode(authId);
						byte[] byteAuthId = null;
						try{
							byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
							authId = new String(byteAuthId).trim();
						}catch(SysException e){
							System.out.println("Exception occurred when encryping ata.cf, " + e.getMessage());
						}
					}
					
					String temp = StringUtil.nvl(dbConf.get("db.encrypted","0"));
					encrypted = ConvertUtil.toBoolean(temp);
					if(encrypted){

						// The credential key is derived from the auth id, so user and password
						// decode correctly only with the matching auth.id setting.
						String sk = authId+"_CHANGEME";

						sk = StringUtil.fillChar(sk,32,0,'0');

						IBSymmAESCipher aesCipher = new IBSymmAESCipher();
						aesCipher.init(false,sk.getBytes());

						byte[] unbase64User = Base64.decode(user);
						byte[] byteUser = aesCipher.doFinal(unbase64User, 0);				
						user = new String(byteUser).trim();

						byte[] unbase64Pwd = Base64.decode(password);
						byte[] bytePwd = aesCipher.doFinal(unbase64Pwd, 0);
						password = new String(bytePwd).trim();
					}

			    } catch (ConfigurationException e) {
			    	throw new DBException(e.getMessage(), e);
			    } catch (SysException e) {
			    	throw new DBException(e.getMessage(), e);
				}
			    	
                try{	            	
	            	IBCallbackManager callbackManager = IBCallbackManager.getInstance();
	            	IBDBSCallback dbsCallback = callbackManager.getDbsCallbackInstance();
	            	// A non-null password from the callback replaces the configured one; callback
	            	// errors are logged and the configured password is kept.
	            	if(callbackManager.getUseDbsCallback()){
	        			String password2 = dbsCallback.getDBPassword(dbIndex, driver, url, user);
	        			if(password2!=null)
	        				password = password2;
	            	}
                }catch(Exception e){
                	logger.error("Exception occurred when processing DBSCallback getDBPassword()",e);
	            }
		    	
		    	try {
		            // Loading the driver class registers it with DriverManager; every failure here
		            // becomes a DBException.
		            Class.forName(driver);
		            conn = DriverManager.getConnection(url, user, password);
			    } catch (ClassNotFoundException e) {
			    	throw new DBException(e.getMessage(), e);
				} catch (SQLException e) {
			    	throw new DBException(e.getMessage(), e);
				} catch (Exception e) {
			    	throw new DBException(e.getMessage(), e);
				}

			    if (conn == null || conn.isClosed()) {
			    	throw new DBException("DB Connection is not available!!!");
			    } else {
			    	logger.info("getConnection() New database connection is created, OK");
			    	// 닫힌 연결이 있던 자리는 새 연결로 교체한다. 아직 없는 앞 자리는 null 로 채워 두어,
			    	// 연결은 언제나 dbIndex 자리에 놓인다.
			    	while (dbIndex >= connList.size())
			    		connList.add(null);
			    	connList.set(dbIndex, conn);
			    }		    
		    }
        }
        return conn;
    }	
    
    public static synchronized void close(int dbIndex) {
    	try {
    		// An out-of-range index throws and is only logged.
    		Connection conn = connList.get(dbIndex);
	        if (conn != null && !conn.isClosed()) {
	            synchronized (Connection.class) {
	            	conn.close();
	            }
	        }
    	} catch (Exception ex) {
    		logger.error("Exception occurred when closing database connection",ex);
    	}
    }
}
