/*
 * Drives the console's bundle commands end to end: each test writes jars with ConsoleTestCase,
 * types a script on standard input, splits the printed text at each prompt and looks for expected
 * lines. After the split, part k holds what the k-th typed line printed, and part 0 holds what
 * came before the first prompt. The last two tests call the framework's BundleContext directly to
 * check service use counts, unregistration on stop, and how services are chosen by class name and
 * filter.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;

import com.ibm.osg.smf.console.CommandProvider;

/**
 * The bundle commands, run as a user runs them on test bundle jars.
 */
public class BundleTest extends ConsoleTestCase {

	@Test
	public void install() throws Exception {
		String hello = hello("hello.jar", "1");
		String other = jar("other.jar", "", new Class[0], new String[0]);
		// Installing the same location a second time prints id 1 again, a bare install prints
		// "Nothing to install!", and the missing file yields a BundleException.
		String out = run("install " + other + "\ni " + hello + " s\ninstall\ninstall " + other + "\ninstall file:/nosuch.jar\nss\n");
		assertTrue(out.matches("(?s).*Bundle id is 1.*Bundle id is 2.*hello started.*"));
		assertTrue(out.indexOf("Nothing to install!") > 0);
		assertTrue(out.indexOf("Bundle id is 1", out.indexOf("Nothing to install!")) > 0);
		assertTrue(out.indexOf("BundleException") > 0);
		// In ss the second column is five characters wide, here ".jar ", followed by the state and
		// the location with its id. No bundle 3 is ever listed.
		assertTrue(out.indexOf("2\t.jar \tACTIVE      " + hello + " [2]") > 0);
		assertEquals(-1, out.indexOf("[3]"));
	}

	@Test
	public void startAndStop() throws Exception {
		String hello = hello("hello.jar", "1");
		// Bundles are named by id or by location, and sta and sto are accepted as short forms of
		// start and stop.
		String[] parts = run("install " + hello + "\nsta 1\nss\nstop " + hello + "\nss\nstart 1\nsto 1\nstart 99\nstart\n").split("\r\nsmf> ");
		assertTrue(parts[2].indexOf("hello started") >= 0);
		assertTrue(parts[3].indexOf("ACTIVE      " + hello) > 0);
		assertTrue(parts[4].indexOf("hello stopped") >= 0);
		assertTrue(parts[5].indexOf("RESOLVED    " + hello) > 0);
		assertTrue(parts[6].indexOf("hello started") >= 0);
		assertTrue(parts[7].indexOf("hello stopped") >= 0);
		assertTrue(parts[8].indexOf("Cannot find bundle 99") >= 0);
		assertTrue(parts[9].indexOf("No bundle(s) specified!") >= 0);
	}

	@Test
	public void update() throws Exception {
		String hello = hello("hello.jar", "1");
		hello("hello2.jar", "2");
		// The exec copy replaces the installed jar's file, so up 1 reads version 2 from the same
		// location and stops and starts the bundle around it.
		String[] parts = run("install " + hello + " start\n" + copy("hello2.jar", "hello.jar") + "up 1\nh 1\nupdate *\n").split("\r\nsmf> ");
		assertEquals("hello stopped\nhello started\n", parts[3]);
		assertTrue(parts[4].indexOf(" Bundle-Version = 2") > 0);
		// h 1 shows the new jar's headers, then the IVEATTRS.XML content, then a not-found line
		// for IVERES.XML.
		assertTrue(parts[4].indexOf("<attrs/>") > 0);
		assertTrue(parts[4].indexOf("META-INF/IVERES.XML not found in " + hello + " [1]") > 0);
		assertEquals("hello stopped\nhello started\n", parts[5]);
	}

	@Test
	public void uninstall() throws Exception {
		String hello = hello("hello.jar", "1");
		String[] parts = run("install " + hello + " start\nun 1\nss\nse\n").split("\r\nsmf> ");
		assertTrue(parts[2].indexOf("hello stopped") >= 0);
		assertEquals(-1, parts[3].indexOf(hello));
		// After uninstall only one CommandProvider is listed, so the one hello registered left
		// with it.
		assertEquals(parts[4].indexOf("CommandProvider"), parts[4].lastIndexOf("CommandProvider"));
	}

	@Test
	public void shutdownStopsAndLaunchRestarts() throws Exception {
		String[] parts = run("install " + hello("hello.jar", "1") + " start\nshutdown\nse\nlaunch\nss\n").split("\r\nsmf> ");
		assertTrue(parts[2].indexOf("hello stopped") >= 0);
		assertEquals(parts[3].indexOf("CommandProvider"), parts[3].lastIndexOf("CommandProvider"));
		assertTrue(parts[4].indexOf("hello started") >= 0);
		assertTrue(parts[5].indexOf("1\t.jar \tACTIVE") > 0);
	}

