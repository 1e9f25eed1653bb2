// Stand-in for the syringe library's XML configuration loader (not served by any registry).
package com.avast.syringe.config;

import com.avast.syringe.config.internal.InjectableProperty;
import com.avast.syringe.config.internal.Injection;
import com.google.common.base.Function;
import com.google.common.primitives.Primitives;

import freemarker.template.Configuration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Loads a bean graph from an XML file of the configuration folder, after running the file
 * through FreeMarker (the properties file is the data model). The format is described in the
 * project's README.
 */
public class ConfigurationLoader {
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_23);
    private final Properties model = new Properties();

    public ConfigurationLoader(File dir) throws IOException {
        this(dir, null);
    }

    public ConfigurationLoader(File dir, File fmProperties) throws IOException {
        freemarker.setDirectoryForTemplateLoading(dir);
        if (fmProperties != null) {
            try (Reader reader = new FileReader(fmProperties)) {
                model.load(reader);
            }
        }
    }

    public static <T> T load(File file, Class<T> cls) throws Exception {
        File absolute = file.getAbsoluteFile();
        return new ConfigurationLoader(absolute.getParentFile()).load(cls, absolute.getName());
    }

    /**
     * The root bean may leave out its class attribute; it is then of the given class.
     */
    public <T> T load(Class<T> cls, String file) throws Exception {
        return cls.cast(new Build(null, null, null).bean(parse(file), cls));
    }

    public Object load(String file, Injection.ContextualPropertyResolver resolver, PropertyValueConverter converter, Function<Object, Object> enhancer) throws Exception {
        return new Build(resolver, converter, enhancer).bean(parse(file), null);
    }

    private Element parse(String file) throws Exception {
        StringWriter xml = new StringWriter();
        freemarker.getTemplate(file).process(model, xml);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * One load: the beans defined with an id so far, and how to inject.
     */
    private static class Build {
        private final Map<String, Object> beans = new HashMap<>();
        private final Injection.ContextualPropertyResolver resolver;
        private final PropertyValueConverter converter;
        private final Function<Object, Object> enhancer;

        Build(Injection.ContextualPropertyResolver resolver, PropertyValueConverter converter, Function<Object, Object> enhancer) {
            this.resolver = resolver;
            this.converter = converter;
            this.enhancer = enhancer;
        }

        Object bean(Element element, Class<?> cls) throws Exception {
            if (cls == null || element.hasAttribute("class")) {
                cls = Class.forName(element.getAttribute("class"));
            }
            List<List<Object>> args = new ArrayList<>();
            Map<String, List<Object>> values = new LinkedHashMap<>();
            for (Element property : children(element)) {
                if (property.getTagName().equals("arg")) {
                    args.add(values(property));
                } else {
                    values.computeIfAbsent(property.getTagName(), name -> new ArrayList<>()).addAll(values(property));
                }
            }
            Object instance = construct(cls, args);
            new Injection(cls, resolver, converter).inject(instance, values);
            if (enhancer != null) {
                instance = enhancer.apply(instance);
            }
            if (element.hasAttribute("id")) {
                beans.put(element.getAttribute("id"), instance);
            }
            return instance;
        }

        /**
         * The no-argument constructor, or else the public constructor that takes the {@code <arg>}
         * values in order: a collection parameter takes all values of its arg, any other the
         * first, text converted to the parameter type.
         */
        private static Object construct(Class<?> cls, List<List<Object>> args) throws Exception {
            if (args.isEmpty()) {
                Constructor<?> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
            for (Constructor<?> constructor : cls.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length != args.size()) {
                    continue;
                }
                try {
                    Object[] params = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        Object value = Collection.class.isAssignableFrom(types[i]) ? args.get(i) : args.get(i).get(0);
                        params[i] = value instanceof String && types[i] != String.class ? InjectableProperty.fromText((String) value, Primitives.wrap(types[i])) : value;
                    }
                    return constructor.newInstance(params);
                } catch (NoSuchMethodException | IllegalArgumentException e) {
                    // not this constructor
                }
            }
            throw new IllegalArgumentException("No public constructor of " + cls.getName() + " takes the " + args.size() + " <arg>s given");
        }

        /**
         * The values of a property element: a ref attribute, its bean / ref / entry children, or
         * else its trimmed text.
         */
        private List<Object> values(Element element) throws Exception {
            List<Object> values = new ArrayList<>();
            if (element.hasAttribute("ref")) {
                values.add(ref(element.getAttribute("ref")));
            }
            for (Element child : children(element)) {
                switch (child.getTagName()) {
                    case "bean":
                        values.add(bean(child, null));
                        break;
                    case "ref":
                        values.add(ref(child.getAttribute("id")));
                        break;
                    case "entry":
                        values.add(new AbstractMap.SimpleEntry<>(child.getAttribute("key"), values(child).get(0)));
                        break;
                    default:
                        throw new IllegalArgumentException("Unexpected element <" + child.getTagName() + "> in <" + element.getTagName() + ">");
                }
            }
            if (values.isEmpty()) {
                values.add(element.getTextContent().trim());
            }
            return values;
        }

        private Object ref(String id) {
            if (!beans.containsKey(id)) {
                throw new IllegalArgumentException("No bean with id " + id + " is defined before its use");
            }
            return beans.get(id);
        }
    }
}
