/*
 * Command-line switches bound by args4j: -h requests usage, -l sets the log root (default "log"),
 * -i requests environment initialization, and -c names the configuration file, which stays null
 * when absent.
 */
package com.avast.cloud.perspective;

import java.io.File;

import org.kohsuke.args4j.Option;

public class Options {
    @Option(name="-h", usage="print usage")
    private boolean printUsage;

    @Option(name="-l", usage="log root directory")
    private File logRoot = new File("log");

    @Option(name="-i", usage="initialize the environment")
    private boolean initEnv;

    @Option(name="-c", usage="configuration file name")
    private String configFile;

    public File getLogRoot() {
        return logRoot;
    }

    public boolean isInitEnv() {
        return initEnv;
    }

    public boolean isPrintUsage() {
        return printUsage;
    }

    public String getConfigFile() {
        return configFile;
    }
}
