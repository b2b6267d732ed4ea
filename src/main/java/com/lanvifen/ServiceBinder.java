/*
 * Generic, so each service hands out a binder typed to itself; getService returns the instance
 * passed at construction, never a copy.
 */
package com.lanvifen;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; bound clients take the service from it.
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
