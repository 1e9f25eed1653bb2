/*
 * Base for handlers that turn sorted records into map-reduce work. After injection, init builds a
 * LoadBalancer from the configured job name, transformers and partitioner. sendToExecution passes
 * each key and value to it along with the request context. init must run before any record
 * arrives, since balancer is null until then.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.AbstractTransformer;
import com.avast.clockwork.Execution;
import com.avast.clockwork.LoadBalancer;
import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.Partitioner;
import com.avast.clockwork.util.HashCodePartFunction;
import com.avast.cloud.RequestContext;
import com.avast.syringe.config.ConfigProperty;

import java.util.List;

import javax.annotation.PostConstruct;

/**
 * Abstract base class for MR job handlers. Distributes work to execution.
 */
public abstract class AbstractMapReduceStub<K, V, R> extends SortedRecordsHandler<K, V, R> {

    @ConfigProperty
    private String jobName;
    @ConfigProperty(optional = true)
    private int concurrency = Runtime.getRuntime().availableProcessors();
    @ConfigProperty(optional = true)
    private int maxQueueCapacity = 1000;

    @ConfigProperty
    private List<AbstractTransformer<?, ?, ?, ?>> transformers;

    @ConfigProperty
    private Partitioner partitioner;

    /**
     * Defaults to partitioning by the key's hash code.
     */
    @ConfigProperty(optional = true)
    private PartitionFunction<K, V, Integer> partitionFunction = (PartitionFunction) new HashCodePartFunction();

    /**
     * Volatile, so the balancer set in init is visible to the threads that call sendToExecution.
     */
    protected volatile LoadBalancer<K, V> balancer;

    public AbstractMapReduceStub(boolean async, boolean oneWay) {
        super(async, oneWay);
    }

    @PostConstruct
    public void init() {
        Execution.Builder executionBuilder = Execution.newBuilder(transformers, partitioner);
        balancer = new LoadBalancer(jobName, concurrency, maxQueueCapacity, executionBuilder, partitionFunction);
    }

    @Override
    protected void sendToExecution(RequestContext requestContext, K key, V value) throws Exception {
        balancer.send(key, value, requestContext);
    }

}
