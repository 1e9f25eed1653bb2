/*
 * Checks how NettyStatusMonitor combines the statuses of the objects it watches and how it
 * publishes them through the platform MBean server. The objects are stubs with a fixed status and
 * message, and run is called after each change before the status is read. The second test builds
 * the monitor through its factory with objects injected under "monitoriedObjs". It then makes
 * startPlatform fail with a pipeline whose start throws, and expects the published status to carry
 * that exception.
 */
package com.avast.cloud.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.avast.cloud.ApplicationContextImpl;
import com.avast.log.LazyMessageLogger;
import com.avast.netty.server.PipelineStarter;
import com.avast.netty.server.ServerConfig;
import com.avast.netty.server.ServiceLauncher;
import com.avast.syringe.config.internal.Injection;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * The worst status among the monitored objects wins; the platform's own status turns to error
 * when a pipeline fails to start.
 */
public class StatusMonitorTest {

    /**
     * A stub that always reports the given status and message.
     */
    private static Monitorable object(final Monitorable.Status status, final String message) {
        return new Monitorable() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public String getStatusMessage() {
                return message;
            }
        };
    }

    @Test
    public void worstStatusWins() throws Exception {
        NettyStatusMonitor monitor = new NettyStatusMonitor();
        monitor.addMonitoriedObject(object(Monitorable.Status.RUNNING, "fine"));
        monitor.run();
        // Codes seen in these tests: RUNNING is 0, WARMING_UP is 1, ERROR is 2.
        assertEquals(0, monitor.getStatusCode());
        // With every object running, the message is a summary with the object count, not an
        // object's own message.
        assertTrue(monitor.getStatusMessage(), monitor.getStatusMessage().startsWith("Running, monitoring 1 objects."));

        monitor.addMonitoriedObject(object(Monitorable.Status.ERROR, "broken"));
        monitor.addMonitoriedObject(object(Monitorable.Status.WARMING_UP, "cold"));
        monitor.run();
        // ERROR outranks WARMING_UP although it was added first, and the message comes from the
        // worst object.
        assertEquals(2, monitor.getStatusCode());
        assertEquals("broken", monitor.getStatusMessage());
    }

    @Test
    public void configuredObjectsAndFailedPipelineReachTheMBean() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // The test expects the monitor built below to publish under this name.
        ObjectName name = new ObjectName("com.avast.netty.server:type=AppStatus");
        NettyStatusMonitorFactory factory = new NettyStatusMonitorFactory();
        new Injection(NettyStatusMonitorFactory.class, null, null).inject(factory, ImmutableMap.of("monitoriedObjs",
                Arrays.asList(object(Monitorable.Status.RUNNING, "fine"), object(Monitorable.Status.WARMING_UP, "cold"))));
        NettyStatusMonitor monitor = factory.getInstance();
        monitor.run();
        // RUNNING plus WARMING_UP gives 1, and the message is the warming-up object's "cold".
        assertEquals(1, mbs.getAttribute(name, "StatusCode"));
        assertEquals("cold", mbs.getAttribute(name, "StatusMessage"));

        ServerConfig config = new ServerConfig();
        config.getPipelines().add(new PipelineStarter() {
            @Override
            public void setInitEnv(boolean initEnv) {
            }

            @Override
            public void start() throws Exception {
                // Makes startPlatform fail, which the test expects to surface as this same
                // exception type.
                throw new IllegalStateException("port taken");
            }

            @Override
            public void stop() {
            }
        });
        ApplicationContextImpl context = new ApplicationContextImpl();
        context.setMessageLogger(new LazyMessageLogger());
        try {
            ServiceLauncher.startPlatform(config, context, new EventBus(), false);
            fail();
        } catch (IllegalStateException expected) {
        }
        // After the failed start, the platform's own status is an error. Its message is the
        // exception's class name, a colon, then its message.
        monitor.run();
        assertEquals(2, mbs.getAttribute(name, "StatusCode"));
        assertEquals("java.lang.IllegalStateException:port taken", mbs.getAttribute(name, "StatusMessage"));
    }
}
