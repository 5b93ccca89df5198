/*
 * Resolves each name against the context's files directory and reads or writes the whole file as
 * UTF-8 text.
 */
package com.dorvilor.files;

import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the files in the app's files dir.
 */
public class FileManagerImpl implements FileManager {

	private final IArtisanService service;

	public FileManagerImpl(IArtisanService service) {
		this.service = service;
	}

	@Override
	public String readFile(String name) {
		File file = new File(service.getContext().getFilesDir(), name);
		if (!file.exists()) {
			return null;
		}
		try {
			// A read error returns null, just like a missing file, so callers cannot tell the two
			// apart; the error is only logged.
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			ArtisanDebug.e("Could not read " + file + ": " + e);
			return null;
		}
	}

	@Override
	public void writeFile(String name, String text) {
		File file = new File(service.getContext().getFilesDir(), name);
		try {
			// Files.write creates the file or truncates an existing one; a failure is logged and
			// never thrown to the caller.
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			ArtisanDebug.e("Could not write " + file + ": " + e);
		}
	}
}
