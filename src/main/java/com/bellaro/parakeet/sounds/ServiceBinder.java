/*
 * A Binder holding one service reference, which a client in the same process reaches directly
 * through getService.
 */
package com.bellaro.parakeet.sounds;

import android.os.Binder;

/**
 * Hands a bound service to its client in the same process.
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
