// Stand-in for the clockwork library's execution context (not served by any registry).
package com.avast.clockwork;

/**
 * Given to each stage of an execution: write passes a record on to the next stage.
 */
public interface Context {
    void write(Object key, Object value) throws Exception;

    /**
     * The object sent along with the record into the load balancer.
     */
    Object getAttachment();
}
