/*
 * A test LogReaderService bundle. On start it registers itself and fills a fixed list with four
 * log entries, one for each level from 1 to 4, which getLog enumerates in order.
 */
package testbundles.log;

import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/**
 * A test bundle that registers a LogReaderService holding an entry of
 * each level.
 */
public class Activator implements BundleActivator, LogReaderService {

	/**
	 * Filled only in start. getLog enumerates this live Vector.
	 */
	Vector entries = new Vector();

	public void start(BundleContext context) {
		// The registration's reference is kept so it can be attached to the level 2 entry.
		ServiceReference ref = context.registerService(LogReaderService.class.getName(), this, null).getReference();
		Bundle b = context.getBundle();
		entries.addElement(new Entry(b, 1, "failed", null, new IllegalStateException("broken")));
		entries.addElement(new Entry(b, 2, "careful", ref, null));
		entries.addElement(new Entry(b, 3, "started", null, null));
		// The last entry belongs to bundle 0, so a log filtered by bundle id can tell it apart
		// from the others.
		entries.addElement(new Entry(context.getBundle(0), 4, "detail", null, null));
	}

	public void stop(BundleContext context) {
	}

	/**
	 * Listeners are ignored, since no entries are added after start.
	 */
	public void addLogListener(LogListener listener) {
	}

	public void removeLogListener(LogListener listener) {
	}

	public Enumeration getLog() {
		return entries.elements();
	}

	public static class Entry implements LogEntry {
		Bundle bundle;
		int level;
		String message;
		ServiceReference ref;
		Throwable exception;

		Entry(Bundle bundle, int level, String message, ServiceReference ref, Throwable exception) {
			this.bundle = bundle;
			this.level = level;
			this.message = message;
			this.ref = ref;
			this.exception = exception;
		}

		public Bundle getBundle() {
			return bundle;
		}

		public ServiceReference getServiceReference() {
			return ref;
		}

		public int getLevel() {
			return level;
		}

		public String getMessage() {
			return message;
		}

		public Throwable getException() {
			return exception;
		}

		/**
		 * Every entry reports time 0.
		 */
		public long getTime() {
			return 0;
		}
	}

}
