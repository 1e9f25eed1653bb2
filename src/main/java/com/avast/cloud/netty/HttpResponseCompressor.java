/*
 * Decides for each HTTP response whether Netty's content compressor should encode it. Only
 * responses whose declared length reaches a minimum and whose content type is in a configured set
 * get an encoder; everything else passes through unencoded.
 */
package com.avast.cloud.netty;

import java.util.HashSet;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseCompressor extends HttpContentCompressor {
	private static final Logger logger = LoggerFactory.getLogger(HttpResponseCompressor.class);

	public static final long DEFAULT_CONTENT_LENGTH = 0L;
	public static final long DEFAULT_MINIMUM_CONTENT_LENGTH = 10000L;
	public static final String DEFAULT_MIME = "application/octet-stream";

	private long minContentLength = DEFAULT_MINIMUM_CONTENT_LENGTH;
	private Set<String> mimes = new HashSet<String>();

    public HttpResponseCompressor(long minContentLength, Set<String> mimes) {
    	super();

    	// A zero or negative minimum becomes 0, which lets every length pass the check; for
    	// example -5 yields 0.
    	this.minContentLength = minContentLength > 0 ? minContentLength : DEFAULT_CONTENT_LENGTH;

    	if (mimes != null) {
    		// A null set keeps the empty default, so no response matches and nothing is
    		// compressed.
    		this.mimes = mimes;
    	}

		logger.info("Initialized http response compressor. minContentLength={}, mimes={}", minContentLength, mimes);
    }

    /**
	 * Every response goes through super.writeRequested, which takes its own request's
	 * Accept-Encoding off the queue; only a qualifying one gets an encoder here.
	 */
    @Override
	protected EncoderEmbedder<ChannelBuffer> newContentEncoder(HttpMessage msg, String acceptEncoding) throws Exception {
		if (msg instanceof HttpResponse) {
			// A response without Content-Length counts as length 0, so it is compressed only when
			// the minimum is 0.
			long contentLength = HttpHeaders.getContentLength(msg, DEFAULT_CONTENT_LENGTH);
			// The type is matched exactly against the set, so "text/html; charset=utf-8" does not
			// match an entry "text/html"; a missing header counts as application/octet-stream.
			String mime = HttpHeaders.getHeader(msg, HttpHeaders.Names.CONTENT_TYPE, DEFAULT_MIME);

			if (contentLength >= minContentLength && mimes.contains(mime)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Compressing response message, length={}, mime={}", contentLength, mime);
				}

				return super.newContentEncoder(msg, acceptEncoding);
			}
		}

		// Unmatched responses pass on unchanged.
		return null;
	}

}
