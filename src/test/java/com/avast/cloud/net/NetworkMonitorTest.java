package com.avast.cloud.net;

import static org.junit.Assert.assertEquals;

import com.avast.cloud.TestServers;
import com.avast.syringe.config.internal.Injection;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The monitor as a configured lifecycle listener: the numbers its commands print reach the gauges,
 * and the growth between samples the meters.
 */
public class NetworkMonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandNumbersReachGaugesAndMeters() throws Exception {
        File counter = tmp.newFile("counter");
        Files.write(counter.toPath(), "3\n".getBytes());
        MetricRegistry registry = new MetricRegistry();
        NetworkMonitor monitor = new NetworkMonitor();
        new Injection(NetworkMonitor.class, null, null).inject(monitor, ImmutableMap.of(
                "delay", Collections.singletonList("50"),
                "synToListenIgnoredCommand", Collections.singletonList("cat " + counter.getAbsolutePath()),
                "synCookiesReceivedCommand", Collections.singletonList("echo 5"),
                "metricRegistry", Arrays.asList(registry)));
        monitor.onStart();
        try {
            Gauge<?> ignored = registry.getGauges().get("com.avast.cloudutils.net.TcpMonitor.synToListenIgnored.traffic");
            Gauge<?> cookies = registry.getGauges().get("com.avast.cloudutils.net.TcpMonitor.synCookiesReceived.traffic");
            Meter ignoredGrowth = registry.getMeters().get("com.avast.cloudutils.net.TcpMonitor.synToListenIgnoredDerivation.traffic");
            TestServers.await(() -> Long.valueOf(3).equals(ignored.getValue()) && Long.valueOf(5).equals(cookies.getValue()));
            assertEquals(3L, ignored.getValue());
            assertEquals(5L, cookies.getValue());

            Files.write(counter.toPath(), "10\n".getBytes());
            TestServers.await(() -> ignoredGrowth.getCount() > 0 && Long.valueOf(10).equals(ignored.getValue()));
            assertEquals(10L, ignored.getValue());
            assertEquals(7, ignoredGrowth.getCount());
            assertEquals(0, registry.getMeters().get("com.avast.cloudutils.net.TcpMonitor.synCookiesReceivedDerivation.traffic").getCount());
        } finally {
            monitor.onShutdown();
        }
    }
}
