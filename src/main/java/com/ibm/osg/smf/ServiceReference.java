package com.ibm.osg.smf;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceRegistration;

/**
 * A registered service: its properties, the bundle that registered it
 * and the bundles that use it. It is both the service's reference and
 * its registration.
 */
public class ServiceReference implements org.osgi.framework.ServiceReference, ServiceRegistration {

	Framework framework;
	Bundle bundle;
	Object service;
	Hashtable properties = new Hashtable();

	/** How many times each bundle got the service. */
	Hashtable users = new Hashtable();

	ServiceReference(Framework framework, Bundle bundle, String[] clazzes, Object service, Dictionary props, long id) {
		this.framework = framework;
		this.bundle = bundle;
		this.service = service;
		properties.put(Constants.OBJECTCLASS, clazzes);
		properties.put(Constants.SERVICE_ID, new Long(id));
		setProperties(props);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public String[] getPropertyKeys() {
		String[] keys = new String[properties.size()];
		Enumeration e = properties.keys();
		for (int i = 0; i < keys.length; i++)
			keys[i] = (String) e.nextElement();
		return keys;
	}

	public org.osgi.framework.Bundle getBundle() {
		return bundle;
	}

	public org.osgi.framework.Bundle[] getUsingBundles() {
		if (users.isEmpty())
			return null;
		Bundle[] using = new Bundle[users.size()];
		Enumeration e = users.keys();
		for (int i = 0; i < using.length; i++)
			using[i] = (Bundle) e.nextElement();
		return using;
	}

	public boolean isAssignableTo(org.osgi.framework.Bundle b, String className) {
		return true;
	}

	/**
	 * Orders by service.ranking, then by service.id: the higher ranked,
	 * and on a tie the lower id, is the greater.
	 */
	public int compareTo(Object o) {
		ServiceReference other = (ServiceReference) o;
		int ranking = ranking(), otherRanking = other.ranking();
		if (ranking != otherRanking)
			return ranking < otherRanking ? -1 : 1;
		long id = ((Long) getProperty(Constants.SERVICE_ID)).longValue();
		long otherId = ((Long) other.getProperty(Constants.SERVICE_ID)).longValue();
		return id == otherId ? 0 : (id < otherId ? 1 : -1);
	}

	int ranking() {
		Object ranking = getProperty(Constants.SERVICE_RANKING);
		return ranking instanceof Integer ? ((Integer) ranking).intValue() : 0;
	}

	public org.osgi.framework.ServiceReference getReference() {
		return this;
	}

	/**
	 * Replaces the properties but objectClass and service.id.
	 */
	public void setProperties(Dictionary props) {
		Hashtable p = new Hashtable();
		if (props != null) {
			for (Enumeration e = props.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				p.put(key, props.get(key));
			}
		}
		p.put(Constants.OBJECTCLASS, properties.get(Constants.OBJECTCLASS));
		p.put(Constants.SERVICE_ID, properties.get(Constants.SERVICE_ID));
		properties = p;
		if (framework.services.contains(this))
			framework.fireServiceEvent(ServiceEvent.MODIFIED, this);
	}

	/**
	 * Tells the listeners, then removes the service from the registry.
	 */
	public void unregister() {
		framework.fireServiceEvent(ServiceEvent.UNREGISTERING, this);
		framework.services.removeElement(this);
		users.clear();
	}

	/**
	 * Counts one more use by the bundle and returns the service,
	 * or null once it is unregistered.
	 */
	synchronized Object getService(Bundle user) {
		if (!framework.services.contains(this))
			return null;
		Integer n = (Integer) users.get(user);
		users.put(user, new Integer(n == null ? 1 : n.intValue() + 1));
		return service;
	}

	/**
	 * Counts one use less by the bundle; false if it did not use the service.
	 */
	synchronized boolean ungetService(Bundle user) {
		Integer n = (Integer) users.remove(user);
		if (n == null)
			return false;
		if (n.intValue() > 1)
			users.put(user, new Integer(n.intValue() - 1));
		return true;
	}

	/**
	 * Shows the objectClass and the other properties.
	 */
	public String toString() {
		Hashtable p = (Hashtable) properties.clone();
		String[] clazzes = (String[]) p.remove(Constants.OBJECTCLASS);
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < clazzes.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(clazzes[i]);
		}
		return sb.append("}=").append(p).toString();
	}

}
