package com.mivorio.dev130378.app158042;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. It holds the service weakly, so a client that keeps the
 * binder does not keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
