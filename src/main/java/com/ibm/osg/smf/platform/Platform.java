package com.ibm.osg.smf.platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The storage of bundle files and data areas: a folder that holds
 * a folder for each bundle. Bundles need not survive a restart, so
 * the storage is a new temporary folder.
 */
public class Platform {

	File root;

	/**
	 * Creates the storage in a new temporary folder.
	 */
	public Platform() throws IOException {
		root = File.createTempFile("smf", ".storage");
		root.delete();
		root.mkdirs();
	}

	/**
	 * Copies the content of a bundle into the storage and returns
	 * the stored file. Each generation of a bundle has its own file.
	 */
	public BundleFile store(long id, int generation, InputStream in) throws IOException {
		File f = new File(getFolder(id), "bundle" + generation + ".jar");
		OutputStream out = new FileOutputStream(f);
		try {
			copy(in, out);
		}
		finally {
			out.close();
			in.close();
		}
		return new BundleFile(f);
	}

	/**
	 * Returns the data area of a bundle, a folder that exists.
	 */
	public File getDataFolder(long id) {
		File f = new File(getFolder(id), "data");
		f.mkdirs();
		return f;
	}

	File getFolder(long id) {
		File f = new File(root, String.valueOf(id));
		f.mkdirs();
		return f;
	}

	/**
	 * Deletes the storage with all its bundle files and data areas.
	 */
	public void delete() {
		delete(root);
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] data = new byte[4096];
		int n;
		while ((n = in.read(data)) != -1)
			out.write(data, 0, n);
	}

}
