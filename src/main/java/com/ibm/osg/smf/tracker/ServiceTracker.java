package com.ibm.osg.smf.tracker;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the services registered under a class name.
 */
public class ServiceTracker extends org.osgi.util.tracker.ServiceTracker {

	/**
	 * Creates a tracker of the services registered under clazz.
	 */
	public ServiceTracker(BundleContext context, String clazz, ServiceTrackerCustomizer customizer) {
		super(context, clazz, customizer);
	}

}
