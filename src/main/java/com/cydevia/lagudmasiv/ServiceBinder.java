package com.cydevia.lagudmasiv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. The service is held weakly, so a client that keeps the binder
 * after unbinding does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
