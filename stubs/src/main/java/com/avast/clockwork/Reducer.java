// Stand-in for the clockwork library's reducer (not served by any registry).
package com.avast.clockwork;

/**
 * Gets all values of one key and writes its output records to the context.
 */
public interface Reducer<KI, VI, KO, VO> {
    void reduce(KI key, Iterable<VI> values, Context context) throws Exception;
}
