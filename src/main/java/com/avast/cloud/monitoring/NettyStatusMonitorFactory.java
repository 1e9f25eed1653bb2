package com.avast.cloud.monitoring;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Keeps one process-wide monitor registered as the AppStatus MBean. Each provider adds its own
 * configured objects to it.
 */
public class NettyStatusMonitorFactory implements Provider<NettyStatusMonitor>{

	private static final Object instanceLock = new Object();
	private static NettyStatusMonitor instance;

	@ConfigProperty
	private List<Monitorable> monitoriedObjs;


	private static void registerMBean() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		ObjectName appStatusMBeanName = new ObjectName("com.avast.netty.server:type=AppStatus");
		mbs.registerMBean(instance, appStatusMBeanName);

	}

	@Override
	public NettyStatusMonitor getInstance() throws Exception {

		synchronized(instanceLock){
			// Create, start and register happen once. registerMBean reads the static field, so it
			// must come after the assignment; the monitor is started first, so it runs even when
			// the registration fails.
			if(instance == null){
				instance = new NettyStatusMonitor();
				instance.start();
				registerMBean();
			}
		}

		// This runs on every call, outside the lock. Repeated calls add the same objects again,
		// and the set ignores the duplicates.
		if (monitoriedObjs != null) {
			for (Monitorable obj : monitoriedObjs) {
				instance.addMonitoriedObject(obj);
			}
		}

		return instance;
	}
}
