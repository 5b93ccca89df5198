/*
 * Stores host-app blocks by id in a static map shared by all callers, so registration and lookup
 * need no instance. The single instance exists only for the per-activity callbacks it inherits
 * from ActivityCallbacks, which are kept apart from the block map.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.utils.ActivityCallbacks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the blocks the host app registers, and per-activity callbacks run after each playlist
 * download.
 */
public class PowerHookManager extends ActivityCallbacks {

	private static final PowerHookManager INSTANCE = new PowerHookManager();
	/**
	 * ConcurrentHashMap lets registration and lookup run on different threads, but it throws
	 * NullPointerException on a null id.
	 */
	private static final Map<String, PowerHookBlock> blocks = new ConcurrentHashMap<String, PowerHookBlock>();

	private PowerHookManager() {
	}

	public static PowerHookManager getInstance() {
		return INSTANCE;
	}

	public static void registerBlock(String blockId, ArtisanBlock block) {
		// A second registration under the same id replaces the first block.
		blocks.put(blockId, new PowerHookBlock(block));
	}

	public static Map<String, PowerHookBlock> getAllBlocks() {
		// Returns the live map, not a copy, so later registrations show up in it.
		return blocks;
	}

	public static PowerHookBlock getBlock(String blockId) {
		// Returns null for an id that was never registered, and callers must handle that.
		return blocks.get(blockId);
	}
}
