/*
 * Reads auth.id, auth.password and auth.encrypted from the ita.cf configuration, then rewrites
 * conf/ita.cf in place. In the rewritten file both credentials are AES-encrypted and
 * Base64-encoded, and auth.encrypted is set to 1. main configures logback, builds the object, and
 * calls enc only when the flag is not already "1", so a second run leaves the file as it is. The
 * constructor must run before enc, because enc uses the plaintext values and the key that the
 * constructor stores.
 */
package ib.ita.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.LoggerFactory;

/**
 * 인증 암호화 설정 Class.
 * 
 * <pre>
 * ita.cf의 auth.id, auth.password 정보를 읽어서 
 * 암호화된 값을 설정파일에 기록하는 역할을 한다.
 * </pre>  
 * 
 * @see
 *	 - ib.frame.util.StringUtil
 *   - ib.frame.conf.*
 *   - ib.frame.crypto.*
 */
public class AuthCipher {

	/** ITA 설정파일 */
	private IBConfiguration itaConf = null;
	
	/** 인증 ID */
	private String authId = null;
	
	/** 인증 PASSWORD */
	private String authPwd = null;
	
	/** 암호화 설정 */
	private boolean authEncrypted = false;
	
	/** 대칭키 */
	private String sk = null;

	/** 대칭키 암호화 */
	private IBSymmAESCipher aesCipher = null;

	public AuthCipher() throws ConfigurationException {	
		aesCipher = new IBSymmAESCipher();
	
		itaConf = IBConfiguration.getInstance("ita.cf");
	
		authId = itaConf.get("auth.id");
		authPwd = itaConf.get("auth.password");
		// Only the exact string "1" counts as already encrypted; any other value, such as "0",
		// makes main run enc.
		authEncrypted = itaConf.get("auth.encrypted").equals("1");
		
		// ita.cf의 암호화/복호화를 위한 별도 대칭키 사용
		sk = "CHANGEME";
		// fillChar gets length 32 and fill character '0', and the bytes of the result become the
		// AES key in enc. DBCipher's constructor derives its decryption key the same way, so the
		// two derivations must stay identical.
		sk = StringUtil.fillChar(sk, 32, 0, '0');
	}
	
	public void enc() {
		
        StringBuilder contents = null; 
        String line = null;
        String newLine = null;
        BufferedReader input = null;
        BufferedWriter output = null;
       
        try
        {
        	contents = new StringBuilder();
        	input = new BufferedReader(new FileReader("conf/ita.cf"));

        	while ((line = input.readLine()) != null)
        	{
        		// Every line written back, matched or not, loses its leading and trailing
        		// whitespace.
        		line = line.trim();
        		// Matching is by prefix on the trimmed line, so a line that starts with '#' never
        		// matches and is copied through unchanged.
        		if (line.startsWith("auth.id"))
        		{
        			// The cipher is initialised again before each value, so auth.id and
        			// auth.password are each encrypted as a separate message.
        			aesCipher.init(true, sk.getBytes());
        			
        			//authId 암호화 수행 및 전환
        			byte[] encBuf = aesCipher.doFinal(authId.getBytes(), 0);
        			// Keeps the key and '=' and replaces only the value. For example,
        			// "auth.id=admin" becomes "auth.id= " followed by the Base64 ciphertext; a
        			// line without '=' keeps none of its own text.
        			newLine = line.substring(0, line.indexOf("=") + 1) + " " + new String(Base64.encode(encBuf));
        			System.out.println("Authentication id has encrypted to " + new String(Base64.encode(encBuf)));
        		}
        		else if (line.startsWith("auth.password"))
        		{
        			aesCipher.init(true, sk.getBytes());
        			
        			//authPwd 암호화 수행 및 전환
        			byte[] encBuf = aesCipher.doFinal(authPwd.getBytes(), 0);
        			newLine = line.substring(0, line.indexOf("=") + 1) + " " + new String(Base64.encode(encBuf));
        			System.out.println("Authentication password has encrypted to " + new String(Base64.encode(encBuf)));
        		}
        		else
        		{
        			newLine = line;
        		}
        		
        		// This is a separate check after the chain, so the flag line is rewritten to 1
        		// whatever value it held.
        		if (line.startsWith("auth.encrypted"))
        		{
        			newLine = "auth.encrypted = 1";
        		}
        		contents.append(newLine);
        		contents.append(System.getProperty("line.separator"));
        	}
        	
        	// The file is opened for writing only after the whole input has been read, because
        	// FileWriter truncates it; an error while reading leaves the file untouched.
        	output = new BufferedWriter(new FileWriter("conf/ita.cf"));
        	// The text sits in the BufferedWriter's buffer and reaches the file when output is
        	// closed in the finally block.
        	output.write(contents.toString());
        	
        	System.out.println("Authentication information has been successfully encrypted");
        }
        catch (IOException e)
        {
        	System.err.println("IOException occurred when encryping ita.cf, " + e.getMessage());
        }
        catch (Exception e)
        {
        	System.err.println("Exception occurred when encryping ita.cf, " + e.getMessage());
        }
        finally
        {
        	// Each close has its own try, so a failure closing input still lets output be closed
        	// and its buffer flushed.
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
		    // reset drops the current logging configuration before conf/logback.xml is loaded. If
		    // loading fails, the trace is printed and the tool continues with the reset context.
		    context.reset();
		    configurator.doConfigure("conf/logback.xml");
		} catch (JoranException je) {
		    
			je.printStackTrace();
		}
		
        AuthCipher cfCrypto = null;
        try 
        {
				cfCrypto = new AuthCipher();
				
				if (!cfCrypto.authEncrypted)
				{
					cfCrypto.enc();
				}
				else
				{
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
