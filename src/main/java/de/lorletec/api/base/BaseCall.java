package de.lorletec.api.base;

/**
 * Return type for Retrofit API methods that BaseCallAdapterFactory runs at once: calling the
 * method sends the request, waits for the response and gives its body in data, or throws an
 * ApiException.
 */
public class BaseCall<T> {
    public final T data;

    public BaseCall(T data) {
        this.data = data;
    }
}
