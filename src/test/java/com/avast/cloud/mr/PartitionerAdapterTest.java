package com.avast.cloud.mr;

import static org.junit.Assert.assertEquals;

import com.avast.clockwork.KeyValue;
import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;

public class PartitionerAdapterTest {

    @Test
    public void runsTheJobOfTheChosenHandler() throws Exception {
        final List<String> handled = new ArrayList<String>();
        final AbstractRequestHandler<KeyValue<String, String>, Void> handler = new AbstractRequestHandler<KeyValue<String, String>, Void>(false) {
            @Override
            protected Void handleRequest_(RequestContext requestContext, KeyValue<String, String> request) {
                handled.add(request.getKey() + "=" + request.getValue());
                return null;
            }
        };
        PartitionerAdapter<String, String> adapter = new PartitionerAdapter<String, String>((context, keyValue) -> handler,
                Executors.newSingleThreadExecutor());

        adapter.partition("k", "v", null);
        assertEquals(List.of("k=v"), handled);
    }
}
