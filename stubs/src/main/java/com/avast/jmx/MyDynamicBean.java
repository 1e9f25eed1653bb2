// Stand-in for the maker's JMX library (not served by any registry).
package com.avast.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the @JMXProperty fields of the target and its superclasses as read-only attributes named
 * like the fields. AtomicLong and AtomicInteger show as long and int; primitives and java.lang
 * types as they are; anything else as its toString.
 */
public class MyDynamicBean implements DynamicMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(MyDynamicBean.class);

    private final String objectName;
    private final String description;
    private final Object target;
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public MyDynamicBean(String objectName, String description, Object target) {
        this.objectName = objectName;
        this.description = description;
        this.target = target;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(JMXProperty.class) && !fields.containsKey(field.getName())) {
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
        }
    }

    /**
     * Registers under "package:type=ClassName" (nested and anonymous classes keep their $ name);
     * a failure is logged.
     */
    public static MyDynamicBean exposeAndRegisterSilently(Object target) {
        Class<?> cls = target.getClass();
        String name = cls.getPackageName() + ":type=" + cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
        MyDynamicBean bean = new MyDynamicBean(name, cls.getName(), target);
        try {
            bean.register();
        } catch (Exception e) {
            LOGGER.warn("Cannot register MBean {}:", name, e);
        }
        return bean;
    }

    /**
     * A bean already registered under the name is replaced.
     */
    public void register() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(objectName);
        if (server.isRegistered(name)) {
            server.unregisterMBean(name);
        }
        server.registerMBean(this, name);
    }

    private static Class<?> shownType(Class<?> type) {
        if (type == AtomicLong.class) {
            return long.class;
        }
        if (type == AtomicInteger.class) {
            return int.class;
        }
        return type.isPrimitive() || type.getName().startsWith("java.lang.") ? type : String.class;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, ReflectionException {
        Field field = fields.get(attribute);
        if (field == null) {
            throw new AttributeNotFoundException(attribute);
        }
        Object value;
        try {
            value = field.get(target);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
        if (value instanceof AtomicLong) {
            return ((AtomicLong) value).get();
        }
        if (value instanceof AtomicInteger) {
            return ((AtomicInteger) value).get();
        }
        return value == null || shownType(field.getType()) != String.class ? value : value.toString();
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (String attribute : attributes) {
            try {
                list.add(new Attribute(attribute, getAttribute(attribute)));
            } catch (Exception e) {
                // left out, as the DynamicMBean contract allows
            }
        }
        return list;
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName() + " is read-only");
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[fields.size()];
        int i = 0;
        for (Field field : fields.values()) {
            attributes[i++] = new MBeanAttributeInfo(field.getName(), shownType(field.getType()).getName(),
                    field.getAnnotation(JMXProperty.class).description(), true, false, false);
        }
        return new MBeanInfo(target.getClass().getName(), description, attributes, null, null, null);
    }
}
