/*
 * Receives error events by key; the constants name the total and connection-reset counters.
 */
package com.avast.cloud;

public interface ErrorMonitor {
	String TOTAL_ERROR_KEY = "TotalErrors";
	String CONNECTION_RESET_ERROR_KEY = "ConnectionReset";

    void updateErrorCounters(String errorKey);  
}
