/*
 * Guesses the client's address from the "Request:X-Forwarded-For" entry of a header map. The
 * constructor parses that entry once into a flat list of comma-separated parts. When the entry
 * holds a list of header values, the parts keep their header order. guess() then reads this list
 * from the end back to the start and returns the first literal address that is not loopback,
 * link-local, wildcard or site-local.
 */
package com.avast.cloud;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XForwardedForGuesser implements OriginatingIpGuesser {
    private static final Logger LOGGER = LoggerFactory.getLogger(XForwardedForGuesser.class);
    private static final String X_FORWARDED_FOR_HEADER_NAME = "Request:X-Forwarded-For";

    private final Map<String, Object> headers;

    /**
     * Filled once by the constructor and not changed afterwards; it is empty when the header key
     * is absent.
     */
    private final List<String> xForwardedForAddresses;

    public XForwardedForGuesser(Map<String, Object> headers) {
        this.headers = headers;
        // The headers field must be assigned before this call, because parsing reads it.
        xForwardedForAddresses = parseAllXForwardedForHeaders();
    }

    @Override
    public Optional<InetAddress> guess() {
        // Scans from the last address backwards and returns the first literal one that is not
        // loopback, link-local, wildcard or site-local. If none qualifies, the result is absent.
        ListIterator<String> iterator = xForwardedForAddresses.listIterator(xForwardedForAddresses.size());
        while (iterator.hasPrevious()) {
            String address = iterator.previous();
            Optional<InetAddress> convertedAddress = convertToInetAddress(address);
            if (convertedAddress.isPresent()) {
                InetAddress inetAddress = convertedAddress.get();
                if (isNotLocal(inetAddress)) {
                    return Optional.of(inetAddress);
                }
            }
        }
        return Optional.absent();
    }

    private List<String> parseAllXForwardedForHeaders() {
        if (headers.containsKey(X_FORWARDED_FOR_HEADER_NAME)) {
            LOGGER.debug("HTTP header {} detected", X_FORWARDED_FOR_HEADER_NAME);
            Object headerValue = headers.get(X_FORWARDED_FOR_HEADER_NAME);
            List<String> result = new ArrayList<String>();
            if (headerValue instanceof String) {
                result.addAll(parseXForwardedForHeader((String) headerValue));
            } else if (headerValue instanceof List) {
                for (String oneHeaderValue : (List<String>) headerValue) {
                    result.addAll(parseXForwardedForHeader(oneHeaderValue));
                }
            } else {
                // Any other value type leaves the result empty after this warning, so guess() will
                // return absent.
                LOGGER.warn("Unexpected type of attribute: {}", headerValue.getClass());
            }
            LOGGER.debug("{}: {}", X_FORWARDED_FOR_HEADER_NAME, Joiner.on(", ").join(result));
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Splits at every comma and trims each part, keeping empty parts; for example "a, ,b" gives
     * ["a", "", "b"], and a value with no comma gives a one-element list.
     */
    private List<String> parseXForwardedForHeader(String headerValue) {
        List<String> result = new ArrayList<String>();

        int partStart = 0;
        int partEnd = headerValue.indexOf(",");
        while (partEnd != -1) {
            result.add(headerValue.substring(partStart, partEnd).trim());
            partStart = partEnd + 1;
            partEnd = headerValue.indexOf(",", partStart);
        }
        // The loop only adds parts that end at a comma, so the text after the last comma is added
        // here.
        result.add(headerValue.substring(partStart).trim());
        return result;
    }

    /**
     * A part that is not a literal address becomes absent instead of ending the scan; names are
     * not looked up.
     */
    private Optional<InetAddress> convertToInetAddress(String address) {
        try {
            return Optional.of(InetAddresses.forString(address));
        } catch (IllegalArgumentException ex) {
            LOGGER.debug("Address cannot be converted to IP address", ex);
            return Optional.absent();
        }
    }

    private boolean isNotLocal(InetAddress address) {
        return !address.isLoopbackAddress() && !address.isLinkLocalAddress()
                && !address.isAnyLocalAddress() && !address.isSiteLocalAddress();
    }
}
