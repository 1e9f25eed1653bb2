package com.avast.cloud;

/**
 * Factory to create a {@see com.avast.cloud.Transport}.
 */
public interface TransportFactory {
    /**
     * Creates a {@see com.avast.cloud.Transport} from the supplied context.
     * @param transportContext context
     * @return new instance of {@see com.avast.cloud.Transport}
     * @throws Exception
     */
    Transport createTransport(TransportContext transportContext) throws Exception;
}
