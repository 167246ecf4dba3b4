package com.solledex.bester4;

import android.os.Binder;

/**
 * The binder a bound service returns, holding that service for the caller in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
