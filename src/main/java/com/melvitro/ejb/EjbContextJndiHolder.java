package com.melvitro.ejb;

import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Category;

/**
 * Looks up the ejb homes by jndi name at a host:port and keeps them; the
 * context factory comes from jndi.properties or the system properties.
 */
public class EjbContextJndiHolder {

	private static Category sysLog = Category.getInstance("spirit.ejb.EjbContextJndiHolder");

	private static HashMap references = new HashMap();

	/**
	 * Synchronized, so concurrent first requests for the same key perform one lookup.
	 */
	public static synchronized Object getReference(Class homeClass, String jndiName, String hostPort) throws NamingException {
		// A null hostPort keeps the default provider url and still gives a key of its own.
		String key = jndiName + "@" + hostPort;
		Object ref = references.get(key);
		if(ref == null) {
			Properties props = new Properties();
			if(hostPort != null) props.put(Context.PROVIDER_URL, hostPort);
			sysLog.debug("lookup " + key);
			Context ctx = new InitialContext(props);
			try {
				// A bound object that is not a homeClass makes cast throw before anything is
				// stored.
				ref = homeClass.cast(ctx.lookup(jndiName));
			} finally {
				ctx.close();
			}
			// Only successful lookups are kept; the home is reused until reInit drops it.
			references.put(key, ref);
		}
		return ref;
	}

	/** drops the home kept for jndiName at hostPort, the next lookup starts afresh */
	public static synchronized void reInit(String jndiName, String hostPort) {
		references.remove(jndiName + "@" + hostPort);
	}
}
