/*
 * Two shared Jackson mappers, each created once when the class loads.
 */
package com.dorvilor.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared Jackson mappers. ObjectMapper is thread-safe once configured.
 */
public final class ObjectMapperProvider {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	/**
	 * Keeps Jackson's default settings, so unlike MAPPER it fails deserialization on unknown
	 * properties.
	 */
	private static final ObjectMapper SECONDARY_MAPPER = new ObjectMapper();

	private ObjectMapperProvider() {
	}

	/**
	 * The mapper for server and push JSON: unknown properties are ignored.
	 */
	public static ObjectMapper getMapper() {
		return MAPPER;
	}

	public static ObjectMapper getSecondaryMapper() {
		return SECONDARY_MAPPER;
	}
}
