package com.obvadex.petterapps.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients so they can reach the service object. The reference is weak so a
 * binder kept by a client does not keep a destroyed service alive.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    ServiceBinder(final T service) {
        this.service = new WeakReference<>(service);
    }
}
