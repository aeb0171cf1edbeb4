/*
 * Callers must check serviceReference.get() for null, which it returns once the service object has
 * been garbage collected.
 */
package com.evretec.percussion.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind(), so a bound client can reach the service object
 * itself. The reference is weak, so a client holding the binder doesn't keep a destroyed service
 * alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