	@Test
	public void init() throws Exception {
		String[] parts = run("install " + hello("hello.jar", "1") + "\ninit\nss\nshutdown\ninit\nss\n").split("\r\nsmf> ");
		assertTrue(parts[2].indexOf("Framework is launched. Please shutdown framework first.") >= 0);
		assertTrue(parts[3].indexOf("[1]") > 0);
		// init is refused while the framework is launched and keeps bundle 1; after shutdown it
		// empties the bundle list.
		assertEquals(-1, parts[6].indexOf("[1]"));
	}

	@Test
	public void listings() throws Exception {
		String hello = hello("hello.jar", "1");
		String out = run("install " + hello + " start\nstatus\nbundles\nb 1\nservices\nmeta 1\n");
		String[] parts = out.split("\r\nsmf> ");
		assertTrue(parts[2].indexOf("1\t" + hello + "\r\n  ACTIVE      bundle1.jar") > 0);
		assertTrue(parts[2].indexOf("{com.ibm.osg.smf.console.CommandProvider}={service.id=3}") > 0);
		assertTrue(parts[3].indexOf("System Bundle [0]") >= 0);
		// The text between "Data Root=" (ten characters) and the services header is the data
		// folder path, which must already exist.
		String root = parts[4].substring(parts[4].indexOf("Data Root=") + 10, parts[4].indexOf("\r\n  Registered services:"));
		assertTrue(new File(root).isDirectory());
		assertTrue(parts[4].indexOf("{com.ibm.osg.smf.console.CommandProvider}={service.id=3}") > 0);
		assertTrue(parts[5].indexOf("Registered by bundle: " + hello + " [1]\r\n  Bundles using service:\r\n    System Bundle [0]") > 0);
		assertTrue(parts[6].indexOf(" jxe = false") > 0);
	}

	@Test
	public void closeStopsBundlesAndEndsTheProgram() throws Exception {
		Process p = child("install " + hello("hello.jar", "1") + " start\nclose\nss\n");
		String out = read(p);
		assertTrue(out.indexOf("hello stopped") > 0);
		assertEquals(-1, out.indexOf("Framework is"));
		// close stops the bundles and ends the JVM before ss runs, with exit code 0.
		assertEquals(0, p.waitFor());
	}

	@Test
	public void servicesAreCountedAndLeaveWithTheirBundle() throws Exception {
		SMF smf = new SMF();
		BundleContext context = smf.getBundleContext();
		Bundle b = (Bundle) context.installBundle(hello("hello.jar", "1"));
		assertEquals(Bundle.INSTALLED, b.getState());
		b.start();
		ServiceReference ref = (ServiceReference) b.getRegisteredServices()[0];
		context.getService(ref);
		context.getService(ref);
		// Two gets make a use count of 2: after the first unget this context's bundle is still a
		// user, after the second there are no users, and a third unget returns false.
		assertTrue(context.ungetService(ref));
		assertEquals(context.getBundle(), ref.getUsingBundles()[0]);
		assertTrue(context.ungetService(ref));
		assertNull(ref.getUsingBundles());
		assertTrue(!context.ungetService(ref));
		context.getService(ref);
		// The use taken just before stop ends with the unregistration: the filter no longer
		// matches, getService on the old reference returns null and bundle 0 uses nothing.
		b.stop();
		assertEquals(Bundle.RESOLVED, b.getState());
		assertNull(context.getServiceReferences(CommandProvider.class.getName(), "(service.id=3)"));
		assertNull(context.getService(ref));
		assertNull(context.getBundle(0).getServicesInUse());
	}

	@Test
	public void servicesAreChosenByClassAndFilter() throws Exception {
		BundleContext context = new SMF().getBundleContext();
		Hashtable props = new Hashtable();
		props.put("color", "red");
		context.registerService(new String[] {"a", "b"}, "ab", props);
		context.registerService("b", "b", null);
		assertEquals(1, context.getServiceReferences("a", null).length);
		assertEquals(2, context.getServiceReferences("b", null).length);
		// The filter key COLOR matches the property color regardless of case. A filter that
		// matches nothing gives null, not an empty array.
		assertEquals("ab", context.getService(context.getServiceReferences("b", "(COLOR=red)")[0]));
		assertNull(context.getServiceReferences("a", "(color=blue)"));
		assertEquals(2, context.getServiceReferences(null, "(objectClass=b)").length);
		// Neither service under b sets a ranking, and getServiceReference returns the one
		// registered first.
		assertEquals("ab", context.getService(context.getServiceReference("b")));
	}

}
