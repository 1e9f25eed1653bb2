/*
 * Sends a request to the configured handlers on a cached thread pool. The selector, which
 * broadcasts by default, narrows the handler list when the request is submitted. The returned
 * one-way job then submits one task per selected handler and returns null at once.
 */
package com.avast.cloud.dist;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.annotations.QueryType;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
@QueryType(0)
public class RequestDistributor<REQUEST> implements RequestHandler<REQUEST, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestDistributor.class);

    @ConfigProperty(optional = true)
    private DistributionSelector<REQUEST> distributionSelector = new BroadcastSelector<REQUEST>();
    @ConfigProperty
    private List<RequestHandler<? super REQUEST, ?>> handlers;

    /**
     * The cached pool creates threads as tasks arrive and reuses idle ones, so handlers for one
     * request can run at the same time.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public RequestJob<Void> handleRequest(final RequestContext requestContext, final REQUEST request) throws Exception {
        // Selection happens when the request is submitted, before the job runs, so an exception
        // from the selector reaches the caller.
        final List<RequestHandler<? super REQUEST, ?>> selectedHandlers = distributionSelector.filterHandlers(requestContext, handlers, request);
        return new RequestJob<Void>() {
            @Override
            public boolean isAsynchronous() {
                return true;
            }

            @Override
            public Object getOrderKey() {
                return null;
            }

            @Override
            public boolean isOneWay() {
                // The job is one-way and returns null, so the caller never gets a response from
                // the distributed handlers.
                return true;
            }

            @Override
            public Void call() throws Exception {
                // Each handler's handleRequest and job run on the pool. The futures are discarded,
                // so their results and exceptions never reach the caller (a failure is logged),
                // and this job returns without waiting.
                for (final RequestHandler<? super REQUEST, ?> selectedHandler : selectedHandlers) {
                    executor.submit(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            try {
                                // Each handler reads its own view of a buffer request.
                                RequestJob<?> requestJob = selectedHandler.handleRequest(requestContext,
                                        request instanceof ChannelBuffer ? (REQUEST) ((ChannelBuffer) request).duplicate() : request);
                                return requestJob.call();
                            } catch (Exception e) {
                                LOGGER.error("Error in distributed handler " + selectedHandler, e);
                                throw e;
                            }
                        }
                    });
                }
                return null;
            }
        };
    }
}
