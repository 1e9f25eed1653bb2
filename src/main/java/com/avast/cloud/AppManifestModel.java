/*
 * Plain data holder for facts about a running application: name, description, build version, build
 * number, build time and builder, plus start time and uptime. The fields are public and also have
 * getters and setters, so both kinds of access touch the same values. Nothing is derived here;
 * uptime is stored as given and is not worked out from the start time.
 */
package com.avast.cloud;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class AppManifestModel {
	public String name;
	public String description;
	public String buildVersion;
	public DateTime buildTime;
	public String builtBy;

	/**
	 * Unlike the build facts above, these describe the current run and are set separately.
	 */
	public DateTime startTime;
	public Period uptime;
	public String buildNumber;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

	public DateTime getBuildTime() {
		return buildTime;
	}

	public void setBuildTime(DateTime buildTime) {
		this.buildTime = buildTime;
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(DateTime startTime) {
		this.startTime = startTime;
	}

	public String getBuiltBy() {
		return builtBy;
	}

	public void setBuiltBy(String builtBy) {
		this.builtBy = builtBy;
	}

	public Period getUptime() {
		return uptime;
	}

	public void setUptime(Period uptime) {
		this.uptime = uptime;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}
}
