/*
 * Encrypts the user and password of every configured database in conf/db.cf in place, unless
 * db.encrypted is already "1". The constructor reads ita.cf and db.cf and recovers the plaintext
 * auth.id, decrypting it with the same key AuthCipher builds when auth.encrypted is 1. It caches
 * each db<i>.user and db<i>.password and derives the database key from that auth id. enc then
 * rebuilds the file line by line from the cache and key, and sets db.encrypted = 1. Because the
 * key depends on auth.id, changing auth.id after encryption changes the key.
 */
package ib.ita.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.LoggerFactory;

/**
 * DB 암호화를 위한 Class.
 * 
 * <pre> 
 * db.cf의 db.encrypted값 확인 후
 * 1이 아니라면 암호화를 수행한다.   
 * <br>
 * 암호화 수행 시 원본 파일을 직접 수정하는 방식을 사용하기 
 * 때문에 암호화 수행 전 원본파일 백업을 권장한다.
 * <br>
 * 암호화 수행 후 db.encrypted = 1 로 기록된다.
 * </pre>
 *
 * @see
 * 	  - ch.qos.logback.*
 * 	  - ib.frame.util.*
 * 	  - ib.frame.conf.*
 * 	  - ib.frame.crypto.*
 * 	  - ib.frame.exception.*  
 */
public class DBCipher {

	/** ITA 설정파일 */
	private IBConfiguration itaConf = null;
	
	/** DB 설정파일 */
	private IBConfiguration dbConf = null;
	
	/** DB 갯수 */
	private int count = 1;
	
	/** ITA 인증 ID */
	private String authId = null;
	
	/** 대칭키 */
	private String sk = null;
	
	/** DB 암호화 설정 정보  */
	private boolean dbEncrypted = false;
	
	/** 대칭키 암호화 */
	private IBSymmAESCipher aesCipher = null;
	
	/** DB 정보 */
	private HashMap<String, String> mapDbInfo = new HashMap<String, String>();
	
	/** ITA 인증정보 암호화 여부 */
	private boolean authCipher = false;
	
