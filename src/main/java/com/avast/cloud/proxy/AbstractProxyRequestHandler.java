/*
 * Sends requests to a remote end point through a pool of tunnels, wrapping each in a deferred job
 * whose call performs the exchange. Each attempt borrows a tunnel, marshalls the request and sends
 * it. Unless the send is one-way, it waits up to localTimeout milliseconds for the reply, copies
 * the reply's attributes into the context and unmarshalls the buffer. Timeouts and execution
 * failures are reported to the pool and retried after a pause. Signals and other exceptions end
 * the job. Subclasses supply marshalling in both directions.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.Signal;
import com.google.common.base.Throwables;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract proxy request handler sending requests through pooled tunnel client end points,
 * retrying after timeouts and execution failures.
 */
public abstract class AbstractProxyRequestHandler<REQUEST, RESPONSE, TUNNEL extends TunnelClientEndPoint> implements RequestHandler<REQUEST, RESPONSE> {

    private static Logger LOGGER = LoggerFactory.getLogger(AbstractProxyRequestHandler.class);

    private final AbstractTunnelClientEndPointPool<TUNNEL> tunnelPool;

    private final boolean oneWay;

    /**
     * localTimeout is the wait for a reply, and retryRelaxPeriodAfterTimeout is the sleep between
     * attempts, both in milliseconds.
     */
    private final long localTimeout;
    private final long retryRelaxPeriodAfterTimeout;
    /**
     * Counts retries after the first attempt, so a call makes at most retryMaxAttempts + 1
     * attempts; for example, 2 allows three.
     */
    private final int retryMaxAttempts;


    public AbstractProxyRequestHandler(AbstractTunnelClientEndPointPool<TUNNEL> tunnelPool, boolean oneWay,
                                       long localTimeout,
                                       long retryRelaxPeriodAfterTimeout,
                                       int retryMaxAttempts) {
        this.tunnelPool = tunnelPool;
        this.oneWay = oneWay;
        this.localTimeout = localTimeout;
        this.retryRelaxPeriodAfterTimeout = retryRelaxPeriodAfterTimeout;
        this.retryMaxAttempts = retryMaxAttempts;
    }

    public RequestJob<? extends RESPONSE> handleRequest(final RequestContext requestContext, final REQUEST request) throws Exception {
        // Building the job does not touch the pool; all network work happens when call runs.
        return new RequestJob<RESPONSE>() {

            public boolean isAsynchronous() {
                return true;
            }

            public Object getOrderKey() {
                return null;
            }

            public boolean isOneWay() {
                return oneWay;
            }

            public RESPONSE call() throws Exception {
                // ts is taken once before the loop, so the duration logged on a retry includes the
                // earlier attempts and sleeps.
                long ts = System.currentTimeMillis();
                int attempts = 0;
                while (true) {
                    // A tunnel is borrowed for each attempt and handed back in the finally block,
                    // also when the attempt returns or rethrows.
                    TUNNEL tunnel = tunnelPool.borrowObject();
                    try {
                        ChannelBuffer mReq = marshall(requestContext, request);
                        Future<TunnelClientEndPoint.FutureResult> resultFuture = tunnel.send(mReq, requestContext, oneWay);
                        LOGGER.debug("Remote call to stub took {} ms", System.currentTimeMillis() - ts);
                        if (oneWay) {
                            // A one-way send returns null right after sending, without waiting on
                            // the future.
                            return null;
                        } else {
                            // The cast serves only the debug logs. Any other future type raises
                            // ClassCastException, which ends in the generic catch and invalidates
                            // the tunnel.
                            SocketTunnelEndPoint.ChannelBufferFuture future = (SocketTunnelEndPoint.ChannelBufferFuture) resultFuture;
                            LOGGER.debug("Waiting for future result for rq=" + future.rq);

                            TunnelClientEndPoint.FutureResult futureResult;
                            try {
                                futureResult = resultFuture.get(localTimeout, TimeUnit.MILLISECONDS);
                            } catch (ExecutionException e) {
                                // A remote Signal or timeout arrives wrapped; unwrapped it is handled below.
                                Throwables.throwIfInstanceOf(e.getCause(), Signal.class);
                                Throwables.throwIfInstanceOf(e.getCause(), TimeoutException.class);
                                throw e;
                            }
                            LOGGER.debug("Got future result " + future.resp + " for rq=" + future.rq);

                            ChannelBuffer resultBuffer = futureResult.getChannelBuffer();

                            Map<String, Object> attributes = futureResult.getAttributes();
                            if (attributes != null) {
                                // Reply attributes replace the context's attributes rather than
                                // merging with them; a null map leaves the context untouched.
                                requestContext.getAttributes().clear();
                                requestContext.getAttributes().putAll(attributes);
                            }

                            return unmarshall(requestContext, resultBuffer);
                        }
                    } catch (Signal signal) {
                        // A Signal is reported to the pool and rethrown without a retry.
                        tunnelPool.onSignal(tunnel, signal);
                        throw signal;
                    } catch (TimeoutException e) {
                        tunnelPool.onTimeout(tunnel, e);

                        // With retryMaxAttempts 2, failures with attempts at 0 and 1 sleep and
                        // retry; the third failure sees attempts 2 and is thrown.
                        if (attempts >= retryMaxAttempts) {
                            throw e;
                        } else {
                            attempts++;
                            Thread.sleep(retryRelaxPeriodAfterTimeout);
                        }
                    } catch (ExecutionException e) {
                        // By default the pool invalidates the tunnel here before the retry
                        // decision.
                        tunnelPool.onException(tunnel, e);
                        printException(e);
                        if (attempts >= retryMaxAttempts) {
                            throw e;
                        } else {
                            attempts++;
                            Thread.sleep(retryRelaxPeriodAfterTimeout);
                        }
                    } catch (Exception e) {
                        // Any other failure, including one from marshall or a failed cast,
                        // invalidates the tunnel before it is returned and is never retried.
                        tunnel.invalidate();
                        printException(e);
                        throw e;
                    } finally {
                        tunnelPool.returnObject(tunnel);
                    }
                }

            }

            private void printException(Throwable t) {
                // isAsynchronous is always true for this job, so every exception passed in is
                // logged.
                if (isAsynchronous()) {
                    LOGGER.error("Error in proxy handler:", t);
                }
            }
        };
    }

    protected abstract ChannelBuffer marshall(RequestContext requestContext, REQUEST request) throws Exception;

    protected abstract RESPONSE unmarshall(RequestContext requestContext, ChannelBuffer channelBuffer) throws Exception;
}
