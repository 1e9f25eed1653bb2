// Stand-in for the clockwork library's execution (not served by any registry).
package com.avast.clockwork;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a record through the transformers in order and then into the partitioner.
 */
public class Execution {

    private final List<AbstractTransformer> transformers;
    private final Partitioner partitioner;

    private Execution(List<AbstractTransformer> transformers, Partitioner partitioner) {
        this.transformers = transformers;
        this.partitioner = partitioner;
    }

    public static Builder newBuilder(List<? extends AbstractTransformer<?, ?, ?, ?>> transformers, Partitioner<?, ?> partitioner) {
        return new Builder(new ArrayList<AbstractTransformer>(transformers), partitioner);
    }

    public void execute(Object key, Object value, Object attachment) throws Exception {
        execute(0, key, value, attachment);
    }

    @SuppressWarnings("unchecked")
    private void execute(final int stage, Object key, Object value, final Object attachment) throws Exception {
        Context context = new Context() {
            @Override
            public void write(Object key, Object value) throws Exception {
                execute(stage + 1, key, value, attachment);
            }

            @Override
            public Object getAttachment() {
                return attachment;
            }
        };
        if (stage < transformers.size()) {
            transformers.get(stage).transform(key, value, context);
        } else {
            partitioner.partition(key, value, context);
        }
    }

    public static class Builder {

        private final List<AbstractTransformer> transformers;
        private final Partitioner partitioner;

        private Builder(List<AbstractTransformer> transformers, Partitioner partitioner) {
            this.transformers = transformers;
            this.partitioner = partitioner;
        }

        public Execution build() {
            return new Execution(transformers, partitioner);
        }
    }
}
