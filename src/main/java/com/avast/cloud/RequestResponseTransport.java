/*
 * Turns a Netty HTTP request into a call on a request/response session and maps the result back to
 * HTTP. handleRequest copies request headers into the attribute map under a "Request:" prefix and
 * asks matchPrefix whether the path belongs to this transport. The subclass's getRequestBuilder
 * then supplies guid, query type, an optional handler and overrides for method, path and
 * parameters, and a new RequestResponseSession runs the request. Replies and signals coming back
 * pass through a wrapping listener that applies a status code and any "Response:"-prefixed
 * attributes as headers. The attribute map is the shared channel: handlers write status and header
 * entries into it, and the response side reads them.
 */
package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpHeaders.Names;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

import static com.google.common.base.Preconditions.checkArgument;
import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;

public abstract class RequestResponseTransport extends AbstractTransport {

    /**
     * Key under which finishRequest stores the AvastClientInfo built for the request, so code
     * reading the attribute map later can find it.
     */
    public static final String AVAST_CLIENT_INFO_ATTRIBUTES_KEY = "_avast_client_info_";

    /**
     * Attribute keys starting with this are written as response headers by setHttpResponseHeaders
     * with the prefix cut off; e.g. "Response:Location" becomes the Location header.
     */
    public static final String HTTP_RESPONSE_HEADER_ATTR_PREFIX = "Response:";
    /**
     * Prefix for attribute keys holding copied request headers; e.g. "Request:Accept" holds a
     * String for one value or the List for several.
     */
    public static final String HTTP_REQUEST_HEADER_ATTR_PREFIX = "Request:";

    /**
     * Attribute key for an Integer status code; when present it replaces the status of a normal
     * response, and a 3xx code then requires a Response:Location attribute.
     */
    public static final String HTTP_RESPONSE_STATUS = "HttpResponseStatus";

    /** Attribute keys of well-known response headers */
    public static final Set<String> HTTP_RESPONSE_HEADERS = Sets.newHashSet(HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.CONTENT_ENCODING,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.CONTENT_LANGUAGE,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.CONTENT_TYPE,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.LOCATION,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.EXPIRES,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.SET_COOKIE,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.SET_COOKIE2,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.COOKIE,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.CACHE_CONTROL,
                                                                            HTTP_RESPONSE_HEADER_ATTR_PREFIX + HttpHeaders.Names.LAST_MODIFIED);

    /**
     * Path prefix tested by the default matchPrefix with String.startsWith.
     */
    public final String prefix;

    /**
     * Names of the request headers to copy into attributes; null means every header present on the
     * request is copied.
     */
    public final List<String> requestHeadersAsAttributes;

    private final ExecutorService executor;

    /**
     * Handlers keyed by integer, passed to every session this transport creates and to
     * TransportUtils.channelEvent for connection events.
     */
    private final Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap;

    private final TimeMeterRequestJob.Listener requestTimeMeter;

    public RequestResponseTransport(TransportContext transportContext) {
        this(null, null, transportContext);
    }

    public RequestResponseTransport(String prefix, List<String> requestHeadersAsAttributes, TransportContext transportContext) {
        this.prefix = prefix;

        // Copied into a new list so later changes to the caller's list don't change which headers
        // are read.
        if (requestHeadersAsAttributes != null) {
            this.requestHeadersAsAttributes = Lists.newArrayList();
            this.requestHeadersAsAttributes.addAll(requestHeadersAsAttributes);
        } else {
            this.requestHeadersAsAttributes = null;
        }

        // Thread pool, handler map and timer are read once from the context and shared by all
        // sessions this transport creates.
        this.executor = transportContext.getApplicationContext().getRequestThreadPool();
        this.requestHandlerMap = transportContext.getRequestHandlerMap();
        this.requestTimeMeter = transportContext.getRequestTimeMeter();
    }

