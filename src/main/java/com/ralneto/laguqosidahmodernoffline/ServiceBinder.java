/*
 * Carries a weak link from a bound service to its clients.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a service hands to its clients. It holds the service weakly, so a client that keeps the
 * binder does not keep a destroyed service in memory.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() yields null once the service has been garbage-collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
