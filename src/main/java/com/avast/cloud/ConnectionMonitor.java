/*
 * Callback for connection open and close events, each receiving the affected Connection.
 */
package com.avast.cloud;

public interface ConnectionMonitor
{
    void onConnectionOpen(Connection connection);
    
    void onConnectionClosed(Connection connection);
}
