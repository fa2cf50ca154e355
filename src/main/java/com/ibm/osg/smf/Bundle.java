/*
 * Models one installed bundle through its life cycle. read stores the bundle's content through the
 * platform as a new generation and replaces its headers from the jar manifest. start has the
 * framework resolve the bundle, which gives it a class loader, before it loads and runs the
 * activator; stop, update and uninstall hand the bundle back to the framework's release and
 * unresolve. The headers, metadata and state fields are shared with Framework, BundleContext and
 * SMF, which read and set them directly.
 */
package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * A bundle installed in the framework: its stored file, manifest headers,
 * metadata, state, class loader and activator. The system bundle is id 0.
 */
public class Bundle implements org.osgi.framework.Bundle {

	Framework framework;
	long id;
	String location;
	/**
	 * Framework.resolve does work only while the state is INSTALLED, so a new bundle can be
	 * resolved at once.
	 */
	int state = INSTALLED;
	/**
	 * Counts successful reads: read stores under generation + 1 and increments only once the
	 * manifest has been parsed, so a failed read leaves the count unchanged.
	 */
	int generation = 0;

	/** The stored bundle file. */
	public BundleFile file;

	/**
	 * Maps manifest header names, as plain strings, to their values; read replaces the whole table
	 * rather than merging into it.
	 */
	Hashtable headers = new Hashtable();
	/**
	 * read writes location, file, jxe and lastModified here, and start and stop write autostart,
	 * which SMF.launch reads; the same table is kept across updates.
	 */
	Hashtable metadata = new Hashtable();
	BundleContext context;
	/**
	 * Null until Framework.resolve sets it, and set to null again by unresolve; getResource and
	 * getResources check for that, while start and loadClass resolve first.
	 */
	ClassLoader loader;
	BundleActivator activator;

	Bundle(Framework framework, long id, String location) {
		this.framework = framework;
		this.id = id;
		this.location = location;
		this.context = new BundleContext(framework, this);
	}

