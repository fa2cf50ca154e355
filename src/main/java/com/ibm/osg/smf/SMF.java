package com.ibm.osg.smf;

import java.io.IOException;

import org.osgi.framework.BundleException;

/**
 * The Service Management Framework as the console drives it:
 * launched, shut down and closed.
 */
public class SMF {

	public Framework framework;

	boolean active = false;

	/**
	 * Creates the framework with its system bundle.
	 */
	public SMF() throws IOException, BundleException {
		framework = new Framework();
	}

	/**
	 * Returns the system bundle's context.
	 */
	public BundleContext getBundleContext() {
		return framework.systemBundle.context;
	}

	/**
	 * Launches the framework: starts again the bundles that were
	 * started when it was shut down.
	 */
	public void launch() {
		active = true;
		Bundle[] bundles = (Bundle[]) getBundleContext().getBundles();
		for (int i = 1; i < bundles.length; i++) {
			if ("true".equals(bundles[i].metadata.get("autostart"))) {
				try {
					bundles[i].start(Bundle.START_TRANSIENT);
				}
				catch (BundleException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shuts the framework down: stops every bundle but the system
	 * bundle, whose services stay.
	 */
	public void shutdown() {
		active = false;
		Bundle[] bundles = (Bundle[]) getBundleContext().getBundles();
		for (int i = bundles.length - 1; i > 0; i--) {
			try {
				bundles[i].stop(Bundle.STOP_TRANSIENT);
			}
			catch (BundleException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shuts the framework down and deletes its storage.
	 */
	public void close() {
		shutdown();
		framework.platform.delete();
	}

	/**
	 * Returns true while the framework is launched.
	 */
	public boolean isActive() {
		return active;
	}

}