	public DBCipher() throws ConfigurationException {
		
		this.aesCipher = new IBSymmAESCipher();
		
		//ita 설정정보 읽기
		itaConf = IBConfiguration.getInstance("ita.cf");
		
		//db 설정 정보 읽기
		dbConf = IBConfiguration.getInstance("db.cf");
		
		authId = itaConf.get("auth.id");
		// db.encrypted is read with no default, unlike auth.encrypted on the next line, which
		// falls back to "0".
		dbEncrypted = dbConf.get("db.encrypted").equals("1");
		authCipher = itaConf.get("auth.encrypted", "0").equals("1");
		
		//ITA 복호화 여부 확인
		if (authCipher){
			// ita.cf의 암호화/복호화를 위한 별도 대칭키 사용
			String sk = "CHANGEME";
			// This must match AuthCipher's key derivation exactly, or the decrypted auth id comes
			// out wrong.
			sk = StringUtil.fillChar(sk, 32, 0, '0');
			// This local cipher and the local sk shadow the fields, so the fields keep their own
			// values; this.sk is set later from the recovered id.
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
						
			byte[] unbase64AuthId = null;
			byte[] byteAuthId = null;
						
			try {
				aesCipher.init(false, sk.getBytes());
				// auth.id holds Base64 of the ciphertext, so it is decoded before decryption.
				unbase64AuthId = Base64.decode(authId);
				byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
			} catch (SysException e) {
				// After a SysException the message is printed and byteAuthId is left as it was
				// before the failing call.
				System.out.println("Exception occurred when encryping ita.cf, " + e.getMessage());
			}
			
			// trim removes leading and trailing characters up to U+0020 from the decrypted text.
			authId = new String(byteAuthId).trim();
		}

		
		// db.count drives both this cache and the prefixes enc checks; for example, 2 covers only
		// db0 and db1.
		count = dbConf.getInt("db.count");
		
		for(int i=0; i<count; i++)
		{
			// The plaintexts are captured here, and enc encrypts these cached values rather than
			// the text it finds on each line.
			mapDbInfo.put("db" + i + ".user", dbConf.get("db"+i+".user"));
			mapDbInfo.put("db" + i + ".password", dbConf.get("db"+i+".password"));
		}

		// The database key is the recovered auth id, '_' and a fixed string. For example, auth id
		// "admin" gives "admin_" plus that string, which fillChar then brings to length 32.
		this.sk = authId + "_" +  "CHANGEME";
		this.sk = StringUtil.fillChar(sk, 32, 0, '0');
	}
	
	
	public void enc() {
		
        StringBuilder contents = null; 
        String line = null;
        String newLine = null;
        String dbUser = null;
        String dbPwd = null;
        BufferedReader input = null;
        BufferedWriter output = null;
       
        try
        {
        	contents = new StringBuilder();
        	input = new BufferedReader(new FileReader("conf/db.cf"));

        	while ((line = input.readLine()) != null)
        	{
        		line = line.trim();
        		// Reset for each line so that the null check after the loop can tell whether any
        		// database key matched.
        		newLine = null;
        		
        		// Each line is tested against every index; the dot after the index keeps
        		// "db1.user" from matching "db10.user".
        		for(int i=0; i<count; i++){
        			
        			dbUser = "db" + i + ".user";
            		dbPwd = "db" + i + ".password";
            		
        			if(line.startsWith(dbUser))
            		{
            			// The cipher is initialised again for each value, so every field is
            			// encrypted as its own message.
            			aesCipher.init(true, sk.getBytes());
            			
            			//dbUser 암호화 수행 및 전환
            			byte[] encBuf = aesCipher.doFinal(mapDbInfo.get(dbUser).getBytes(), 0);
            			newLine = line.substring(0, line.indexOf("=") + 1) + " " + new String(Base64.encode(encBuf));
            			// This prints the whole rewritten line, key included.
            			System.out.println(dbUser + " has encrypted to " + newLine);
            		}
            		else if(line.startsWith(dbPwd))
            		{
            			aesCipher.init(true, sk.getBytes());
            			
            			//dbPwd 암호화 수행 및 전환
            			byte[] encBuf = aesCipher.doFinal(mapDbInfo.get(dbPwd).getBytes(), 0);
            			newLine = line.substring(0, line.indexOf("=") + 1) + " " + new String(Base64.encode(encBuf));
            			System.out.println(dbPwd + " has encrypted to " + newLine);
            		}
        		}

            	
        		// Lines that match no database key are copied through as trimmed.
        		if(newLine == null) newLine = line;

        		// Checked after the loop, so the flag line is always written as 1.
        		if (line.startsWith("db.encrypted"))
        		{
        			newLine = "db.encrypted = 1";
        		}
        		contents.append(newLine);
        		contents.append(System.getProperty("line.separator"));
        	}
        	
        	// The file is opened for writing only after the whole input has been read, because
        	// FileWriter truncates it.
        	output = new BufferedWriter(new FileWriter("conf/db.cf"));
        	output.write(contents.toString());
        	
        	System.out.println("Database information has been successfully encrypted");
        }
        catch (IOException e)
        {
        	System.err.println("IOException occurred when encryping db.cf, " + e.getMessage());
        }
        catch (Exception e)
        {
        	System.err.println("Exception occurred when encryping db.cf, " + e.getMessage());
        }
        finally
        {
        	// Each close has its own try, so output is still closed and flushed if closing input
        	// fails.
        	try { input.close(); } catch (Exception e) {}
        	try { output.close(); } catch (Exception e) {}
        }
	}
	
	
	

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		
		// 로그기록 파일 설정
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
		    configurator.setContext(context);
		    context.reset();
		    configurator.doConfigure("conf/logback.xml");
		} catch (JoranException je) {
		    
			je.printStackTrace();
		}
		
        DBCipher cfCrypto = null;
        try 
        {
				cfCrypto = new DBCipher();
				if (!cfCrypto.dbEncrypted){
					cfCrypto.enc();
				} else {
					System.out.println("Already Encrypted.");
				}	
        } 
        catch (ConfigurationException e) 
        {
			e.printStackTrace();
		} 
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
	}

}
