// Replacement for RxCache (not served by the registries): a provider's answer, loaded or read from disk.
package io.rx_cache2;

public class Reply<T> {
    private final T data;

    public Reply(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
