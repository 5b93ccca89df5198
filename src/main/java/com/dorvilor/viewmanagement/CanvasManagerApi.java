/*
 * Empty interface implemented by ArtisanCanvasManager and returned by
 * IArtisanService.getCanvasManager.
 */
package com.dorvilor.viewmanagement;

public interface CanvasManagerApi {
}
