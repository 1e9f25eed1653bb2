// Stand-in for the syringe library (not served by any registry). This replacement never wraps a
// provider into a singleton, so unwrapping gives the provider itself.
package com.avast.syringe;

public class SingletonProviderFactory {
    public static <T> Provider<T> unwrap(Provider<T> provider) {
        return provider;
    }
}
