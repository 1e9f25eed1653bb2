/*
 * Builds one merged URL mapping list for keep-alive pattern-matching transports. init, run after
 * configuration, first copies the structured urlMappings and then appends a mapping per entry of
 * the string-keyed mappings property. createTransport hands that same list to every transport it
 * creates, so init must run first or transports get no mappings.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

/**
 * Transport factory for {@link KeepAliveUrlPatternMatchingTransport}.
 */
public class KeepAliveUrlPatternMatchingTransportFactory extends KeepAliveTransportFactory {

    @ConfigProperty
    private Map<String, Integer> mappings = Maps.newHashMap();

    @ConfigProperty(optional = true)
    private List<UrlMapping> urlMappings = Lists.newLinkedList();

    private List<UrlMapping> mergedMappings = Lists.newLinkedList();

    @PostConstruct
    public void init() {
        mergedMappings.addAll(urlMappings);

        for (Map.Entry<String, Integer> matchEntry : mappings.entrySet()) {
            // A key is either "PATTERN" or "METHOD PATTERN"; for example "GET /scan" gives method
            // GET and pattern /scan, and any tokens after the second are ignored.
            String[] parts = matchEntry.getKey().trim().split(" ");
            UrlMapping mapping = new UrlMapping();
            if (parts.length == 1) {
                mapping.setPattern(parts[0]);
            } else {
                mapping.setMethod(parts[0]);
                mapping.setPattern(parts[1]);
            }
            mapping.setQueryType(matchEntry.getValue());
            // Each mapping is initialised here before use.
            mapping.init();
            mergedMappings.add(mapping);
        }
    }

    @Override
    public Transport createTransport(TransportContext transportContext) {
        return new KeepAliveUrlPatternMatchingTransport(mergedMappings, transportContext);
    }
}
