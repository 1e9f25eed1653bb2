// Stand-in for the maker's message logging library (not served by any registry).
package com.avast.log;

/**
 * Forwards to the logger set later; events logged before that are dropped.
 */
public class LazyMessageLogger implements MessageLogger {
    private volatile MessageLogger messageLogger;

    public void setMessageLogger(MessageLogger messageLogger) {
        this.messageLogger = messageLogger;
    }

    @Override
    public void log(Object event) {
        MessageLogger target = messageLogger;
        if (target != null) {
            target.log(event);
        }
    }
}