	/**
	 * Stores the content of the bundle, from the stream or else from its
	 * location, as its next generation, and reads its manifest headers.
	 */
	void read(InputStream in) throws BundleException {
		try {
			// With no stream, location must be a URL; a malformed one raises an IOException that
			// the catch below turns into a BundleException.
			if (in == null)
				in = new URL(location).openStream();
			// Stored under the next generation, so the current file stays in use unless the new
			// content turns out to have a manifest.
			BundleFile f = framework.platform.store(id, generation + 1, in);
			BundleEntry manifest = f.getEntry("META-INF/MANIFEST.MF");
			if (manifest == null)
				throw new BundleException(location + " has no manifest");
			Attributes attributes = new Manifest(manifest.getInputStream()).getMainAttributes();
			Hashtable h = new Hashtable();
			// Attributes keys are Attributes.Name objects; turning them into strings lets headers
			// be looked up by plain names such as Constants.BUNDLE_ACTIVATOR.
			for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				h.put(key.toString(), attributes.get(key));
			}
			// headers, file and generation change only after the whole manifest has been read, so
			// a failure leaves the bundle as it was.
			headers = h;
			file = f;
			generation++;
			metadata.put("location", location);
			metadata.put("file", f.getFile().getPath());
			metadata.put("jxe", "false");
			metadata.put("lastModified", String.valueOf(System.currentTimeMillis()));
		}
		catch (IOException e) {
			throw new BundleException("Cannot read " + location, e);
		}
	}

	/**
	 * Returns the package names that the given header lists, added to packages.
	 */
	Vector getPackages(String header, Vector packages) {
		// A missing header leaves packages unchanged. For "a.b;version=1, c.d" the loop adds "a.b"
		// and "c.d": whatever follows ';' is dropped and spaces are trimmed.
		String value = (String) headers.get(header);
		if (value != null) {
			StringTokenizer tok = new StringTokenizer(value, ",");
			while (tok.hasMoreTokens()) {
				String name = tok.nextToken();
				int i = name.indexOf(';');
				packages.addElement((i < 0 ? name : name.substring(0, i)).trim());
			}
		}
		return packages;
	}

	/**
	 * Returns the framework's record of the bundle.
	 */
	public Hashtable getMetadata() {
		return metadata;
	}

	/**
	 * Returns the protection domain of the bundle's code.
	 */
	public ProtectionDomain getProtectionDomain() throws IOException {
		return new ProtectionDomain(new CodeSource(file.getFile().toURI().toURL(), (Certificate[]) null), null, loader, null);
	}

	public void start() throws BundleException {
		start(0);
	}

	/**
	 * Resolves the bundle and calls its activator's start.
	 */
	public void start(int options) throws BundleException {
		// Unless START_TRANSIENT is set, autostart is recorded as true even when the bundle is
		// already active, so the next SMF.launch starts it.
		if ((options & START_TRANSIENT) == 0)
			metadata.put("autostart", "true");
		if (state == ACTIVE)
			return;
		// Throws before the state changes if an imported package cannot be wired.
		framework.resolve(this);
		state = STARTING;
		try {
			String name = (String) headers.get(Constants.BUNDLE_ACTIVATOR);
			if (name != null) {
				// Loaded through the bundle's own loader, so the class may come from an imported
				// package; newInstance needs a public no-argument constructor.
				activator = (BundleActivator) loader.loadClass(name.trim()).newInstance();
				activator.start(context);
			}
			state = ACTIVE;
		}
		catch (Throwable t) {
			// On any failure, including the activator's start throwing, services it registered are
			// unregistered through release and the bundle falls back to RESOLVED; autostart stays
			// as recorded.
			activator = null;
			framework.release(this);
			state = RESOLVED;
			throw new BundleException("Cannot start " + this, t);
		}
	}

	public void stop() throws BundleException {
		stop(0);
	}

	/**
	 * Calls the activator's stop and unregisters the bundle's services.
	 */
	public void stop(int options) throws BundleException {
		if (id == 0)
			throw new BundleException("The system bundle stops with the framework: use shutdown");
		// autostart is recorded before the state check, so stopping a bundle that is not active
		// still keeps it from starting at the next launch.
		if ((options & STOP_TRANSIENT) == 0)
			metadata.put("autostart", "false");
		if (state != ACTIVE)
			return;
		state = STOPPING;
		try {
			if (activator != null)
				activator.stop(context);
		}
		catch (Throwable t) {
			throw new BundleException("Cannot stop " + this, t);
		}
		finally {
			// Runs even when the activator's stop throws: services are released and the state
			// returns to RESOLVED before the exception propagates.
			activator = null;
			framework.release(this);
			state = RESOLVED;
		}
	}

	public void update() throws BundleException {
		update(null);
	}

	/**
	 * Reads the bundle again and restarts it if it was active.
	 */
	public void update(InputStream in) throws BundleException {
		// Stops and restarts transiently so autostart is not changed. The restart runs even when
		// read fails, and then the bundle starts again with its old content and loader.
		boolean active = state == ACTIVE;
		if (active)
			stop(STOP_TRANSIENT);
		try {
			read(in);
			// Exports that other bundles still import stay, removal pending, until
			// refreshPackages; the loader is dropped so the next resolve builds one over the new
			// file.
			framework.unresolve(this, true);
		}
		finally {
			if (active)
				start(START_TRANSIENT);
		}
	}

	/**
	 * Stops the bundle and removes it from the framework.
	 */
	public void uninstall() throws BundleException {
		if (state == ACTIVE)
			stop(STOP_TRANSIENT);
		framework.unresolve(this, true);
		state = UNINSTALLED;
		// After this, BundleContext.getBundle(location) no longer finds it, so the same location
		// can be installed again under a new id.
		framework.bundles.removeElement(this);
	}

	public int getState() {
		return state;
	}

	public Dictionary getHeaders() {
		return headers;
	}

	public Dictionary getHeaders(String locale) {
		return headers;
	}

	public long getBundleId() {
		return id;
	}

	public String getLocation() {
		return location;
	}

	public org.osgi.framework.ServiceReference[] getRegisteredServices() {
		Vector v = new Vector();
		// Returns null rather than an empty array when the bundle registered nothing, as
		// Framework.toArray does for an empty vector.
		for (int i = 0; i < framework.services.size(); i++) {
			ServiceReference ref = (ServiceReference) framework.services.elementAt(i);
			if (ref.bundle == this)
				v.addElement(ref);
		}
		return Framework.toArray(v);
	}

	public org.osgi.framework.ServiceReference[] getServicesInUse() {
		Vector v = new Vector();
		for (int i = 0; i < framework.services.size(); i++) {
			ServiceReference ref = (ServiceReference) framework.services.elementAt(i);
			if (ref.users.containsKey(this))
				v.addElement(ref);
		}
		return Framework.toArray(v);
	}

	public boolean hasPermission(Object permission) {
		return true;
	}

	public URL getResource(String name) {
		return loader == null ? null : loader.getResource(name);
	}

	public String getSymbolicName() {
		return (String) headers.get(Constants.BUNDLE_SYMBOLICNAME);
	}

	public Class loadClass(String name) throws ClassNotFoundException {
		try {
			// Resolution failure is reported as a ClassNotFoundException with the BundleException
			// as cause.
			framework.resolve(this);
		}
		catch (BundleException e) {
			throw new ClassNotFoundException(name, e);
		}
		return loader.loadClass(name);
	}

	public Enumeration getResources(String name) throws IOException {
		return loader == null ? null : loader.getResources(name);
	}

	public Enumeration getEntryPaths(String path) {
		return null;
	}

	public URL getEntry(String path) {
		return null;
	}

	public long getLastModified() {
		// Parses back the milliseconds that read wrote as text.
		return Long.parseLong((String) metadata.get("lastModified"));
	}

	public Enumeration findEntries(String path, String filePattern, boolean recurse) {
		return null;
	}

	public org.osgi.framework.BundleContext getBundleContext() {
		return context;
	}

	public Map getSignerCertificates(int signersType) {
		return new Hashtable();
	}

	public Version getVersion() {
		// Version.parseVersion gives the empty version when the header is absent.
		return Version.parseVersion((String) headers.get(Constants.BUNDLE_VERSION));
	}

	/**
	 * Names the bundle by its location and id.
	 */
	public String toString() {
		return location + " [" + id + "]";
	}

}
