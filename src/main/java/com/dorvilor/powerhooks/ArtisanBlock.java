/*
 * Host-app code that the SDK runs when it is asked for the block id it was registered under.
 */
package com.dorvilor.powerhooks;

import android.content.Context;

import java.util.Map;

/**
 * Code of the host app that a push or the dashboard can run by its block id.
 */
public interface ArtisanBlock {

	/**
	 * In the power-hook push tests, data carries the push's PHP map for the named block.
	 */
	void execute(Map<String, String> data, Map<String, String> extraData, Context context);
}
