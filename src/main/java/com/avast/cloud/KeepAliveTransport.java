/*
 * Routes HTTP requests whose path begins with /C/ to per-client KeepAliveSession objects and keeps
 * those sessions in a map keyed by client id bytes. handleKeepAliveRequest decodes the path,
 * parses the request header, finds or creates the session through getKeepAliveSession, and returns
 * an asynchronous RequestWorker that passes the decrypted content to the session's handleRequests.
 * A session whose timeout expires calls invalidate, which removes it only if no request has
 * resurrected it since the timer was set. A read-write lock guards the map: lookups and resurrect
 * share the read lock, while creation and removal take the write lock.
 */
package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.avast.cloud.proto.Cloud.CloudRequestHeader;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveTransport extends AbstractTransport {

    private static Logger LOGGER = LoggerFactory.getLogger(KeepAliveTransport.class);
    public static final String KEEP_ALIVE_PREFIX = "/C/";
    private final ExecutorService executor;
    private final Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap;
    private final TimeMeterRequestJob.Listener requestTimeMeter;
    /**
     * Passed to each new session as its completionDelay, in milliseconds.
     */
    private final long completionTimeout;
    private final long sessionTimeoutPeriod;
    private final int maxOutboxSize;
    private final Timer timer;
    /**
     * Guards sessionMap, which is a plain HashMap.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Map<SessionKey, KeepAliveSession> sessionMap = new HashMap<>();

    /**
     * The executor, handler map, timing listener and timer come from transportContext and are
     * shared by every session created here.
     */
    public KeepAliveTransport(long completionTimeout, int maxOutboxSize, long sessionTimeoutPeriod, TransportContext transportContext) {
        LOGGER.info("Keep-Alive Session Manager configuration:\n\tcompletionTimeout:{}\n\tmaxOutboxSize:{}\n\tsessionTimeoutPeriod:{}",
                completionTimeout, maxOutboxSize, sessionTimeoutPeriod);
        this.executor = transportContext.getApplicationContext().getRequestThreadPool();
        this.requestHandlerMap = transportContext.getRequestHandlerMap();
        this.requestTimeMeter = transportContext.getRequestTimeMeter();
        this.completionTimeout = completionTimeout;
        this.maxOutboxSize = maxOutboxSize;
        this.sessionTimeoutPeriod = sessionTimeoutPeriod;
        this.timer = transportContext.getTimer();
    }

    /**
     * Only the decoded path is tested, so a query string in the URI does not affect routing.
     */
    @Override
    public RequestWorker handleRequest(Object req, Connection connection, ResponseListener responseListener, Map<String, Object> attributes) throws Exception {
        HttpRequest request = (HttpRequest) req;
        String uri = request.getUri();
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        final String uriPath = queryStringDecoder.getPath();

        if (uriPath.startsWith(KEEP_ALIVE_PREFIX)) {
            return handleKeepAliveRequest(connection, uriPath, request, responseListener, attributes);
        }
        return null;
    }

    /**
     * The decoded path holds a skipped two-byte value, a two-byte header length and the header
     * bytes, followed for non-POST requests by the queries themselves. For example, a header
     * length of 32 makes the next 32 bytes the CloudRequestHeader.
     */
    protected RequestWorker handleKeepAliveRequest(Connection connection, String uriPath, HttpRequest request, final ResponseListener responseListener,  Map<String, Object> attributes) throws Exception {
        ChannelBuffer decodedRequestBuffer = decodePath(uriPath, KEEP_ALIVE_PREFIX);

        // leading short is skipped, not used
        decodedRequestBuffer.readShort();

        short headerLength = decodedRequestBuffer.readShort();
        byte[] headerBytes = new byte[headerLength];
        decodedRequestBuffer.readBytes(headerBytes);
        final CloudRequestHeader cloudRequestHeader = CloudRequestHeader.parseFrom(headerBytes);
        LOGGER.debug("Header: {}", cloudRequestHeader);

        AvastClientInfo avastClientInfo = new AvastClientInfo(cloudRequestHeader.getGuid().toByteArray(), cloudRequestHeader.getClientid().toByteArray(), connection.getRemoteAddress());
        final KeepAliveSession session = getKeepAliveSession(avastClientInfo, connection);

        ChannelBuffer cnt;
        // POST carries the queries in its body; any other method carries them after the header in
        // the path, and that remainder is wrapped rather than copied.
        if (HttpMethod.POST.equals(request.getMethod())) {
            cnt = request.getContent();
        } else {
            cnt = ChannelBuffers.wrappedBuffer(decodedRequestBuffer);
        }

        final ChannelBuffer content = MessageEncryption.decryptMsg(request, cnt, cloudRequestHeader.getGuid().toByteArray());

        // The worker is asynchronous and reports the session both as its order key and as its
        // session; failures in handleRequests are only logged.
        return new RequestWorker() {

            @Override
            public boolean isAsynchronous() {
                return true;		
            }

            @Override
            public Object getOrderKey() {
                return session;
            }

            @Override
            public void run() {
                try {
                    session.handleRequests(cloudRequestHeader, content, responseListener, attributes);
                } catch (Exception e) {
                    LOGGER.error("Error in processing request", e);
                }
            }

            @Override
            public Closeable getSession() {
                return session;
            }
        };
    }

    /**
     * Finds or creates the session for the client id and bumps its serial number, which makes any
     * running session timer's invalidate fail. A miss is retried under the write lock because
     * another thread may have created the session between the two locks. A found session whose
     * connection differs is moved to the new connection, so later batches go there.
     */
    public KeepAliveSession getKeepAliveSession(AvastClientInfo clientInfo, Connection connection) {
        KeepAliveSession session;
        byte[] clientSessionId = clientInfo.getClientId();
        SessionKey sessionKey = new SessionKey(clientSessionId);
        Lock readLock = readWriteLock.readLock();
        readLock.lock();
        try {
            session = sessionMap.get(sessionKey);
            // Resurrecting under the read lock keeps invalidate, which holds the write lock, from
            // removing the session between this lookup and the serial bump.
            if (session != null) {
                session.resurrect();
            }
        } finally {
            readLock.unlock();
        }

        if (session == null) {
            Lock writeLock = readWriteLock.writeLock();
            writeLock.lock();
            try {
                session = sessionMap.get(sessionKey);
                if (session == null) {
                    session = new KeepAliveSession(clientInfo, connection, completionTimeout, maxOutboxSize, sessionTimeoutPeriod, executor, timer, this, requestHandlerMap, requestTimeMeter);
                    sessionMap.put(sessionKey, session);
                    LOGGER.debug("New keep-alive session {} for connection {}", new String(clientSessionId), System.identityHashCode(connection));
                }
                session.resurrect();
            } finally {
                writeLock.unlock();
            }

        } else if (!session.getConnection().equals(connection)) {
            LOGGER.debug("Session {} reused for connection {}", new String(clientSessionId), System.identityHashCode(connection));
            session.setConnection(connection);
        }

        return session;
    }

    /**
     * Example: a timer set at serial 4 expires after a new request has bumped the serial to 5, so
     * 5 != 4 returns false and the session stays. Otherwise the session is removed by client id
     * and true tells it to close its connection.
     */
    boolean invalidate(KeepAliveSession session, long sn) {
        Lock writeLock = readWriteLock.writeLock();
        writeLock.lock();
        try {
            if(session.getSerialNumber() != sn) {
                return false;
            }
            byte[] clientSessionId = session.getClientInfo().getClientId();
            SessionKey sessionKey = new SessionKey(clientSessionId);
            sessionMap.remove(sessionKey);
            LOGGER.debug("Invalidated session {}", new String(clientSessionId));
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Compares client id arrays by content, so two requests with equal id bytes map to one
     * session; the array is held by reference, and a null id hashes to 0.
     */
    private static class SessionKey {
        private final byte[] clientSessionId;

        private SessionKey(byte[] clientSessionId) {
            this.clientSessionId = clientSessionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SessionKey that = (SessionKey) o;

            if (!Arrays.equals(clientSessionId, that.clientSessionId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return clientSessionId != null ? Arrays.hashCode(clientSessionId) : 0;
        }
    }


    /**
     * Hands the event to every registered request handler through TransportUtils.
     */
    @Override
    public List<EventJob> channelEvent(CloudEvent e, Connection connection) {
        return TransportUtils.channelEvent(requestHandlerMap.values(), e, connection);
    }

}
