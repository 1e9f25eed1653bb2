// Stand-in for the clockwork library's batch descriptor (not served by any registry).
package com.avast.clockwork;

/**
 * Names a batch; the project reads nothing from it.
 */
public interface BatchDescriptor {
}
