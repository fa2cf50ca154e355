package testbundles.hello;

import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A test bundle that prints in its start and stop and registers
 * a CommandProvider with the command hello.
 */
public class Activator implements BundleActivator, CommandProvider {

	public void start(BundleContext context) {
		System.out.println("hello started");
		context.registerService(CommandProvider.class.getName(), this, null);
	}

	public void stop(BundleContext context) {
		System.out.println("hello stopped");
	}

	public void _hello(CommandInterpreter ci) {
		ci.println("Hello " + ci.nextArgument());
	}

	public String getHelp() {
		return "\r\n---Hello---\r\n\thello <name> - greet";
	}

}
