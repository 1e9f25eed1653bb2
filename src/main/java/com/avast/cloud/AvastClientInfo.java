/*
 * Holds a client's identifiers and connection address, and resolves the address a request came
 * from.
 */
package com.avast.cloud;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class AvastClientInfo implements Serializable {
    private final byte[] guid;
    private final byte[] clientSessionId;
    private final InetSocketAddress remoteAddress;
    private final OriginatingIpGuesser guesser;
    
    /**
     * The byte arrays are stored and later returned exactly as given, without copying.
     */
    public AvastClientInfo(byte[] guid, byte[] clientSessionId, InetSocketAddress remoteAddress, OriginatingIpGuesser guesser) {
        this.guid = guid;
        this.clientSessionId = clientSessionId;
        this.remoteAddress = remoteAddress;
        this.guesser = guesser;
    }
    public AvastClientInfo(byte[] guid, byte[] clientSessionId, InetSocketAddress remoteAddress) {
        this(guid, clientSessionId, remoteAddress, NoOpGuesser.INSTANCE);
    }
    
    public InetSocketAddress getRemoteAddress()
    {
        return remoteAddress;
    }
    public byte[] getGuid() {
        return guid;
    }
    public byte[] getClientId() {
        return clientSessionId;
    }
    /**
     * The guesser's answer wins; otherwise the socket's IP is used, which is absent when the
     * remote address is unresolved and getAddress returns null.
     */
    public Optional<InetAddress> getOriginatingAddress() {
    	Optional<InetAddress> address = guesser.guess();
    	if (!address.isPresent()) {
    		address = Optional.fromNullable(remoteAddress.getAddress());
    	}
    	return address;
    }
}
