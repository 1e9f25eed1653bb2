/*
 * Tracks two kernel TCP counters that shell commands read: SYNs to LISTEN sockets that were
 * ignored or dropped, and SYN cookies received. init registers one gauge per counter and a meter
 * for its growth, then passes both commands to the inherited ShellMonitor under fixed keys. Each
 * monitor call with one of those keys stores the latest value for the gauge and marks the meter
 * with the rise since the previous value. init must run before start so the metrics exist when
 * values arrive.
 */
package com.avast.cloudutils.net;

import com.avast.syringe.config.ConfigProperty;
import com.avast.utils.jmx.ClickMonPackageNameFactory;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpMonitor extends ShellMonitor { 
    
    private static Logger LOGGER = LoggerFactory.getLogger(TcpMonitor.class);
    
    /**
     * Last value read. It is volatile because metric reporters read it through the gauge while
     * monitor writes it. Zero means no reading yet, so the first reading sets a baseline without
     * marking the meter.
     */
    private volatile long synToListenIgnored = 0;
    
    private Gauge<Long> synToListenIgnoredGauge;
    
    private Meter synToListenIgnoredDerivation;
    
    /**
     * Must print a single number; the awk step keeps only the first column of the matching netstat
     * line. Older netstat prints the counter as "ignored", net-tools 2.10 as "dropped".
     */
    @ConfigProperty(optional = true)
    private String synToListenIgnoredCommand = "netstat -s -t | grep -E \"SYNs to LISTEN sockets (ignored|dropped)\" | awk '{ print $1 }'";    
    
    private volatile long synCookiesReceived = 0;
    
    private Gauge<Long> synCookiesReceivedGauge;
    
    private Meter synCookiesReceivedDerivation;

    @ConfigProperty(optional = true)
    private String synCookiesReceivedCommand = "netstat -s -t | grep -e \"SYN cookies received\" | grep -v invalid | awk '{ print $1 }'";
    
    /**
     * Defaults to a new registry of its own. register throws if a gauge of the same name is
     * already in the registry, so init may run only once per registry; meter returns an existing
     * meter instead of failing.
     */
    @ConfigProperty
    private MetricRegistry metricRegistry = new MetricRegistry();
    

    @PostConstruct
    public void init() {
        synToListenIgnoredGauge = metricRegistry.register(ClickMonPackageNameFactory.name(TcpMonitor.class, "synToListenIgnored", "traffic"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return synToListenIgnored;
            }
        });

        synCookiesReceivedGauge = metricRegistry.register(ClickMonPackageNameFactory.name(TcpMonitor.class, "synCookiesReceived", "traffic"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return synCookiesReceived;
            }
        });
        
        synCookiesReceivedDerivation = metricRegistry.meter(ClickMonPackageNameFactory.name(TcpMonitor.class, "synCookiesReceivedDerivation", "traffic")); 

        synToListenIgnoredDerivation = metricRegistry.meter(ClickMonPackageNameFactory.name(TcpMonitor.class, "synToListenIgnoredDerivation", "traffic")); 
    
        addCommand("synToListenIgnoredCommand", synToListenIgnoredCommand);
        addCommand("synCookiesReceivedCommand", synCookiesReceivedCommand);
    }    
    
    @Override
    protected void monitor(String key, long value){
        if ("synToListenIgnoredCommand".equals(key)) {
            // Example: with 100 stored, a new reading of 130 marks the meter with 30 and stores
            // 130. With 0 stored, as on the first reading, only the value is stored.
            if (synToListenIgnored > 0) {
                long delta = value - synToListenIgnored;
                synToListenIgnoredDerivation.mark(delta);
                LOGGER.debug("synToListenIgnoredCommand value: {} delta:{}", value, delta);
            }

            synToListenIgnored = value;
        }
        
        if ("synCookiesReceivedCommand".equals(key)) {
            if (synCookiesReceived > 0) {
                long delta = value - synCookiesReceived;
                synCookiesReceivedDerivation.mark(delta);
                LOGGER.debug("synCookiesReceivedCommand value: {} delta:{}", value, delta);
            }
            
            synCookiesReceived = value;
        }
    }
    
    public static void main(String[] args) {
        TcpMonitor tcpMonitor = new TcpMonitor();
        tcpMonitor.init();
        tcpMonitor.start();
    }
}
