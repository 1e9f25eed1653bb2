/*
 * Answers any HTTP request that no other transport claimed with 400 Bad Request and a body naming
 * the unmatched path, then has the connection's sink write it with the sink's close listener. It
 * returns no RequestWorker and produces no jobs for channel events.
 */
package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackTransport implements Transport {
    private static Logger LOGGER = LoggerFactory.getLogger(FallbackTransport.class);
    
    @Override
    public RequestWorker handleRequest(Object req, final Connection connection, final ResponseListener responseListener, Map<String, Object> attributes)
            throws Exception {
        // The request must be an HttpRequest; any other type fails with ClassCastException.
        HttpRequest request = (HttpRequest) req;
        String uri = request.getUri();
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        String uriPath = queryStringDecoder.getPath();

        LOGGER.warn("Unknown URI prefix {}, from ip: {}", uriPath, connection.getRemoteAddress().toString());

        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
        // getBytes uses the platform default charset.
        ChannelBuffer msgBuf = ChannelBuffers.wrappedBuffer(("URI mismatch " + uriPath).getBytes());
        response.setContent(msgBuf);

        // A null listener falls back to IdentityResponseListener, so the response always passes
        // through onResponse.
        ResponseListener _responseListener = responseListener == null ? IdentityResponseListener.INSTANCE
                : responseListener;
        Sink sink = connection.getSink();
        sink.write(_responseListener.onResponse(response), sink.getCloseListener(false));
        return null;
    }

    public List<EventJob> channelEvent(CloudEvent e, Connection connection){
        // A fresh empty list on each call, so callers may add to it.
        return new LinkedList<EventJob>();
    }
    

}
