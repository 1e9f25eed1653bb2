/*
 * Configuration bean that `StubLauncher.main` loads from the `-c` file; it lists the request
 * handler factory classes to run as stubs. Its nested `Generator` prints the matching XML schema
 * to standard output.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.CloudConfiguration;
import com.avast.syringe.config.ConfigProperty;
import com.avast.syringe.config.XmlSchemaGenerator;
import com.avast.syringe.config.XmlSchemaLocation;

import java.util.List;

@Deprecated
@XmlSchemaLocation("stub-configuration.xsd")
public class StubConfiguration extends CloudConfiguration {

    private static final String NAMESPACE = "http://www.vendor.example/cloud/stub-configuration";

    /**
     * `main` starts one `StubLauncher` per listed class, each bound to that factory's stub port.
     */
    @ConfigProperty
    private List<? extends Class<? extends StubRequestHandlerFactory>> stubRequestHandlerFactoryClasses;

    public List<? extends Class<? extends StubRequestHandlerFactory>> getStubRequestHandlerFactoryClasses() {
        return stubRequestHandlerFactoryClasses;
    }

    public void setStubRequestHandlerFactoryClasses(List<? extends Class<? extends StubRequestHandlerFactory>> stubRequestHandlerFactoryClasses) {
        this.stubRequestHandlerFactoryClasses = stubRequestHandlerFactoryClasses;
    }

    private static class Generator {
        public static void main(String... args) throws Exception {
            new XmlSchemaGenerator(StubConfiguration.class, NAMESPACE).generateXmlSchema(System.out);
        }
    }
}
