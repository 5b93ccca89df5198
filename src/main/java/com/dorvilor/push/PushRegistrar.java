/*
 * Stores the push registration id it was constructed with; the service argument is not kept.
 */
package com.dorvilor.push;

import com.dorvilor.services.IArtisanService;

/**
 * Holds the push registration id the service started with.
 */
public class PushRegistrar {

    private final String registrationId;

    public PushRegistrar(IArtisanService service, String registrationId) {
        this.registrationId = registrationId;
    }
}
