/*
 * Shared helper for transports that carry a request as Base64 text in a URI path.
 */
package com.avast.cloud;

import org.apache.commons.codec.binary.Base64;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public abstract class AbstractTransport implements Transport {

	/**
	 * The prefix is cut by its length without checking that it matches. One trailing encoded space
	 * is dropped before decoding, so "/q/QUJD%20" with prefix "/q/" decodes "QUJD" into a
	 * three-byte buffer.
	 */
	protected static ChannelBuffer decodePath(String uriPath, String prefix) {
		String base64request = uriPath.substring(prefix.length());

		if (base64request.endsWith("%20")) {
			base64request = base64request.substring(0, base64request.length() - 3);
		}

		byte[] decoded = Base64.decodeBase64(base64request);
		return ChannelBuffers.wrappedBuffer(decoded);
	}

}
