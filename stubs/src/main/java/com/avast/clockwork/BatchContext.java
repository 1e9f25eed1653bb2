// Stand-in for the clockwork library's batch context (not served by any registry).
package com.avast.clockwork;

public interface BatchContext {
    BatchDescriptor getCurrentBatchDescriptor();
}
