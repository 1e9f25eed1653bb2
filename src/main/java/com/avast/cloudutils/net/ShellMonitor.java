/*
 * Subclasses register commands with addCommand and receive values in monitor. start launches one
 * thread that runs every command in registration order, sleeps delay ms and repeats until stop
 * interrupts it. Each command runs through /bin/sh -c, and only the first line of its standard
 * output is read and parsed as a long.
 */
package com.avast.cloudutils.net;

import com.avast.syringe.config.ConfigProperty;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs shell commands every {@code delay} ms and hands the number each one prints on its first
 * line to {@link #monitor(String, long)}. Empty output is skipped.
 */
public abstract class ShellMonitor {

    private static Logger LOGGER = LoggerFactory.getLogger(ShellMonitor.class);

    @ConfigProperty(optional = true)
    private long delay = 60_000;

    /**
     * LinkedHashMap keeps registration order; adding a key again replaces its command but keeps
     * its old position.
     */
    private final Map<String, String> commands = new LinkedHashMap<String, String>();

    private volatile Thread thread;

    protected void addCommand(String key, String command) {
        commands.put(key, command);
    }

    protected abstract void monitor(String key, long value);

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop also ends when the sleep is interrupted; that clears the flag, so the
                // catch returns directly.
                while (!Thread.currentThread().isInterrupted()) {
                    for (Map.Entry<String, String> command : commands.entrySet()) {
                        runCommand(command.getKey(), command.getValue());
                    }
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void runCommand(String key, String command) {
        try {
            // Standard error stays separate and is not read.
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(false).start();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                line = reader.readLine();
            }
            process.waitFor();
            if (line != null && !line.trim().isEmpty()) {
                // A line such as " 42 " gives 42; text that is not a whole number makes parseLong
                // throw, which is logged below, and no value is passed on.
                monitor(key, Long.parseLong(line.trim()));
            }
        } catch (Exception e) {
            // A failure affects only this command; the loop goes on with the next one.
            LOGGER.warn("Command {} failed: {}", key, e.toString());
        }
    }
}
