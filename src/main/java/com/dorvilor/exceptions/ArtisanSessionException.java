/*
 * Unchecked exception that carries only a message.
 */
package com.dorvilor.exceptions;

public class ArtisanSessionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ArtisanSessionException(String message) {
		super(message);
	}
}
