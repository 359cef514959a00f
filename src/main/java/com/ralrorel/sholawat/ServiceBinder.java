/*
 * Wraps a service instance in a Binder so a local client can call the service directly through
 * getService.
 */
package com.ralrorel.sholawat;

import android.os.Binder;

/**
 * Returned by onBind, so that a caller in this process can reach the bound service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
