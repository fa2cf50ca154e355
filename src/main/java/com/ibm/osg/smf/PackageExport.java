/*
 * Holds one entry of Framework.exports, which resolve creates for the first bundle that exports a
 * package name. BundleClassLoader delegates classes of the package to its loader; resolve,
 * unresolve and refreshPackages maintain its importers and removalPending.
 */
package com.ibm.osg.smf;

import java.util.Vector;

import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * A package that a bundle exports, with the class loader that holds it
 * and the bundles that import it.
 */
class PackageExport implements ExportedPackage {

	String name;
	Bundle exporter;
	ClassLoader loader;
	Vector importers = new Vector();
	boolean removalPending = false;

	PackageExport(String name, Bundle exporter) {
		this.name = name;
		this.exporter = exporter;
		// Copied when the export is created; resolve gives the exporter its loader first.
		this.loader = exporter.loader;
	}

	public String getName() {
		return name;
	}

	public org.osgi.framework.Bundle getExportingBundle() {
		return exporter;
	}

	public org.osgi.framework.Bundle[] getImportingBundles() {
		Bundle[] bundles = new Bundle[importers.size()];
		importers.copyInto(bundles);
		return bundles;
	}

	public String getSpecificationVersion() {
		return getVersion().toString();
	}

	public Version getVersion() {
		return Version.emptyVersion;
	}

	public boolean isRemovalPending() {
		return removalPending;
	}

	public String toString() {
		return name;
	}

}
