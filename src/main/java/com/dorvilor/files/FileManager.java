/*
 * Contract for reading and writing whole named text files.
 */
package com.dorvilor.files;

/**
 * Text files kept by the SDK.
 */
public interface FileManager {

	/**
	 * @return the file's text, or null when there is no such file.
	 */
	String readFile(String name);

	void writeFile(String name, String text);
}
