package com.ibm.osg.smf.platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A bundle file in the storage: a jar whose entries can be read.
 */
public class BundleFile {

	File file;

	/**
	 * Creates the bundle file of the given jar.
	 */
	public BundleFile(File file) {
		this.file = file;
	}

	/**
	 * Returns the jar.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the named entry, or null where the file holds none.
	 */
	public BundleEntry getEntry(String name) {
		try {
			ZipFile zip = new ZipFile(file);
			try {
				ZipEntry entry = zip.getEntry(name);
				if (entry == null)
					return null;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				Platform.copy(zip.getInputStream(entry), data);
				return new BundleEntry(data.toByteArray());
			}
			finally {
				zip.close();
			}
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the file name.
	 */
	public String toString() {
		return file.getName();
	}

}
