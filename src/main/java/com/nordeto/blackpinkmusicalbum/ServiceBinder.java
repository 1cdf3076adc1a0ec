package com.nordeto.blackpinkmusicalbum;

import android.os.Binder;

/**
 * The binder a bound service returns: it hands the service itself to a caller in this process.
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
