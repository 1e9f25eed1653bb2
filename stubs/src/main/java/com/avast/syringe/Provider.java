// Stand-in for the syringe library's provider type (not served by any registry).
package com.avast.syringe;

public interface Provider<T> {
    T getInstance() throws Exception;
}
