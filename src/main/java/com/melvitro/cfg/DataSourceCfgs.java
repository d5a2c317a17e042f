/*
 * Reads the datasource settings of each dto group from ConfigProps once and caches them. The
 * singleton maps a group number to a DataSourceCfg. The first request for a group reads
 * DtoGroup.<group>.Datasource, and the nested class then reads that datasource's keys. Later calls
 * return the cached object, so setEjbConnectValue on it changes what every later caller of that
 * group sees.
 */
package com.melvitro.cfg;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Datasources of the dto groups, read from the settings:
 * DtoGroup.&lt;group&gt;.Datasource names the datasource of a group,
 * Datasource.&lt;name&gt;.Driver / Url / User / Password / EjbConnectValue / EjbHostPort describe it.
 */
public class DataSourceCfgs {

	private static DataSourceCfgs instance = null;

	/**
	 * Keys are Integer group numbers and values are DataSourceCfg objects; access goes through the
	 * synchronized getter.
	 */
	private HashMap cfgs = new HashMap();

	public static synchronized DataSourceCfgs instance() {
		if(instance == null) instance = new DataSourceCfgs();
		return instance;
	}

	/** the DsCfg of the dto group, the same object on each call */
	public synchronized DataSourceCfg getDsCfgForDtoGroup(int dtoGroup) throws Exception {
		DataSourceCfg cfg = (DataSourceCfg) cfgs.get(Integer.valueOf(dtoGroup));
		if(cfg == null) {
			String ds = ConfigProps.getProperty("DtoGroup." + dtoGroup + ".Datasource");
			// Nothing is cached on failure, so a missing setting makes every call for that group
			// throw again.
			if(ds == null) throw new Exception("no datasource set for DtoGroup " + dtoGroup + " (DtoGroup." + dtoGroup + ".Datasource)");
			// Two groups that name the same datasource each get their own DataSourceCfg with equal
			// values.
			cfg = new DataSourceCfg(ds);
			cfgs.put(Integer.valueOf(dtoGroup), cfg);
		}
		return cfg;
	}

	public static class DataSourceCfg implements Serializable {

		private String datasource;
		private String driver;
		private String url;
		private String user;
		private String password;
		/** 0 = EjbRemote, 1 = EjbLocal, 2 = DirectDto */
		private int ejbConnectValue;
		private String ejbHostPort;

		DataSourceCfg(String datasource) {
			this.datasource = datasource;
			String key = "Datasource." + datasource + ".";
			driver = ConfigProps.getProperty(key + "Driver");
			url = ConfigProps.getProperty(key + "Url");
			user = ConfigProps.getProperty(key + "User");
			password = ConfigProps.getProperty(key + "Password");
			String val = ConfigProps.getProperty(key + "EjbConnectValue");
			// An absent EjbConnectValue means 2 (DirectDto). A value such as "1" gives EjbLocal,
			// and non-numeric text throws NumberFormatException out of the constructor.
			ejbConnectValue = (val == null) ? 2 : Integer.parseInt(val);
			ejbHostPort = ConfigProps.getProperty(key + "EjbHostPort");
		}

		public String getDatasource() { return datasource; }
		public String getDriver() { return driver; }
		public String getUrl() { return url; }
		public String getUser() { return user; }
		public String getPassword() { return password; }
		public int getEjbConnectValue() { return ejbConnectValue; }
		public void setEjbConnectValue(int ejbConnectValue) { this.ejbConnectValue = ejbConnectValue; }
		public String getEjbHostPort() { return ejbHostPort; }

		public String toString() {
			// The password and the user are left out of the text.
			return "DataSourceCfg[" + datasource + ", " + url + ", ejbConnectValue " + ejbConnectValue + ", " + ejbHostPort + "]";
		}
	}
}
