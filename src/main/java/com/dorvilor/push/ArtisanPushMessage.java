/*
 * Jackson model of a push message's outer object, holding only the payload.
 */
package com.dorvilor.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON of a push's com.dorvilor.EXTRA_MESSAGE extra: {"payload": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanPushMessage {

    @JsonProperty("payload")
    private ArtisanPushPayload payload;

    public ArtisanPushPayload getPayload() {
        return payload;
    }
}
