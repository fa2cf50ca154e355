package com.ibm.osg.smf;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * Loads a bundle's classes: java.* from the parent, an imported package
 * from the bundle that exports it, then the bundle's own jar, then the parent.
 */
class BundleClassLoader extends URLClassLoader {

	/** The exports of the packages that the bundle imports, by name. */
	Hashtable imports = new Hashtable();

	BundleClassLoader(URL jar) {
		super(new URL[] {jar}, BundleClassLoader.class.getClassLoader());
	}

	protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class c = findLoadedClass(name);
		if (c == null) {
			PackageExport export = (PackageExport) imports.get(name.substring(0, Math.max(name.lastIndexOf('.'), 0)));
			if (name.startsWith("java."))
				c = getParent().loadClass(name);
			else if (export != null)
				c = export.loader.loadClass(name);
			else {
				try {
					c = findClass(name);
				}
				catch (ClassNotFoundException e) {
					c = getParent().loadClass(name);
				}
			}
		}
		if (resolve)
			resolveClass(c);
		return c;
	}

}