    @Override
    public RequestWorker handleRequest(Object req, final Connection connection, final ResponseListener responseListener, final Map<String, Object> attributes) throws Exception {
        HttpRequest request = (HttpRequest)req;

        // Headers are copied before matching so matchPrefix overrides and getRequestBuilder can
        // already read them from attributes.
        setAttributesFromHttpRequestHeaders(request, attributes);

        final String uri = request.getUri();

        // Decoding drops the query string, so "/scan?x=1" yields the path "/scan" for matching.
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        final String uriPath = queryStringDecoder.getPath();

        Object match = matchPrefix(connection, request, uriPath);
        // A match is any non-null value other than Boolean.FALSE; it is handed on to
        // getRequestBuilder, so subclasses may return richer match data than a Boolean.
        if(match != null && !Boolean.FALSE.equals(match)) {
            return handleNoKeepAliveRequest(
                connection,
                uri,
                uriPath,
                request,
                match,
                new ResponseListener() {

                    @Override
                    public Object onResponse(Object response) throws Exception {
                        // Before the caller's listener sees the response, the status attribute and
                        // all Response: attributes are applied to it.
                        HttpResponse httpResponse = (HttpResponse)response;
                        // set response status and headers
                        HttpResponse responseWithStatus = setHttpResponseStatus(httpResponse, attributes);
                        setHttpResponseHeaders(responseWithStatus, attributes);

                        return responseListener.onResponse(responseWithStatus);
                    }

                    @Override
                    public Object onSignal(Signal signal) throws Signal {
                        // A signal the caller's listener rethrows is turned into an HTTP response
                        // with the signal id as status, so it reaches the client as a reply
                        // instead of propagating; a value returned normally passes through
                        // unchanged.
                        try {
                            return responseListener.onSignal(signal);
                        } catch(Signal signal2) {
                            return setHttpResponseStatus(signal2, attributes);
                        }
                    }

                    @Override
                    public Object onError(Throwable error) throws Throwable {
                        // Errors are forwarded untouched, with no status or headers applied.
                        return responseListener.onError(error);
                    }
                },
                attributes);
        }

        // No match (null or Boolean.FALSE) means this transport does not handle the request.
        return null;
    }

    /**
     * Returns the single value of a copied request header, or null if absent; throws
     * IllegalArgumentException when several values arrived, since those are stored as a List.
     */
    public static String getSingleHeaderValue(Map<String, Object> attributes, String headerName) {
        Object value = attributes.get(HTTP_REQUEST_HEADER_ATTR_PREFIX + headerName);

        if (value == null)
            return null;

        checkArgument(!(value instanceof Iterable));
        return value.toString();
    }

    /**
     * Returns all values of a copied request header as strings: empty when absent, a lazy view
     * converting each element with toString (keeping nulls) when several were stored, or a
     * one-element list otherwise.
     */
    public static Iterable<String> getHeaderValues(Map<String, Object> attributes, String headerName) {
        Object value = attributes.get(HTTP_REQUEST_HEADER_ATTR_PREFIX + headerName);

        if (value == null)
            return Collections.emptyList();

        if (value instanceof Iterable) {
            Iterable<Object> values = (Iterable<Object>) value;
            return Iterables.transform(values, new Function<Object, String>() {
                @Override
                public String apply(@Nullable Object input) {
                    return input == null ? null : input.toString();
                }
            });
        }

        return Collections.singletonList(value.toString());
    }

    /**
     * Without the status attribute the status the handler set stays. E.g. an attribute of 302 sets
     * 302 Found and then requires a Response:Location attribute, else IllegalArgumentException is
     * thrown.
     */
    private static HttpResponse setHttpResponseStatus(HttpResponse httpResponse, Map<String, Object> attributes) {
        if(attributes.containsKey(HTTP_RESPONSE_STATUS)) {
            // The cast unboxes, so the stored value must be an Integer.
            int code = (int)attributes.get(HTTP_RESPONSE_STATUS);

            httpResponse.setStatus(HttpResponseStatus.valueOf(code));

            if (isRedirect(code)) {
                checkHttpRedirect(attributes);
            }
        }

        return httpResponse;
    }

    /**
     * Builds a fresh HTTP/1.1 response whose status is the signal id, e.g. Signal(404) gives 404
     * Not Found; the status attribute is not consulted here.
     */
    public static HttpResponse setHttpResponseStatus(Signal signal, Map<String, Object> attributes) {
        int code = signal.getId();
        HttpResponse httpResponse = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.valueOf(code));

        if (isRedirect(code)) {
            checkHttpRedirect(attributes);
        }

