/*
 * Unpacks a batch of sorted records and feeds every key-value pair to a subclass, one pair at a
 * time, through sendToExecution. Pairs are sent in the order the records and their values appear
 * in the batch. Keys and values arrive as ByteStrings and are decoded with the configured
 * deserializers.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.proto.Mr;
import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SortedRecordsHandler<K, V, R>
    extends AbstractRequestHandler<Mr.SortedRecords, R> {

  public static final Logger LOGGER = LoggerFactory.getLogger(SortedRecordsHandler.class);

  @ConfigProperty
  private Function<ByteString, K> keyDeserializer;

  @ConfigProperty
  private Function<ByteString, V> valueDeserializer;

  protected SortedRecordsHandler(boolean async, boolean oneway) {
    super(async, oneway);
  }

  @Override
  protected R handleRequest_(RequestContext requestContext, Mr.SortedRecords sortedRecords) throws Exception {
    List<Mr.Record> records = sortedRecords.getRecordsList();

    LOGGER.debug("Sorted records received (#records={})", records.size());

    for (Mr.Record record : records) {
      ByteString keyData = record.getKey();
      // Each key is decoded once and reused for all its values. An exception from a deserializer
      // or from sendToExecution stops the batch, and the pairs sent before it stay sent.
      K key = keyDeserializer.apply(keyData);

      List<Mr.Value> values = record.getValuesList();
      for (Mr.Value value : values) {
        V v = valueDeserializer.apply(value.getData());
        sendToExecution(requestContext, key, v);
      }
    }

    LOGGER.debug("Sorted records processed (#records={})", records.size());
    return null;
  }

  protected abstract void sendToExecution(RequestContext requestContext, K key, V value) throws Exception;
}
