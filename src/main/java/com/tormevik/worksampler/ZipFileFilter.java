package com.tormevik.worksampler;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the zip files of the outbox.
 */
public class ZipFileFilter implements FileFilter {

	public ZipFileFilter(WSApplication app) {
	}

	@Override
	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(".zip");
	}
}
