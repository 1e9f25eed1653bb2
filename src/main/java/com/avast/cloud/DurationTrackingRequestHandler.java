/*
 * Wraps another request handler to count requests and responses and to record how long each
 * request takes. initialize must run first, after injection, to register a histogram and two
 * meters named from the wrapped handler's class and the optional handlerName. handleRequest starts
 * a stopwatch before delegating and passes it into a DurationTrackingRequestJob, so the measured
 * time runs until that job's call finishes. Only when the wrapped handler throws is the time
 * recorded here.
 */
package com.avast.cloud;

import com.avast.cloud.annotations.QueryType;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.avast.utils.jmx.ClickMonPackageNameFactory;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.time.StopWatch;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class DurationTrackingRequestHandler<REQUEST, RESPONSE> implements RequestHandler<REQUEST, RESPONSE>
{
    private final Logger logger = LoggerFactory.getLogger(DurationTrackingRequestHandler.class);
    
    /**
     * Delegate whose work is timed; its class names the metrics and it supplies the query type.
     */
    @ConfigProperty(delegate = true)
    private RequestHandler internalHandler;
    
    @ConfigProperty
    private MetricRegistry metricRegistry;
    
    /**
     * Extra part of the metric names; it may stay null.
     */
    @ConfigProperty(optional = true)
    private String handlerName = null;
    Histogram durationHistogram;
    Meter requestMeter;
    Meter responseMeter;
   
    
    @PostConstruct
    public void initialize()
    {
        durationHistogram = metricRegistry.histogram(ClickMonPackageNameFactory.name(internalHandler.getClass(), handlerName, "durationTracking"));
        requestMeter = metricRegistry.meter(ClickMonPackageNameFactory.name(internalHandler.getClass(), handlerName, "requests"));
        responseMeter = metricRegistry.meter(ClickMonPackageNameFactory.name(internalHandler.getClass(), handlerName, "responses"));
    }
  
    @QueryType
    public int getQueryType()
    {
        // The query type comes from the wrapped handler, not from this wrapper.
        GenericRequestHandlerFactory rhf = new GenericRequestHandlerFactory(internalHandler);
        return rhf.getQueryType();
    }
    
    public RequestJob<? extends RESPONSE> handleRequest(RequestContext requestContext, REQUEST request) throws Exception
    {
        RequestJob<? extends RESPONSE> requestJob = null;
        StopWatch stopWatch = new StopWatch();
        requestMeter.mark();
        try {
            stopWatch.start();
            requestJob = internalHandler.handleRequest(requestContext, request);
        }
        catch (Exception e) {
            // On a synchronous failure there is no job to stop the watch, so the response meter
            // and histogram are updated here before rethrowing.
            logger.debug("Exception caught, stopping stopwatch.");
            stopWatch.stop();
            Duration duration = new Duration(stopWatch.getTime());
            if (logger.isDebugEnabled()) {
                logger.debug("Processing duration: {}.", PeriodFormat.getDefault().print(duration.toPeriod()));
            }
            responseMeter.mark();
            durationHistogram.update(stopWatch.getTime());
            throw e;
        }
        
        // The watch is still running here; the job stops it when call completes.
        return new DurationTrackingRequestJob(requestJob, durationHistogram, responseMeter, stopWatch);
    }
}
