/*
 * Holds the application's status and status message for the monitoring framework, starting from
 * the values given at construction. register adds this object to the monitor obtained from
 * NettyStatusMonitorFactory. changeStatus replaces both fields, which are volatile so monitoring
 * threads see the latest writes.
 */
package com.avast.netty.server;

import com.avast.cloud.monitoring.Monitorable;
import com.avast.cloud.monitoring.NettyStatusMonitor;
import com.avast.cloud.monitoring.NettyStatusMonitorFactory;
import com.avast.jmx.JMXProperty;

public class AppStatus implements Monitorable {

    @JMXProperty
    private volatile Status status;

    @JMXProperty
    private volatile String statusMessage;

    public AppStatus(Status initStatusCode, String initStatusMessage) {
        status = initStatusCode;
        statusMessage = initStatusMessage;
    }

    public void register() throws Exception {
        NettyStatusMonitorFactory f = new NettyStatusMonitorFactory();
        
        NettyStatusMonitor monitor = f.getInstance();
        
        monitor.addMonitoriedObject(this);
    }
    
    public void changeStatus(Status status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }
}
