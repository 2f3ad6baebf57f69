package com.JalreTec.mawa3ed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's own services: bound screens reach the service object through it.
 */
public class ServiceBinder< T > extends Binder
{
    public final WeakReference< T > serviceRef;

    public ServiceBinder( T service )
    {
        serviceRef = new WeakReference<>( service );
    }
}
