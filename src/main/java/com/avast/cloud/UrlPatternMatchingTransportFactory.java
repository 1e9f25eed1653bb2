/*
 * Merges explicit UrlMapping objects with a shorthand map from "METHOD pattern" or "pattern"
 * strings to query types, and gives every transport it creates the same merged list; init must run
 * before createTransport.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

@ConfigBean("UrlMappingTransport")
public class UrlPatternMatchingTransportFactory extends NoKeepAliveTransportFactory {
    // map of URL matching patterns to request types
    @ConfigProperty
    private Map<String, Integer> mappings = Maps.newHashMap();

    @ConfigProperty(optional = true)
    private List<UrlMapping> urlMappings = Lists.newLinkedList();

    private List<UrlMapping> mergedMappings = Lists.newLinkedList();

    @PostConstruct
    public void init() {
        // Explicit mappings go first and so are tried before shorthand ones; the shorthand entries
        // follow in the map's iteration order.
        mergedMappings.addAll(urlMappings);
        for (Map.Entry<String, Integer> matchEntry : mappings.entrySet()) {
            // Split on single spaces: "GET /x" gives method GET and pattern /x, "/x" gives only a
            // pattern; tokens after the second are ignored.
            String[] parts = matchEntry.getKey().trim().split(" ");
            UrlMapping mapping = new UrlMapping();
            if (parts.length == 1) {
                mapping.setPattern(parts[0]);
            } else {
                mapping.setMethod(parts[0]);
                mapping.setPattern(parts[1]);
            }
            mapping.setQueryType(matchEntry.getValue());
            // Validates the entry here, so a shorthand entry with query type 0 fails during init.
            mapping.init();
            mergedMappings.add(mapping);
        }
    }

    @Override
    public Transport createTransport(TransportContext transportContext) {
        return new UrlPatternMatchingTransport(mergedMappings, transportContext, keepAlive);
    }
}
