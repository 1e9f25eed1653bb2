// Stand-in for the syringe library (not served by any registry).
package com.avast.syringe.config.internal;

import com.avast.syringe.config.ConfigProperty;
import com.avast.syringe.config.PropertyValueConverter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The @ConfigProperty fields of a class and its superclasses (superclass fields first), each
 * converting its values with the given converter (may be null).
 */
public class ConfigClassAnalyzer {
    private final List<InjectableProperty> properties = new ArrayList<>();

    public ConfigClassAnalyzer(Class<?> cls, PropertyValueConverter converter) {
        add(cls, converter);
    }

    private void add(Class<?> cls, PropertyValueConverter converter) {
        if (cls == null || cls == Object.class) {
            return;
        }
        add(cls.getSuperclass(), converter);
        for (Field field : cls.getDeclaredFields()) {
            if (field.isAnnotationPresent(ConfigProperty.class)) {
                properties.add(new InjectableProperty(field, converter));
            }
        }
    }

    public List<InjectableProperty> getConfigProperties() {
        return properties;
    }

    /**
     * The first method carrying the annotation in cls or its superclasses (made accessible), or
     * null.
     */
    public static Method findAnnotatedMethod(Class<? extends Annotation> annotationClass, Class cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotationClass)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }
}
