/*
 * Writes one "name count" line per meter and then per histogram from the injected registry, and
 * returns the text as UTF-8. Both kinds implement Counting, so one inner loop reads getCount from
 * either.
 */
package com.avast.cloud.example;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.syringe.config.ConfigProperty;
import com.codahale.metrics.Counting;
import com.codahale.metrics.MetricRegistry;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.CharsetUtil;

/**
 * Answers "name count" lines for the meters and histograms of the shared registry.
 */
public class MetricsHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
    /**
     * Set by configuration injection. Its lines therefore include the metrics of every handler
     * that registers in the same registry.
     */
    @ConfigProperty private MetricRegistry metricRegistry;

    public MetricsHandler() {
        super(false);
    }

    @Override
    protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
        StringBuilder text = new StringBuilder();
        // A raw Map array is used because Java cannot create an array of a generic Map type. Only
        // meters and histograms are listed.
        for (Map<String, ? extends Counting> metrics : new Map[]{metricRegistry.getMeters(), metricRegistry.getHistograms()}) {
            for (Map.Entry<String, ? extends Counting> metric : metrics.entrySet()) {
                text.append(metric.getKey()).append(' ').append(metric.getValue().getCount()).append('\n');
            }
        }
        return ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8);
    }
}
