/*
 * Loads a key = value properties file from ConfigConst.CF_PATH plus a name and serves typed
 * lookups from it. getInstance caches one instance per name in a map locked on itself, so the file
 * is read only on the first request for that name. A failed load leaves no entry, so it is tried
 * again on the next call. Lookups without a default throw ConfigurationException on a missing key.
 */
package ib.frame.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ib.frame.constant.ConfigConst;

/**
 * conf/ 아래 설정파일(key = value)을 읽는다.
 * 
 * <pre>
 * 파일 이름마다 한번 읽어 하나의 인스턴스를 공유한다.
 * 값은 '=' 뒤의 앞쪽 공백만 빠지고 그대로 돌려준다(trim 하지 않음).
 * 기본값이 없는 get 계열은 키가 없으면 ConfigurationException을 던진다.
 * </pre>
 */
public class IBConfiguration
{
	/** 파일 이름별 인스턴스 */
	private static final Map<String, IBConfiguration> instances = new HashMap<String, IBConfiguration>();

	/** 설정값 */
	private final Properties props = new Properties();

	private IBConfiguration(String name) throws ConfigurationException
	{
		// The stream is closed even when loading fails. Any IOException, a missing file included,
		// becomes a ConfigurationException with the same message.
		try (InputStream in = new FileInputStream(ConfigConst.CF_PATH + name))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * conf/<name> 설정 인스턴스
	 */
	public static IBConfiguration getInstance(String name) throws ConfigurationException
	{
		synchronized (instances)
		{
			IBConfiguration conf = instances.get(name);
			if(conf == null)
			{
				conf = new IBConfiguration(name);
				// The put runs only after the constructor succeeds, so every later caller of this
				// name gets this same object.
				instances.put(name, conf);
			}
			return conf;
		}
	}

	public Properties getProperties()
	{
		// This is the live Properties, so changes made through it reach every holder of this
		// instance.
		return props;
	}

	public String get(String key) throws ConfigurationException
	{
		String value = props.getProperty(key);
		if(value == null)
		{
			throw new ConfigurationException(key + " is not configured");
		}
		return value;
	}

	public String get(String key, String def)
	{
		// Never throws. A missing key gives def, which may itself be null.
		return props.getProperty(key, def);
	}

	public String getString(String key, String def) throws ConfigurationException
	{
		return get(key, def);
	}

	public int getInt(String key) throws ConfigurationException
	{
		return toInt(key, get(key));
	}

	public int getInt(String key, int def) throws ConfigurationException
	{
		String value = props.getProperty(key);
		// A key that is present but empty is still parsed, so "port =" throws instead of giving
		// def.
		return (value == null) ? def : toInt(key, value);
	}

	public float getFloat(String key, float def) throws ConfigurationException
	{
		String value = props.getProperty(key);
		try
		{
			// Trimmed before parsing, so "1.5 " gives 1.5f.
			return (value == null) ? def : Float.parseFloat(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ConfigurationException(key + " is not a number: " + value, e);
		}
	}

	private int toInt(String key, String value) throws ConfigurationException
	{
		try
		{
			// Values keep trailing spaces, so the trim is needed: "8080 " parses to 8080, while
			// "80x" throws, naming the key.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ConfigurationException(key + " is not a number: " + value, e);
		}
	}
}
