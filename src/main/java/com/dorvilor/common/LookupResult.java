/*
 * Wraps a value that may be null, where present means non-null, so of(null) behaves like empty().
 * The protected constructor lets OptionalActivity subclass it.
 */
package com.dorvilor.common;

import java.util.NoSuchElementException;

/**
 * The outcome of a lookup: a value, or nothing when the value is null.
 */
public class LookupResult<T> {

	private final T value;

	protected LookupResult(T value) {
		this.value = value;
	}

	public static <T> LookupResult<T> of(T value) {
		return new LookupResult<T>(value);
	}

	public static <T> LookupResult<T> empty() {
		return new LookupResult<T>(null);
	}

	public boolean isPresent() {
		return value != null;
	}

	public T get() {
		// Throws rather than returning null, so callers check isPresent first.
		if (value == null) {
			throw new NoSuchElementException("No value present");
		}
		return value;
	}
}
