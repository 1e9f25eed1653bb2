// Stand-in for the syringe library's schema generator (not served by any registry).
package com.avast.syringe.config;

import com.avast.syringe.config.internal.ConfigClassAnalyzer;
import com.avast.syringe.config.internal.InjectableProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Primitives;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes an XSD for the configuration file of a class: a root <bean> whose elements are the
 * class's @ConfigProperty fields in declaration order (superclass fields first).
 */
public class XmlSchemaGenerator {
    private static final Map<Class<?>, String> TYPES = ImmutableMap.<Class<?>, String>builder()
            .put(String.class, "xs:string").put(Integer.class, "xs:int").put(Long.class, "xs:long")
            .put(Boolean.class, "xs:boolean").put(Double.class, "xs:double").put(Float.class, "xs:float")
            .put(Short.class, "xs:short").put(Byte.class, "xs:byte").build();

    private final Class<?> cls;
    private final String namespace;

    public XmlSchemaGenerator(Class<?> cls) {
        this(cls, null);
    }

    public XmlSchemaGenerator(Class<?> cls, String namespace) {
        this.cls = cls;
        this.namespace = namespace;
    }

    public void generateXmlSchema(OutputStream out) {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                + (namespace == null ? "" : " targetNamespace=\"" + namespace + "\" xmlns=\"" + namespace + "\" elementFormDefault=\"qualified\"") + ">");
        writer.println("  <xs:element name=\"bean\">");
        writer.println("    <xs:complexType>");
        writer.println("      <xs:sequence>");
        for (InjectableProperty property : new ConfigClassAnalyzer(cls, null).getConfigProperties()) {
            String type = property.isMap() ? null : TYPES.get(Primitives.wrap(property.getElementType()));
            writer.println("        <xs:element name=\"" + property.getName() + "\" type=\"" + (type == null ? "xs:anyType" : type) + "\""
                    + (property.isOptional() || property.isContextual() ? " minOccurs=\"0\"" : "")
                    + (property.isCollection() ? " maxOccurs=\"unbounded\"" : "") + "/>");
        }
        writer.println("      </xs:sequence>");
        writer.println("      <xs:attribute name=\"class\" type=\"xs:string\"/>");
        writer.println("      <xs:attribute name=\"id\" type=\"xs:string\"/>");
        writer.println("    </xs:complexType>");
        writer.println("  </xs:element>");
        writer.println("</xs:schema>");
        writer.flush();
    }
}
