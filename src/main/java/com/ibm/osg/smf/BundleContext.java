/*
 * Gives one bundle access to the framework; each Bundle creates its own context when it is
 * constructed. Install, lookup and listing work on a snapshot of the framework's shared bundle
 * vector, while service calls pass this context's bundle to the framework or to ServiceReference
 * so that registrations and use counts are recorded against it. Service listeners are kept here
 * with their parsed filters, and Framework.fireServiceEvent reads this table in every bundle's
 * context.
 */
package com.ibm.osg.smf;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceRegistration;

/**
 * A bundle's view of the framework: installs bundles, finds them, and
 * registers, finds and gets services on the bundle's behalf.
 */
public class BundleContext implements org.osgi.framework.BundleContext {

	Framework framework;
	Bundle bundle;

	/** The bundle's service listeners and their filters. */
	Hashtable listeners = new Hashtable();

	BundleContext(Framework framework, Bundle bundle) {
		this.framework = framework;
		this.bundle = bundle;
	}

	public String getProperty(String key) {
		// Reads JVM system properties only.
		return System.getProperty(key);
	}

	public org.osgi.framework.Bundle getBundle() {
		return bundle;
	}

	/**
	 * Installs a bundle from the stream, or else from its location, and
	 * returns it. A location installed already gives that bundle.
	 */
	public org.osgi.framework.Bundle installBundle(String location, InputStream in) throws BundleException {
		// Locks the framework, the same monitor that resolve and registerService take, so lookup,
		// read and add happen as one step and two installs of one location cannot both create a
		// bundle.
		synchronized (framework) {
			Bundle b = getBundle(location);
			if (b == null) {
				// The id is taken before reading but advanced only after read succeeds, so a
				// failed install consumes no id and the bundle is never added to the list.
				b = new Bundle(framework, framework.nextBundleId, location);
				b.read(in);
				framework.nextBundleId++;
				framework.bundles.addElement(b);
			}
			return b;
		}
	}

	public org.osgi.framework.Bundle installBundle(String location) throws BundleException {
		return installBundle(location, null);
	}

	public org.osgi.framework.Bundle getBundle(long id) {
		// Linear search over a snapshot; null when no bundle has the id, for example after it is
		// uninstalled.
		Bundle[] bundles = (Bundle[]) getBundles();
		for (int i = 0; i < bundles.length; i++)
			if (bundles[i].id == id)
				return bundles[i];
		return null;
	}

	/**
	 * Returns the bundle installed from the location, or null.
	 */
	public Bundle getBundle(String location) {
		Bundle[] bundles = (Bundle[]) getBundles();
		for (int i = 0; i < bundles.length; i++)
			if (bundles[i].location.equals(location))
				return bundles[i];
		return null;
	}

	public org.osgi.framework.Bundle[] getBundles() {
		Bundle[] bundles = new Bundle[framework.bundles.size()];
		// Copied into a new Bundle[] so callers can iterate while bundles are installed or
		// removed, and so the casts to Bundle[] elsewhere succeed.
		framework.bundles.copyInto(bundles);
		return bundles;
	}

	public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
		// A null filter becomes one that matches every service, since every registration carries
		// objectClass; adding a listener again replaces its filter because the table is keyed by
		// listener.
		listeners.put(listener, createFilter(filter == null ? "(objectClass=*)" : filter));
	}

	public void addServiceListener(ServiceListener listener) {
		try {
			// With a null filter the fixed filter string is used, so this exception is not
			// expected.
			addServiceListener(listener, null);
		}
		catch (InvalidSyntaxException e) {
		}
	}

	public void removeServiceListener(ServiceListener listener) {
		listeners.remove(listener);
	}

	/* The framework sends no bundle or framework events. */

	public void addBundleListener(BundleListener listener) {
	}

	public void removeBundleListener(BundleListener listener) {
	}

	public void addFrameworkListener(FrameworkListener listener) {
	}

	public void removeFrameworkListener(FrameworkListener listener) {
	}

	public ServiceRegistration registerService(String[] clazzes, Object service, Dictionary properties) {
		return framework.registerService(bundle, clazzes, service, properties);
	}

	public ServiceRegistration registerService(String clazz, Object service, Dictionary properties) {
		return registerService(new String[] {clazz}, service, properties);
	}

	public org.osgi.framework.ServiceReference[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		return framework.getServiceReferences(clazz, filter);
	}

	public org.osgi.framework.ServiceReference[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		// Gives the same result as getServiceReferences here.
		return framework.getServiceReferences(clazz, filter);
	}

	/**
	 * Returns the highest ranked service registered under clazz, or null.
	 */
	public org.osgi.framework.ServiceReference getServiceReference(String clazz) {
		try {
			ServiceReference[] refs = framework.getServiceReferences(clazz, null);
			if (refs == null)
				return null;
			// refs has at least one element here, since the framework returns null instead of an
			// empty array, so refs[0] exists.
			Util.dsort(refs, 0, refs.length);
			return refs[0];
		}
		catch (InvalidSyntaxException e) {
			return null;
		}
	}

	public Object getService(org.osgi.framework.ServiceReference reference) {
		// The cast requires a reference made by this framework; the use is counted against this
		// context's bundle until ungetService.
		return ((ServiceReference) reference).getService(bundle);
	}

	public boolean ungetService(org.osgi.framework.ServiceReference reference) {
		return ((ServiceReference) reference).ungetService(bundle);
	}

	public File getDataFile(String filename) {
		// An empty name gives the bundle's data folder itself.
		return framework.getDataFile(bundle, filename);
	}

	public Filter createFilter(String filter) throws InvalidSyntaxException {
		return FrameworkUtil.createFilter(filter);
	}

}
