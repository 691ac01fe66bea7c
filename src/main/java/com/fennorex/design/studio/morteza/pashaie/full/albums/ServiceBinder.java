package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; weak, so the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