        return processSignal(httpResponse, attributes, signal);
    }

    private static HttpResponse processSignal(HttpResponse httpResponse, Map<String, Object> attributes, Signal signal) {

        // With a payload the body is sent as application/octet-stream; without one the body is
        // empty and Content-Length is 0.
        ChannelBuffer payload = signal.getPayload();
        if(payload != null) {
            httpResponse.setContent(payload);
            httpResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/octet-stream");

            // The readable part is what is sent, e.g. "5" for a fresh 5-byte copied buffer.
            int contentLength = payload.readableBytes();
            httpResponse.headers().set(Names.CONTENT_LENGTH, "" + contentLength);
        } else {
            httpResponse.headers().set(Names.CONTENT_LENGTH, 0);
        }

        // Runs after the content headers are set, so a Response:Content-Type attribute replaces
        // the octet-stream type.
        setHttpResponseHeaders(httpResponse, attributes);

        return httpResponse;
    }

    /**
     * Throws IllegalArgumentException when a redirect status has no Response:Location attribute to
     * send with it.
     */
    private static void checkHttpRedirect(Map<String, Object> attributes) {
        final String headerName = HttpHeaders.Names.LOCATION;

        final String locationHeader = HTTP_RESPONSE_HEADER_ATTR_PREFIX + headerName;

        checkArgument(attributes.containsKey(locationHeader),
                locationHeader + " header missing in attributes");
    }

    /**
     * True for 300 through 399; e.g. 399 counts, 400 does not.
     */
    private static boolean isRedirect(int code) {
        return code >= 300 && code < 400;
    }


    /**
     * Builds an empty 404 reply carrying any Response: attributes as headers.
     */
    @Deprecated
    public static Object createNotFoundResponse(Map<String, Object> attributes) {
        HttpResponse response = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.NOT_FOUND);

        response.headers().set(Names.CONTENT_LENGTH, 0);

        setHttpResponseHeaders(response, attributes);

        return response;
    }

    /**
     * Each attribute whose key begins with Response: becomes a header named by the rest of the
     * key. Iterable values add one header line per element, keeping earlier values; other values
     * replace the header. E.g. Response:Set-Cookie holding two strings yields two Set-Cookie
     * lines.
     */
    private static void setHttpResponseHeaders(HttpResponse httpResponse, Map<String, Object> attributes) {
        for(Entry<String, Object> entry: attributes.entrySet()) {
            if(entry.getKey().startsWith(HTTP_RESPONSE_HEADER_ATTR_PREFIX)) {
                // process response header attributes
                if (entry.getValue() != null && Iterable.class.isAssignableFrom(entry.getValue().getClass())) {
                    Iterable<?> values = (Iterable<?>)entry.getValue();
                    for (Object value: values) {
                        httpResponse.headers().add(stripResponseHeaderPrefix(entry.getKey()), value);
                    }
                } else {
                    httpResponse.headers().set(stripResponseHeaderPrefix(entry.getKey()), entry.getValue());
                }
            }
        }
    }

    protected void setAttributesFromHttpRequestHeaders(HttpRequest httpRequest, Map<String, Object> attributes) {
        // With no configured list every header name on the request is copied; otherwise only the
        // listed names, and those absent from the request are skipped.
        Iterable<String> headerNames = requestHeadersAsAttributes == null ?
            httpRequest.headers().names() : requestHeadersAsAttributes;

        for (String headerName : headerNames) {
            setAttributeFromHeader(httpRequest, attributes, headerName);
        }
    }

    private void setAttributeFromHeader(HttpRequest httpRequest, Map<String, Object> attributes, String headerName) {
        List<String> headerValues = httpRequest.headers().getAll(headerName);

        if (headerValues == null || headerValues.isEmpty())
            return;

        Object attrValue;

        // One value is stored as the String itself and several as the List, which is why
        // getSingleHeaderValue rejects Iterables; e.g. two Accept lines give a two-element List.
        if (headerValues.size() == 1)
            attrValue = headerValues.get(0);
        else
            attrValue = headerValues;

        attributes.put(HTTP_REQUEST_HEADER_ATTR_PREFIX + headerName, attrValue);
    }

    private static String stripResponseHeaderPrefix(String attributeKey) {
        // Cuts the leading "Response:" (9 characters) from the key; callers have already checked
        // the prefix.
        return attributeKey.substring(HTTP_RESPONSE_HEADER_ATTR_PREFIX.length());
    }

    /**
     * Default match is the Boolean from startsWith; subclasses may override and return any object
     * to pass to getRequestBuilder.
     */
    protected Object matchPrefix(Connection connection, HttpRequest request, String uriPath) {
        return uriPath.startsWith(prefix);
    }

    private RequestWorker handleNoKeepAliveRequest(Connection connection, String uri, String uriPath, HttpRequest request, Object match, ResponseListener responseListener, final Map<String, Object> attributes) throws Exception {

        // The subclass decides guid, query type and optional handler for this request.
        RequestBuilder requestBuilder = getRequestBuilder(connection, uriPath, request, attributes, match);

        return finishRequest(connection, uri, request, requestBuilder, responseListener, attributes);
    }

    private RequestWorker finishRequest(Connection connection, String uri, HttpRequest request, RequestBuilder requestBuilder, ResponseListener responseListener,
            final Map<String, Object> attributes) throws Exception {

        int queryType = requestBuilder.queryType;
        byte[] guid = requestBuilder.guid;

        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.getUri());
        // Builder values replace the request's own method, path and query parameters only when
        // non-null.
        final String method = requestBuilder.method == null ? request.getMethod().getName() : requestBuilder.method;
        final String path = requestBuilder.path == null ? queryStringDecoder.getPath() : requestBuilder.path;
        final Map<String, List<String>> parameters = requestBuilder.parameters == null ? queryStringDecoder.getParameters() : requestBuilder.parameters;

        //create avast client info
        AvastClientInfo avastClientInfo = new AvastClientInfo(guid, null, connection.getRemoteAddress(),
                new XForwardedForGuesser(attributes));

        // Each request gets a new session sharing the transport's thread pool, handler map and
        // timer; keep-alive comes from the builder.
        RequestResponseSession session = createRequestResponseSession(avastClientInfo, connection, requestBuilder.isKeepAlive());

        // Stored before dispatch so the handler can read the client info from attributes.
        attributes.put(AVAST_CLIENT_INFO_ATTRIBUTES_KEY, avastClientInfo);

        ChannelBuffer payload = request.getContent();

        // An explicit handler from the builder is used directly; otherwise the session is given
        // the query type to choose by.
        if (requestBuilder.handler != null) {
            return session.handleRequest(payload, parameters, uri, method, path, responseListener, attributes, connection.getOpened(), requestBuilder.handler);
        }

        return session.handleRequest(queryType, payload, parameters, uri, method, path, responseListener, attributes, connection.getOpened());
    }

    /**
     * Supplies routing data for a matched request; match is the non-null, non-FALSE value from
     * matchPrefix.
     */
    protected abstract RequestBuilder getRequestBuilder(Connection connection, String uriPath, HttpRequest request, Map<String, Object> attributes, Object match) throws Exception;

    private RequestResponseSession createRequestResponseSession(AvastClientInfo clientInfo, Connection connection, boolean keepAlive) {
        return new RequestResponseSession(clientInfo, connection, executor, requestHandlerMap, requestTimeMeter, keepAlive);
    }

    @Override
    public List<EventJob> channelEvent(CloudEvent e, Connection connection) {
        // Connection events go to every registered handler through TransportUtils.
        return TransportUtils.channelEvent(requestHandlerMap.values(), e, connection);
    }

    /**
     * Mutable holder of per-request routing data: guid, query type, optional handler, and method,
     * path and parameters that replace the request's own when non-null; keepAlive defaults to
     * false.
     */
    public static class RequestBuilder {
        private byte[] guid;
        private int queryType;
        private RequestHandler<ChannelBuffer, ?> handler;
        private Map<String, List<String>> parameters;
        private String method;
        private String path;
        private boolean keepAlive = false;

        public byte[] getGuid() {
            return guid;
        }

        public RequestHandler<ChannelBuffer, ?> getHandler() {
            return handler;
        }

        public String getMethod() {
            return method;
        }

        public Map<String, List<String>> getParameters() {
            return parameters;
        }

        public String getPath() {
            return path;
        }

        public int getQueryType() {
            return queryType;
        }

        public RequestBuilder setGuid(byte[] guid) {
            this.guid = guid;
            return this;
        }

        public RequestBuilder setQueryType(int queryType) {
            this.queryType = queryType;
            return this;
        }

        public RequestBuilder setHandler(RequestHandler<ChannelBuffer, ChannelBuffer> handler) {
            this.handler = handler;
            return this;
        }

        public RequestBuilder setParameters(Map<String, List<String>> parameters) {
            this.parameters = parameters;
            return this;
        }

        public RequestBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        public RequestBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        public boolean isKeepAlive() {
            return keepAlive;
        }
        
        public RequestBuilder setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

    }
}
