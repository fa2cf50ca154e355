/*
 * Runs commands that come from outside the console's core: a started bundle's CommandProvider, log
 * over a registered LogReaderService, and ive installing from an smfbd: URL.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Commands from bundles' CommandProviders, log and ive, run as a user runs them.
 */
public class ExtrasTest extends ConsoleTestCase {

	@Test
	public void bundleAddsItsCommandsUntilItStops() throws Exception {
		String hello = hello("hello.jar", "1");
		// Once hello stops, hello is an unknown command, and the help it prints lacks the
		// ---Hello--- section.
		String[] parts = run("install " + hello + " start\nhello world\nfoo\nstop 1\nhello\n").split("\r\nsmf> ");
		assertEquals("Hello world\r\n", parts[2]);
		assertTrue(parts[3].indexOf("---Hello---") >= 0);
		assertTrue(parts[5].indexOf("---Controlling SMF---") >= 0 && parts[5].indexOf("---Hello---") < 0);
	}

	@Test
	public void logPrintsTheEntriesOfTheLogReader() throws Exception {
		String log = jar("log.jar", "Bundle-Activator: testbundles.log.Activator\n",
				new Class[] {testbundles.log.Activator.class, testbundles.log.Activator.Entry.class}, new String[0]);
		String[] parts = run("log\ninstall " + log + " start\nl\nlog 0\n").split("\r\nsmf> ");
		assertTrue(parts[1].startsWith("The LogReaderService is not registered."));
		assertTrue(parts[3].startsWith(">Error [1] failed " + log + "\r\njava.lang.IllegalStateException: broken"));
		// Levels 1 to 4 print as Error, Warn, Info and Debug with the bundle id. The exception
		// follows its entry, and Warn shows the service reference's properties. log 0 keeps only
		// bundle 0's entries.
		assertTrue(parts[3].indexOf(">Warn  [1] careful {service.id=3}\r\n>Info  [1] started " + log + "\r\n>Debug [0] detail System Bundle") > 0);
		assertEquals(">Debug [0] detail System Bundle\r\n", parts[4]);
	}

	@Test
	public void iveInstallsAndStartsFromTheWorkbench() throws Exception {
		hello("hello.jar", "1");
		// Java looks up URL handlers for the smfbd protocol in packages under com.ibm.osg.smf.
		// smfbd.dir makes the test folder the place smfbd:/hello.jar is read from.
		System.setProperty("java.protocol.handler.pkgs", "com.ibm.osg.smf");
		System.setProperty("smfbd.dir", folder.getRoot().getPath());
		String[] parts = run("ive hello.jar\nive nosuch\nss\n").split("\r\nsmf> ");
		assertEquals("hello started\nsmfbd:/hello.jar [1] is ACTIVE      \r\n", parts[1]);
		assertTrue(parts[2].startsWith("org.osgi.framework.BundleException: Cannot read smfbd:/nosuch"));
		assertTrue(parts[3].indexOf("Framework is launched.") >= 0);
	}

}
