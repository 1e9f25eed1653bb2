/*
 * The launcher calls onStart before it starts pipelines, and onShutdown from a shutdown hook.
 */
package com.avast.netty.server;

public interface ApplicationLifeCycleListener {
	void onStart();
	void onShutdown();		
}
