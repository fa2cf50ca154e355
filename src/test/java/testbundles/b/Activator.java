package testbundles.b;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import testbundles.p.Answer;

/**
 * A test bundle that imports testbundles.p and prints its answer on start.
 */
public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		System.out.println("answer " + Answer.get());
	}

	public void stop(BundleContext context) {
	}

}
