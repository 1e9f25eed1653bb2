/*
 * Wraps two handler factories. Each handler it builds answers with the main handler and, on
 * selected requests, also passes the request to the diversion handler and runs that job on the
 * request thread pool. The counter is shared by every handler from one factory, so the every-Nth
 * choice spans all of them. Failures of the diversion, whether in building its job or in running
 * it, are only logged and never reach the caller.
 */
package com.avast.cloud.diversion;

import com.avast.cloud.AbstractRequestHandlerFactory;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestHandlerFactory;
import com.avast.cloud.RequestJob;
import com.avast.cloud.proxy.StubRequestHandlerFactory;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers from the main handler. While active, every filterModulo-th request also goes to the
 * diversion handler, whose result is not awaited.
 */
@ConfigBean("DiversionRequestHandler")
public class DiversionRequestHandlerFactory<REQUEST, RESPONSE> extends AbstractRequestHandlerFactory<REQUEST, RESPONSE>
        implements StubRequestHandlerFactory<REQUEST, RESPONSE> {

    private static Logger LOGGER = LoggerFactory.getLogger(DiversionRequestHandlerFactory.class);

    @ConfigProperty
    private RequestHandlerFactory<REQUEST, RESPONSE> mainHandlerFactory;

    @ConfigProperty
    private RequestHandlerFactory<REQUEST, ?> diversionHandlerFactory;

    @ConfigProperty(optional = true)
    private int stubPort;

    @ConfigProperty(optional = true)
    private boolean active = true;

    @ConfigProperty(optional = true)
    private int filterModulo = 1;

    /**
     * Counts requests seen while active, across all handlers from this factory; AtomicLong keeps
     * the count exact under concurrent calls.
     */
    private final AtomicLong counter = new AtomicLong();

    @Override
    public int getStubPort() {
        return stubPort;
    }

    @Override
    public void initializeEnvironment() throws Exception {
        // Main first; if its initialization throws, the diversion factory is not initialized.
        mainHandlerFactory.initializeEnvironment();
        diversionHandlerFactory.initializeEnvironment();
    }

    @Override
    public RequestHandler<REQUEST, RESPONSE> getInstance() throws Exception {
        // One main and one diversion handler per getInstance call, reused for every request the
        // returned handler serves.
        final RequestHandler<REQUEST, RESPONSE> main = mainHandlerFactory.getInstance();
        final RequestHandler<REQUEST, ?> diversion = diversionHandlerFactory.getInstance();
        return new RequestHandler<REQUEST, RESPONSE>() {
            @Override
            public RequestJob<? extends RESPONSE> handleRequest(RequestContext context, REQUEST request) throws Exception {
                // With filterModulo 1 every request is diverted; with 3 the 3rd, 6th, 9th and so
                // on. Because && short-circuits, the counter does not advance while inactive.
                if (active && counter.incrementAndGet() % filterModulo == 0) {
                    divert(context, request, diversion);
                }
                // The main result is returned whatever happened in divert, since divert catches
                // its own exceptions.
                return main.handleRequest(context, request);
            }
        };
    }

    private void divert(RequestContext context, REQUEST request, RequestHandler<REQUEST, ?> diversion) {
        try {
            // The diversion reads its own view of a buffer request, the main handler the request.
            final RequestJob<?> job = diversion.handleRequest(context,
                    request instanceof ChannelBuffer ? (REQUEST) ((ChannelBuffer) request).duplicate() : request);
            // The job runs on the pool, so the caller does not wait for it; only building the job
            // in handleRequest happens on the caller's thread.
            applicationContext.getRequestThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        job.call();
                    } catch (Exception e) {
                        LOGGER.warn("Diversion handler failed", e);
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.warn("Diversion handler failed", e);
        }
    }
}
