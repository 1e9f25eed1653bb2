/*
 * Concrete map-reduce stub, set as asynchronous and one-way, with a Void result.
 */
package com.avast.cloud.mr;

import com.avast.syringe.config.ConfigBean;

@ConfigBean
public class MapReduceStub<K, V> extends AbstractMapReduceStub<K, V, Void> {

    public MapReduceStub() {
        super(true, true);
    }

}
