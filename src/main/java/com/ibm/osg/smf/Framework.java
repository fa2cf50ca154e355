package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleFile;
import com.ibm.osg.smf.platform.Platform;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.packageadmin.RequiredBundle;

/**
 * The framework: holds the bundles, the service registry and the package
 * wiring. It is registered as the PackageAdmin service of the system bundle.
 */
public class Framework implements PackageAdmin {

	/** The API packages that the system bundle exports to bundles. */
	static final String SYSTEM_PACKAGES = "org.osgi.framework, org.osgi.service.packageadmin, "
			+ "org.osgi.service.log, org.osgi.util.tracker, com.ibm.osg.smf.console";

	public Platform platform;

	Bundle systemBundle;
	Vector bundles = new Vector();
	Vector services = new Vector();

	/** The exported packages in effect, by name. */
	Hashtable exports = new Hashtable();

	long nextBundleId = 1;
	long nextServiceId = 1;

	/**
	 * Creates the storage and the system bundle, which exports the API
	 * packages and registers this PackageAdmin.
	 */
	public Framework() throws IOException, BundleException {
		platform = new Platform();
		systemBundle = new Bundle(this, 0, Constants.SYSTEM_BUNDLE_LOCATION);
		systemBundle.headers.put(Constants.EXPORT_PACKAGE, SYSTEM_PACKAGES);
		systemBundle.file = new BundleFile(new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath()));
		systemBundle.loader = getClass().getClassLoader();
		bundles.addElement(systemBundle);
		resolve(systemBundle);
		systemBundle.state = Bundle.ACTIVE;
		systemBundle.context.registerService(PackageAdmin.class.getName(), this, null);
	}

	/**
	 * Returns a file of the bundle's data area; with "" the area itself.
	 */
	public File getDataFile(org.osgi.framework.Bundle b, String name) {
		return new File(platform.getDataFolder(b.getBundleId()), name);
	}

	ServiceReference registerService(Bundle b, String[] clazzes, Object service, Dictionary props) {
		ServiceReference ref;
		synchronized (this) {
			ref = new ServiceReference(this, b, clazzes, service, props, nextServiceId++);
			services.addElement(ref);
		}
		fireServiceEvent(ServiceEvent.REGISTERED, ref);
		return ref;
	}

	/**
	 * Returns the services registered under clazz (any if null) that
	 * match the filter (any if null), or null if none does.
	 */
	ServiceReference[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		Filter f = FrameworkUtil.createFilter(filter == null ? "(objectClass=*)" : filter);
		Vector v = new Vector();
		ServiceReference[] refs = toArray(services);
		for (int i = 0; refs != null && i < refs.length; i++) {
			String[] clazzes = (String[]) refs[i].getProperty(Constants.OBJECTCLASS);
			boolean found = clazz == null;
			for (int j = 0; !found && j < clazzes.length; j++)
				found = clazzes[j].equals(clazz);
			if (found && f.match(refs[i].properties))
				v.addElement(refs[i]);
		}
		return toArray(v);
	}

	static ServiceReference[] toArray(Vector v) {
		if (v.isEmpty())
			return null;
		ServiceReference[] refs = new ServiceReference[v.size()];
		v.copyInto(refs);
		return refs;
	}

	/**
	 * Sends the event to every service listener whose filter matches.
	 */
	void fireServiceEvent(int type, ServiceReference ref) {
		ServiceEvent event = new ServiceEvent(type, ref);
		Bundle[] list = (Bundle[]) systemBundle.context.getBundles();
		for (int i = 0; i < list.length; i++) {
			Hashtable listeners = (Hashtable) list[i].context.listeners.clone();
			for (Enumeration e = listeners.keys(); e.hasMoreElements();) {
				ServiceListener listener = (ServiceListener) e.nextElement();
				if (((Filter) listeners.get(listener)).match(ref.properties))
					listener.serviceChanged(event);
			}
		}
	}

	/**
	 * Unregisters the services of a stopped bundle, releases those it
	 * used and removes its listeners.
	 */
	void release(Bundle b) {
		ServiceReference[] refs = toArray(services);
		for (int i = 0; refs != null && i < refs.length; i++) {
			if (refs[i].bundle == b)
				refs[i].unregister();
			else
				refs[i].users.remove(b);
		}
		b.context.listeners.clear();
	}

	/**
	 * Resolves an installed bundle: gives it a class loader, exports its
	 * packages that nobody exports yet, and wires each package it imports
	 * or exports to the bundle that exports it, resolving that one first.
	 */
	synchronized void resolve(Bundle b) throws BundleException {
		if (b.state != Bundle.INSTALLED)
			return;
		try {
			if (b.loader == null)
				b.loader = new BundleClassLoader(b.file.getFile().toURI().toURL());
		}
		catch (MalformedURLException e) {
			throw new BundleException("Cannot load " + b, e);
		}
		Vector exported = b.getPackages(Constants.EXPORT_PACKAGE, new Vector());
		for (int i = 0; i < exported.size(); i++) {
			if (exports.get(exported.elementAt(i)) == null)
				exports.put(exported.elementAt(i), new PackageExport((String) exported.elementAt(i), b));
		}
		Vector wired = b.getPackages(Constants.IMPORT_PACKAGE, (Vector) exported.clone());
		for (int i = 0; i < wired.size(); i++) {
			String name = (String) wired.elementAt(i);
			PackageExport export = (PackageExport) exports.get(name);
			for (int j = 0; export == null && j < bundles.size(); j++) {
				Bundle other = (Bundle) bundles.elementAt(j);
				if (other.getPackages(Constants.EXPORT_PACKAGE, new Vector()).contains(name)) {
					try {
						resolve(other);
					}
					catch (BundleException e) {
					}
					export = (PackageExport) exports.get(name);
				}
			}
			if (export == null) {
				unresolve(b, false);
				throw new BundleException("Cannot resolve package " + name + " imported by " + b);
			}
			if (export.loader != b.loader) {
				((BundleClassLoader) b.loader).imports.put(name, export);
				export.importers.addElement(b);
			}
		}
		b.state = Bundle.RESOLVED;
	}

	/**
	 * Drops the wiring of a bundle. Its exports leave, but with keepUsed
	 * those that other bundles import stay, removal pending, until the
	 * packages are refreshed.
	 */
	synchronized void unresolve(Bundle b, boolean keepUsed) {
		Hashtable all = (Hashtable) exports.clone();
		for (Enumeration e = all.elements(); e.hasMoreElements();) {
			PackageExport export = (PackageExport) e.nextElement();
			export.importers.removeElement(b);
			if (export.exporter == b) {
				if (keepUsed && !export.importers.isEmpty())
					export.removalPending = true;
				else
					exports.remove(export.name);
			}
		}
		b.loader = null;
		if (b.state != Bundle.UNINSTALLED)
			b.state = Bundle.INSTALLED;
	}

	public ExportedPackage[] getExportedPackages(org.osgi.framework.Bundle b) {
		Vector v = new Vector();
		for (Enumeration e = exports.elements(); e.hasMoreElements();) {
			PackageExport export = (PackageExport) e.nextElement();
			if (b == null || export.exporter == b)
				v.addElement(export);
		}
		if (v.isEmpty())
			return null;
		ExportedPackage[] packages = new ExportedPackage[v.size()];
		v.copyInto(packages);
		return packages;
	}

	public ExportedPackage[] getExportedPackages(String name) {
		ExportedPackage p = getExportedPackage(name);
		return p == null ? null : new ExportedPackage[] {p};
	}

	public ExportedPackage getExportedPackage(String name) {
		return (ExportedPackage) exports.get(name);
	}

	/**
	 * Rewires the given bundles, or those whose exports are removal
	 * pending, with every bundle that imports from them: stops those that
	 * are active, drops their wiring, resolves them again and restarts them.
	 */
	public void refreshPackages(org.osgi.framework.Bundle[] list) {
		Vector refresh = new Vector();
		if (list != null) {
			for (int i = 0; i < list.length; i++)
				refresh.addElement(list[i]);
		}
		else {
			for (Enumeration e = exports.elements(); e.hasMoreElements();) {
				PackageExport export = (PackageExport) e.nextElement();
				if (export.removalPending && !refresh.contains(export.exporter))
					refresh.addElement(export.exporter);
			}
		}
		for (int i = 0; i < refresh.size(); i++) {
			for (Enumeration e = exports.elements(); e.hasMoreElements();) {
				PackageExport export = (PackageExport) e.nextElement();
				if (export.exporter != refresh.elementAt(i))
					continue;
				for (int j = 0; j < export.importers.size(); j++) {
					if (!refresh.contains(export.importers.elementAt(j)))
						refresh.addElement(export.importers.elementAt(j));
				}
			}
		}
		refresh.removeElement(systemBundle);

		Vector active = new Vector();
		for (int i = refresh.size() - 1; i >= 0; i--) {
			Bundle b = (Bundle) refresh.elementAt(i);
			if (b.state == Bundle.ACTIVE) {
				active.insertElementAt(b, 0);
				try {
					b.stop(Bundle.STOP_TRANSIENT);
				}
				catch (BundleException e) {
					e.printStackTrace();
				}
			}
		}
		for (int i = 0; i < refresh.size(); i++)
			unresolve((Bundle) refresh.elementAt(i), false);
		for (int i = 0; i < refresh.size(); i++) {
			try {
				resolve((Bundle) refresh.elementAt(i));
			}
			catch (BundleException e) {
			}
		}
		for (int i = 0; i < active.size(); i++) {
			try {
				((Bundle) active.elementAt(i)).start(Bundle.START_TRANSIENT);
			}
			catch (BundleException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean resolveBundles(org.osgi.framework.Bundle[] list) {
		Bundle[] all = (Bundle[]) (list == null ? systemBundle.context.getBundles() : list);
		boolean resolved = true;
		for (int i = 0; i < all.length; i++) {
			try {
				resolve(all[i]);
			}
			catch (BundleException e) {
				resolved = false;
			}
		}
		return resolved;
	}

	public RequiredBundle[] getRequiredBundles(String symbolicName) {
		return null;
	}

	public org.osgi.framework.Bundle[] getBundles(String symbolicName, String versionRange) {
		return null;
	}

	public org.osgi.framework.Bundle[] getFragments(org.osgi.framework.Bundle b) {
		return null;
	}

	public org.osgi.framework.Bundle[] getHosts(org.osgi.framework.Bundle b) {
		return null;
	}

	public org.osgi.framework.Bundle getBundle(Class clazz) {
		return null;
	}

	public int getBundleType(org.osgi.framework.Bundle b) {
		return 0;
	}

}
