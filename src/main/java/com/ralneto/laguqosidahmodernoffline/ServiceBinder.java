package com.ralneto.laguqosidahmodernoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to the screens that bind it; they read the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        this.serviceRef = new WeakReference<T>(service);
    }
}
