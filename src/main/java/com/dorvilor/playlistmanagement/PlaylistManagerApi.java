/*
 * Empty interface; IArtisanService.getPlaylistManager returns the service's playlist manager under
 * this type.
 */
package com.dorvilor.playlistmanagement;

public interface PlaylistManagerApi {
}
