/*
 * Configures the abstract map-reduce stub with SortedRecordsResponse as its response type, passing
 * false for both constructor flags.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.proto.Mr;
import com.avast.syringe.config.ConfigBean;

/**
 * MapReduce stub with synchronous responses.
 *
 * @see AbstractMapReduceStub
 *
 */
@ConfigBean
public class SynchronousMapReduceStub<K, V>
    extends AbstractMapReduceStub<K, V, Mr.SortedRecordsResponse> {

  public SynchronousMapReduceStub() {
    super(false, false);
  }
}
