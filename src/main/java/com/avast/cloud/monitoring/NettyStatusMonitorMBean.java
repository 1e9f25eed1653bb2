/*
 * Management interface exposing the monitor's latest status code and message.
 */
package com.avast.cloud.monitoring;

public interface NettyStatusMonitorMBean {

	public int getStatusCode();
	public String getStatusMessage();

}
