/*
 * Ties the inherited TCP connection monitor to the application lifecycle, starting it when the
 * application starts and stopping it on shutdown.
 */
package com.avast.cloud.net;

import com.avast.cloudutils.net.TcpMonitor;
import com.avast.netty.server.ApplicationLifeCycleListener;
import com.avast.syringe.config.ConfigBean;

/**
 * Monitors open tcp-connections
 */
@ConfigBean
public class NetworkMonitor extends TcpMonitor implements ApplicationLifeCycleListener {
	@Override
	public void onStart() {
		this.start();
	}

	@Override
	public void onShutdown() {
		this.stop();
	}

}
