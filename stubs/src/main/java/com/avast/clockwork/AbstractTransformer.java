// Stand-in for the clockwork library's transformer (not served by any registry).
package com.avast.clockwork;

/**
 * A stage of an execution: writes any number of output records to the context for each input.
 */
public abstract class AbstractTransformer<KI, VI, KO, VO> {
    public abstract void transform(KI key, VI value, Context context) throws Exception;
}
