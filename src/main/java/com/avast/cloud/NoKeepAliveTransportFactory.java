package com.avast.cloud;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import javax.annotation.PostConstruct;

/**
 * Transport that answers each cloud request in its own HTTP exchange.
 */
@ConfigBean("NoKeepAliveTransport")
public class NoKeepAliveTransportFactory implements TransportFactory {

    @ConfigProperty(optional = true)
    protected String globalEncKeyHex;

    @ConfigProperty(optional = true)
    protected String superSecret;

    @ConfigProperty(optional = true)
    protected boolean keepAlive;

    /**
     * Hands the keys on to MessageEncryption.decryptMsg, which the cloud transports call.
     */
    @PostConstruct
    public void handOnKeys() throws Exception {
        MessageEncryption.setKeys(globalEncKeyHex, superSecret);
    }

    @Override
    public Transport createTransport(TransportContext transportContext) throws Exception {
        return new NoKeepAliveTransport(transportContext, keepAlive);
    }
}
