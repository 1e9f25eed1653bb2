// Stand-in for the syringe library (not served by any registry).
package com.avast.syringe.config.internal;

import com.avast.syringe.config.PropertyValueConverter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

/**
 * The injection engine: fills the @ConfigProperty fields of an instance, then runs its
 * @PostConstruct methods (superclass first).
 */
public class Injection {
    public interface ContextualPropertyResolver {
        Object getProperty(InjectableProperty property, Value value) throws Exception;
    }

    private final Class<?> cls;
    private final Map<String, InjectableProperty> properties = new LinkedHashMap<>();
    private final ContextualPropertyResolver resolver;

    public Injection(Class<?> cls, ContextualPropertyResolver resolver, PropertyValueConverter converter) {
        this.cls = cls;
        this.resolver = resolver;
        for (InjectableProperty property : new ConfigClassAnalyzer(cls, converter).getConfigProperties()) {
            properties.put(property.getName(), property);
        }
    }

    /**
     * values maps a property name to its values: one for a plain property (the last one wins),
     * the elements for a collection, Map.Entry objects for a map. Contextual properties come from
     * the resolver when there is one (it gets the configured values, if any).
     */
    public void inject(Object instance, Map<String, ? extends List<?>> values) throws Exception {
        for (String name : values.keySet()) {
            if (!properties.containsKey(name)) {
                throw new IllegalArgumentException(cls.getName() + " has no configuration property " + name);
            }
        }
        for (InjectableProperty property : properties.values()) {
            List<?> value = values.get(property.getName());
            if (property.isContextual() && resolver != null) {
                property.inject(instance, Collections.singletonList(resolver.getProperty(property, new Value(value))));
            } else if (value != null) {
                property.inject(instance, value);
            } else if (!property.isOptional() && !property.isContextual() && property.isUnset(instance)) {
                throw new IllegalStateException("Mandatory property " + property.getName() + " of " + cls.getName() + " is not set");
            }
        }
        postConstruct(instance.getClass(), instance, new HashSet<String>());
    }

    private static void postConstruct(Class<?> c, Object instance, Set<String> done) throws Exception {
        if (c == null) {
            return;
        }
        postConstruct(c.getSuperclass(), instance, done);
        for (Method method : c.getDeclaredMethods()) {
            // An overriding method runs once, at its superclass's turn.
            String key = Modifier.isPrivate(method.getModifiers()) ? c.getName() + "." + method.getName() : method.getName();
            if (method.isAnnotationPresent(PostConstruct.class) && done.add(key)) {
                method.setAccessible(true);
                method.invoke(instance);
            }
        }
    }
}
