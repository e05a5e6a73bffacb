package com.tormevik.worksampler;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the study archives of the outbox, WS_<folder>.zip.
 */
public class ArchiveFileFilter implements FileFilter {

	public ArchiveFileFilter(WSApplication app) {
	}

	@Override
	public boolean accept(File file) {
		return file.isFile() && file.getName().startsWith("WS_") && file.getName().endsWith(".zip");
	}
}
