/*
 * Abstract contract for a build-information class: each subclass returns project, version, build
 * and contact details, all as Strings except getBuildDate.
 */
package com.spirit.releaseinfo;

import java.util.Date;

/**
 Base class of a build information class.
*/
public abstract class ReleaseInfo {
	public abstract String getProject();
	public abstract String getVersion();
	public abstract String getBuildNumber();
	public abstract String getBuildRevision();
	public abstract String getBuildTimeStamp();
	public abstract Date getBuildDate();
	public abstract String getBuildHost();
	public abstract String getCompany();
	public abstract String getCopyright();
	public abstract String getMail();
	public abstract String getHome();
}
