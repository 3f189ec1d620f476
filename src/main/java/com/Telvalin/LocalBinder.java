package com.Telvalin;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound caller in this process the service itself.
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
