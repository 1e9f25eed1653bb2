/*
 * Decorates a RequestJob so that running it records its duration in a histogram and marks a
 * response meter; all other properties come straight from the inner job. Given no stopwatch, it
 * times call alone. Given a running one, as from DurationTrackingRequestHandler, it stops that
 * watch, so the time includes the wait before call.
 */
package com.avast.cloud;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;

import org.apache.commons.lang3.time.StopWatch;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DurationTrackingRequestJob<RESPONSE> implements RequestJob<RESPONSE>
{
    private final Logger logger = LoggerFactory.getLogger(DurationTrackingRequestJob.class);
    private RequestJob<RESPONSE> innerJob;

    Histogram histogram;
    
    private StopWatch stopWatch;
    /**
     * True when the watch was created here and must be started at the beginning of call.
     */
    boolean workerOnlyStopWatch = false;
    Meter responseMeter;
    
    public DurationTrackingRequestJob(RequestJob<RESPONSE> innerJob, Histogram histogram, Meter responseMeter)
    {
        this(innerJob, histogram, responseMeter, null);
    }
    
    public DurationTrackingRequestJob(RequestJob<RESPONSE> innerJob, Histogram histogram, Meter responseMeter, StopWatch stopWatch) 
    {
        this.innerJob = innerJob;
        this.histogram = histogram;
        this.responseMeter = responseMeter;
        if (stopWatch == null)
        {
            workerOnlyStopWatch = true;
            this.stopWatch = new StopWatch();
        }
        else
        {
            this.stopWatch = stopWatch;
        }
    }
    
    public boolean isAsynchronous()
    {
        return innerJob.isAsynchronous();
    }
    
    public Object getOrderKey() 
    {
        return innerJob.getOrderKey();
    }
    
    public boolean isOneWay()
    {
        return innerJob.isOneWay();
    }

    public RESPONSE call() throws Exception 
    {
        if (workerOnlyStopWatch)
        {
            stopWatch.start();
        }
        RESPONSE result = null;
        try 
        {
            result = innerJob.call();
        }
        finally 
        {
            // Runs in finally, so a throwing inner job is still timed and counted before the
            // exception propagates.
            stopWatch.stop();
            Duration duration = new Duration(stopWatch.getTime());
            if (logger.isDebugEnabled())
            {
                logger.debug("Processing duration: {}.", PeriodFormat.getDefault().print(duration.toPeriod()));
            }
            responseMeter.mark();
            // Histogram values are milliseconds from StopWatch.getTime.
            histogram.update(stopWatch.getTime());
        }
        return result;
    }
}
