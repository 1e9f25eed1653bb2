// Stand-in for the syringe library (not served by any registry).
package com.avast.syringe.config;

/**
 * A reference whose target is set after construction.
 */
public class MutableReference<T> {
    private volatile T target;

    public T get() {
        return target;
    }

    public void set(T target) {
        this.target = target;
        afterSet(target);
    }

    protected void afterSet(T target) {
    }
}
