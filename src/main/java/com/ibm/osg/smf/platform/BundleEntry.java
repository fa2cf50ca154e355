package com.ibm.osg.smf.platform;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An entry of a bundle file.
 */
public class BundleEntry {

	byte[] data;

	BundleEntry(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns a stream of the entry's content.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

}
