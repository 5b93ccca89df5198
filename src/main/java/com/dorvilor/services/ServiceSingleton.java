/*
 * Initialization-on-demand holder: INSTANCE is created when Holder is first loaded.
 */
package com.dorvilor.services;

public final class ServiceSingleton {

	private ServiceSingleton() {
	}

	public static final class Holder {
		public static final ServiceSingleton INSTANCE = new ServiceSingleton();
	}
}
