package com.avast.cloud.mr;

import com.avast.clockwork.AbstractTransformer;
import com.avast.clockwork.Context;

/**
 * Passes each record on unchanged, for a job whose records go straight to its partitioner.
 */
public class IdentityTransformer<K, V> extends AbstractTransformer<K, V, K, V> {

    @Override
    public void transform(K key, V value, Context context) throws Exception {
        context.write(key, value);
    }
}
