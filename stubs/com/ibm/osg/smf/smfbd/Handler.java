/*
 * Stand-in for the bundle developer's workbench, which serves smfbd:
 * URLs and is not here. smfbd:/<name> reads the file <name> from the
 * folder that the system property smfbd.dir names (the current folder
 * by default). Java uses this handler when the system property
 * java.protocol.handler.pkgs holds com.ibm.osg.smf.
 */
package com.ibm.osg.smf.smfbd;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The URL handler of the smfbd: protocol.
 */
public class Handler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		return new File(System.getProperty("smfbd.dir", "."), url.getPath()).toURI().toURL().openConnection();
	}

}
