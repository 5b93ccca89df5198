/*
 * Registry entry that holds one ArtisanBlock for PowerHookManager.
 */
package com.dorvilor.powerhooks;

public class PowerHookBlock {

	private final ArtisanBlock block;

	public PowerHookBlock(ArtisanBlock block) {
		this.block = block;
	}

	public ArtisanBlock getBlock() {
		return block;
	}
}
