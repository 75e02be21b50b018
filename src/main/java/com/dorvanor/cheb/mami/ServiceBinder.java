/*
 * Carries a service reference out of onBind, so a connection in the same process can cast
 * getService() to the concrete service class.
 */
package com.dorvanor.cheb.mami;

import android.app.Service;
import android.os.Binder;

/**
 * What AudioService and AudioCacheService return from onBind; the connections take the service
 * itself from it. Both run in the app's own process.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
