/*
 * Hands a local service to bound clients through a weak reference, whose get gives null once the
 * service has been collected.
 */
package com.mivorio.dev794332.app1043106;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
