/*
 * Creates RequestHandlerFactory instances. Without a configuration loader, it calls the
 * no-argument constructor directly. With one, it looks among the public constructors for a single
 * one-parameter constructor. The loader reads an object of that parameter's type from an XML file
 * named after the class and passes it in. If no such constructor exists, it falls back to a public
 * no-argument constructor.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

@Deprecated
public class RequestHandlerFactoryConfigurer {
    private final ConfigurationLoader configLoader;

    public static RequestHandlerFactoryConfigurer withConfigDir(File factoryConfigDir) throws IOException {
        return new RequestHandlerFactoryConfigurer(factoryConfigDir);
    }

    public static RequestHandlerFactoryConfigurer withoutConfigDir() {
        return new RequestHandlerFactoryConfigurer((ConfigurationLoader) null);
    }

    public RequestHandlerFactoryConfigurer(ConfigurationLoader configLoader) {
        this.configLoader = configLoader;
    }

    private RequestHandlerFactoryConfigurer(File factoryConfigDir) throws IOException {
        // A null directory gives a configurer without a loader, the same as withoutConfigDir.
        this(factoryConfigDir == null ? null : new ConfigurationLoader(factoryConfigDir));
    }

    public <T extends RequestHandlerFactory> T createConfiguredRequestHandlerFactory(Class<T> factoryClass) throws Exception {
        if (configLoader == null) {
            return factoryClass.newInstance();
        }

        Constructor configConstructor = null;
        // getConstructors lists only public constructors. A second one-parameter constructor is
        // rejected straight away as ambiguous.
        for (Constructor constructor : factoryClass.getConstructors()) {
            if (constructor.getParameterTypes().length == 1) {
                if (configConstructor != null) {
                    throw fail(factoryClass);
                } else {
                    configConstructor = constructor;
                }
            }
        }

        if (configConstructor == null) {
            try {
                return factoryClass.getConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                // Neither a one-parameter constructor nor a public no-argument constructor exists,
                // so the class cannot be built.
                throw fail(factoryClass);
            }
        } else {
            Class<?> factoryConfigClass = configConstructor.getParameterTypes()[0];
            // The file name is the simple class name plus ".xml", for example FooFactory.xml for a
            // class FooFactory.
            Object config = configLoader.load(factoryConfigClass, factoryClass.getSimpleName() + ".xml");
            return (T) configConstructor.newInstance(config);
        }
    }

    private static Exception fail(Class<? extends RequestHandlerFactory> factoryClass) {
        String message = String.format("%s must have a single one-parameter constructor or the default constructor", factoryClass);
        return new IllegalArgumentException(message);
    }
}
