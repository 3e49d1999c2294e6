package com.elratec.djlilyalanwalker;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands the service itself to a bound client.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
