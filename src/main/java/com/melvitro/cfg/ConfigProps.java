package com.melvitro.cfg;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Settings of AlviLio, read once from melvitro.properties: the file that the
 * system property "melvitro.cfg" names, else the class path resource.
 * Without a settings file every getter returns its default.
 */
public class ConfigProps {

	private static Category sysLog = Category.getInstance("spirit.cfg.ConfigProps");

	private static Properties props = null;

	private static synchronized Properties props() {
		if(props == null) {
			props = new Properties();
			String file = System.getProperty("melvitro.cfg");
			try {
				InputStream in = (file != null) ? new FileInputStream(file) : ConfigProps.class.getResourceAsStream("/melvitro.properties");
				if(in != null) {
					try { props.load(in); } finally { in.close(); }
				} else {
					sysLog.warn("no melvitro.properties found, using defaults");
				}
			} catch(Exception e) {
				sysLog.error("can not read settings " + file + " : " + e.getMessage());
			}
		}
		return props;
	}

	/** value of a key, or null when it is not set */
	public static String getProperty(String key) {
		String val = props().getProperty(key);
		return (val == null) ? null : val.trim();
	}

	private static int getInt(String key, int def) {
		String val = getProperty(key);
		return (val == null || val.length() == 0) ? def : Integer.parseInt(val);
	}

	/** log level of DtoSqlFetcher (0 = none) */
	public static int getDbFetchLogLevel() {
		return getInt("DbFetchLogLevel", 0);
	}

	/** log the used memory with the fetcher's messages */
	public static boolean isDbFetchMemLog() {
		return Boolean.parseBoolean(getProperty("DbFetchMemLog"));
	}

	/** rows that DBQuery.SQLMore returns at once */
	public static int getDbFetchRows() {
		return getInt("DbFetchRows", 500);
	}
}
