/*
 * Abstract source of an application's release data, one abstract getter per property; a subclass
 * supplies every value, and this base holds no state and checks nothing.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * The release data of an application, one getter a property
 */
public abstract class ReleaseInfo {

	public abstract Date getBuildDate();

	public abstract String getProject();

	public abstract String getBuildTimeStamp();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getVersion();

	public abstract String getBuildRevision();

	public abstract String getCompany();

	public abstract String getBuildHost();

	public abstract String getBuildNumber();

	public abstract String getHome();
}
