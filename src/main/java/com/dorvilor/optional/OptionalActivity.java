/*
 * A LookupResult whose factories return the subclass type; the private constructor leaves of and
 * empty as the only ways to build one.
 */
package com.dorvilor.optional;

import com.dorvilor.common.LookupResult;

/**
 * An activity that may be absent, such as the last connected client.
 */
public class OptionalActivity<T> extends LookupResult<T> {

	private OptionalActivity(T value) {
		super(value);
	}

	public static <T> OptionalActivity<T> of(T value) {
		return new OptionalActivity<T>(value);
	}

	public static <T> OptionalActivity<T> empty() {
		return new OptionalActivity<T>(null);
	}
}
