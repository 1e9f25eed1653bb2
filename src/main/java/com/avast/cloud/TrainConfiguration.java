/*
 * Configuration extending CloudConfiguration with an optional first-read timeout.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigProperty;
import com.avast.syringe.config.XmlSchemaGenerator;

@Deprecated
public class TrainConfiguration extends CloudConfiguration {

    /**
     * Optional, so configurations that omit it keep the default of 50000.
     */
    @ConfigProperty(optional = true)
    private long firstReadTimeout = 50000;

    public long getFirstReadTimeout() {
        return firstReadTimeout;
    }

    public void setFirstReadTimeout(long firstReadTimeout) {
        this.firstReadTimeout = firstReadTimeout;
    }

    /**
     * Prints the XML schema for this configuration class to standard output when run.
     */
    private static class Generator {

        public static void main(String[] args) throws Exception {
            new XmlSchemaGenerator(TrainConfiguration.class).generateXmlSchema(System.out);
        }
    }

}
