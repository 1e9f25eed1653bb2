/*
 * Builds a GenericLogEventSpiller whose events go to a Partitioner made from the configured
 * partition function, so that function routes each spilled event. eventClass and partitionFunction
 * are required; the executor may stay null.
 */
package com.avast.cloud.log;

import com.avast.cloud.part.PartitionFunction;
import com.avast.cloud.part.Partitioner;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;
import com.google.protobuf.MessageLite;

import java.util.concurrent.ExecutorService;

/**
 * Factory creating a {@link GenericLogEventSpiller} backed by a {@link Partitioner}.
 *
 * @param <T> event type
 */
public class LogServerSpillerFactory<T extends MessageLite> implements Provider<GenericLogEventSpiller<T>> {

    @ConfigProperty(optional = true)
    private ExecutorService executor = null;

    @ConfigProperty
    private Class<T> eventClass = null;

    @ConfigProperty
    private PartitionFunction<T, ?> partitionFunction = null;

    public GenericLogEventSpiller<T> createSpiller() throws Exception {
        // A new partitioner and spiller are created on every call; nothing is cached.
        Partitioner<T,?> partitioner = new Partitioner<>(partitionFunction);

        return new GenericLogEventSpiller<T>(eventClass, partitioner, executor);
    }

    @Override
    public GenericLogEventSpiller<T> getInstance() throws Exception {
        return createSpiller();
    }

}
