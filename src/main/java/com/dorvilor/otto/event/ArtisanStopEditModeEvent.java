/*
 * A data-free event whose type alone is the signal to subscribers.
 */
package com.dorvilor.otto.event;

public class ArtisanStopEditModeEvent {
}
