// Stand-in for the syringe library (not served by any registry).
package com.avast.syringe.config.internal;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;
import com.avast.syringe.config.PropertyValueConverter;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One @ConfigProperty field. Each value goes through the converter, then a String is parsed into
 * the target type, then a Provider that is not of the target type is unwrapped.
 */
public class InjectableProperty {
    private final Field field;
    private final ConfigProperty annotation;
    private final PropertyValueConverter converter;

    public InjectableProperty(Field field, PropertyValueConverter converter) {
        this.field = field;
        this.annotation = field.getAnnotation(ConfigProperty.class);
        this.converter = converter;
        field.setAccessible(true);
    }

    public String getName() {
        return field.getName();
    }

    public Class<?> getType() {
        return field.getType();
    }

    public boolean isOptional() {
        return annotation.optional();
    }

    public boolean isContextual() {
        return annotation.habitat() == ConfigProperty.Habitat.CONTEXT;
    }

    public boolean isCollection() {
        return Collection.class.isAssignableFrom(getType());
    }

    public boolean isMap() {
        return Map.class.isAssignableFrom(getType());
    }

    /**
     * The element class of a collection, the value class of a map, else the field type.
     */
    public Class<?> getElementType() {
        return isCollection() ? typeArgument(0) : isMap() ? typeArgument(1) : getType();
    }

    public Object getValue(Object instance) throws IllegalAccessException {
        return field.get(instance);
    }

    /**
     * True when the field holds null, or a primitive holds its zero value.
     */
    public boolean isUnset(Object instance) throws IllegalAccessException {
        Object value = getValue(instance);
        return value == null || value.equals(false) || (value instanceof Number && ((Number) value).doubleValue() == 0) || value.equals((char) 0);
    }

    /**
     * Sets the field to the last value, or for a collection adds every value and for a map puts
     * every value (a Map.Entry) to the field's collection or map, created when the field is null.
     */
    @SuppressWarnings("unchecked")
    public void inject(Object instance, List<?> values) throws Exception {
        if (isMap()) {
            Map<Object, Object> map = (Map<Object, Object>) container(instance, LinkedHashMap.class);
            for (Object value : values) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
                map.put(convert(instance, typeArgument(0), entry.getKey()), convert(instance, typeArgument(1), entry.getValue()));
            }
        } else if (isCollection()) {
            Collection<Object> collection = (Collection<Object>) container(instance, Set.class.isAssignableFrom(getType()) ? LinkedHashSet.class : ArrayList.class);
            for (Object value : values) {
                collection.add(convert(instance, typeArgument(0), value));
            }
        } else if (!values.isEmpty()) {
            field.set(instance, convert(instance, getType(), values.get(values.size() - 1)));
        }
    }

    private Object container(Object instance, Class<?> fallback) throws Exception {
        Object container = field.get(instance);
        if (container == null) {
            Class<?> cls = getType().isInterface() || Modifier.isAbstract(getType().getModifiers()) ? fallback : getType();
            container = cls.getDeclaredConstructor().newInstance();
            field.set(instance, container);
        }
        return container;
    }

    private Object convert(Object instance, Class<?> target, Object value) throws Exception {
        if (converter != null) {
            value = converter.convertTo(this, instance, target, value);
        }
        Class<?> type = Primitives.wrap(target);
        if (value instanceof String && !type.isInstance(value)) {
            value = fromText((String) value, type);
        }
        if (value instanceof Provider && !type.isInstance(value)) {
            value = ((Provider<?>) value).getInstance();
        }
        return value;
    }

    /**
     * Class names load the class; other types use their static valueOf(String) (numbers,
     * booleans, enums, ...) or else a String constructor (File, ...).
     */
    public static Object fromText(String text, Class<?> type) throws Exception {
        if (type == Class.class) {
            return Class.forName(text);
        }
        try {
            return type.getMethod("valueOf", String.class).invoke(null, text);
        } catch (NoSuchMethodException e) {
            Constructor<?> constructor = type.getConstructor(String.class);
            return constructor.newInstance(text);
        }
    }

    private Class<?> typeArgument(int index) {
        Type type = field.getGenericType();
        return type instanceof ParameterizedType ? raw(((ParameterizedType) type).getActualTypeArguments()[index]) : Object.class;
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return raw(((ParameterizedType) type).getRawType());
        } else if (type instanceof WildcardType) {
            return raw(((WildcardType) type).getUpperBounds()[0]);
        } else if (type instanceof TypeVariable) {
            return raw(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }
}
