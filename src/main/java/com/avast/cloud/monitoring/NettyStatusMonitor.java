/*
 * Polls a set of Monitorable objects every few seconds and publishes, through the MBean getters,
 * the worst status code found and its message. start schedules run on a daemon timer. run copies
 * the set under its lock, so objects may be added from other threads during a poll. Results go to
 * volatile fields that the getters read.
 */
package com.avast.cloud.monitoring;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MBeanRegistrationException;
import javax.management.OperationsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyStatusMonitor extends TimerTask implements NettyStatusMonitorMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(NettyStatusMonitor.class);
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("d.M. HH:mm:ss.SSS");
    /**
     * Milliseconds; the first poll comes after twice this period, then one every period.
     */
    private static final long MONITOR_PERIOD = 5000;

    private volatile String message;
    private volatile int statusCode;

    private final Set<Monitorable> monitoriedObjects;


    NettyStatusMonitor() {
        message = "Monitor is not started yet.";
        statusCode = Monitorable.Status.WARMING_UP.getCode();
        monitoriedObjects = new HashSet<Monitorable>();
    }

    void start() {
        message = "Running";
        Timer timer = new Timer("status-monitor-timer", true);
        timer.schedule(this, MONITOR_PERIOD * 2, MONITOR_PERIOD);
    }

    @Override
    public void run() {
        List<Monitorable> copy;

        // Iterating a copy keeps the lock short and avoids concurrent modification from
        // addMonitoriedObject.
        synchronized (monitoriedObjects) {
            copy = new LinkedList<Monitorable>(monitoriedObjects);
        }
        int newStatusCode = Monitorable.Status.RUNNING.getCode();
        String newMessage = null;

        for (Monitorable obj : copy) {
            int code = obj.getStatus().getCode();

            // Codes are compared as severities, starting from RUNNING. Only a strictly higher code
            // replaces the current one, so among equal worst codes the first object in iteration
            // order supplies the message. Each raise is logged as an error.
            if (code > newStatusCode) {
                newStatusCode = code;
                newMessage = obj.getStatusMessage();

                LOGGER.error(newMessage);
            }
        }

        // No object was above RUNNING, so a summary is shown instead; e.g. three healthy objects
        // give "Running, monitoring 3 objects. Last update ..." with the current time.
        if (newMessage == null) {
            newMessage = "Running, monitoring " + copy.size() + " objects. Last update " + TIME_FORMAT.format(new Date());
        }

        // The code is written before the message, so a reader may briefly see the new code paired
        // with the old message.
        this.statusCode = newStatusCode;
        this.message = newMessage;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getStatusMessage() {
        return message;
    }

    public void addMonitoriedObject(Monitorable mObj) throws MBeanRegistrationException, OperationsException {
        synchronized (monitoriedObjects) {
            monitoriedObjects.add(mObj);
        }
    }

}
