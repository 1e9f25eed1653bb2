/*
 * Read-only management view of request statistics: duration histograms and cumulative
 * distributions keyed by basket bound, request rate, error tallies by key, and connection open and
 * close counts.
 */
package com.avast.cloud;

import java.util.Map;

public interface RequestDiagnosticsMBean {
    Map<Integer, Long> getAbsoluteDurationBaskets();
    Map<Integer, Float> getRelativeDurationBaskets();
    Map<Integer, Long> getAbsoluteDurationPercentiles();
    Map<Integer, Float> getRelativeDurationPercentiles();
    long getRequestCount();
    Map<String, Long> getErrorCounters();
    long getConnectionReset();
    long getTotalErrors();
    long getOpenedConnections();
    long getClosedConnections();
    long getRequestsPerSecond();
}
