/*
 * Checks package wiring through the console. a() writes an exporter jar with a given answer, and
 * b() writes an importer whose activator prints that answer. Each test types a script and inspects
 * the output split per prompt. The scripts cover export and importer listings, per-bundle package
 * lists, update followed by refresh, a missing exporter and an uninstalled one.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * The package commands, run as a user runs them: bundle A exports
 * testbundles.p, whose answer is read from A's jar; B imports it and
 * prints the answer when it starts.
 */
public class PackageTest extends ConsoleTestCase {

	String a(String name, String answer) throws IOException {
		return jar(name, "Export-Package: testbundles.p\n", new Class[] {testbundles.p.Answer.class},
				new String[] {"testbundles/p/answer.txt", answer + "\n"});
	}

	String b() throws IOException {
		return jar("b.jar", "Bundle-Activator: testbundles.b.Activator\nImport-Package: testbundles.p, org.osgi.framework\n",
				new Class[] {testbundles.b.Activator.class}, new String[0]);
	}

	@Test
	public void packagesListsExportsAndImporters() throws Exception {
		String a = a("a.jar", "one");
		String b = b();
		// packages by package name or by the exporter's id prints the same export line, and an
		// unknown name prints No exported packages.
		String[] parts = run("install " + a + "\ninstall " + b + " start\np\npackages testbundles.p\npackages 1\npackages nosuch\n").split("\r\nsmf> ");
		assertTrue(parts[2].indexOf("answer one") >= 0);
		String export = "testbundles.p<" + a + " [1]>\r\n  " + b + " [2] imports";
		assertTrue(parts[3].indexOf(export) >= 0);
		assertTrue(parts[3].indexOf("org.osgi.framework<System Bundle [0]>\r\n  " + b + " [2] imports") >= 0);
		assertEquals(export + "\r\n", parts[4]);
		assertEquals(export + "\r\n", parts[5]);
		assertTrue(parts[6].startsWith("No exported packages"));
	}

	@Test
	public void bundleListsItsPackages() throws Exception {
		String a = a("a.jar", "one");
		String[] parts = run("install " + a + "\ninstall " + b() + " start\nbundle 2\nb 1\nb 0\n").split("\r\nsmf> ");
		assertTrue(parts[3].indexOf("  Imported packages\r\n    testbundles.p<" + a + " [1]>") > 0);
		assertTrue(parts[4].indexOf("  Exported packages\r\n    testbundles.p[exported]\r\n  No imported packages") > 0);
		assertTrue(parts[5].indexOf("    org.osgi.framework[exported]") > 0);
	}

	@Test
	public void refreshRewiresAfterUpdate() throws Exception {
		String a = a("a.jar", "one");
		a("a2.jar", "two");
		// The exec copy puts the jar with answer two under a's location before update 1.
		String[] parts = run("install " + a + "\ninstall " + b() + " start\n" + copy("a2.jar", "a.jar")
				+ "update 1\npackages testbundles.p\nstop 2\nstart 2\nr\npackages testbundles.p\nrefresh nosuch\n").split("\r\nsmf> ");
		// After update the old export is removal pending, so restarting B still prints answer one.
		// Only refresh rewires B, which prints answer two while refresh runs.
		assertTrue(parts[5].startsWith("testbundles.p(removal pending)<" + a + " [1]>"));
		assertTrue(parts[7].indexOf("answer one") >= 0);
		assertTrue(parts[8].indexOf("answer two") >= 0);
		assertTrue(parts[9].startsWith("testbundles.p<"));
		assertTrue(parts[10].indexOf("Cannot find bundle nosuch\r\nInvalid bundle specification.") >= 0);
	}

	@Test
	public void unresolvedImportFailsToStart() throws Exception {
		String out = run("install " + b() + " start\nss\n");
		assertTrue(out.indexOf("BundleException: Cannot resolve package testbundles.p") > 0);
		// Without an exporter B cannot resolve, so start fails and ss shows it still INSTALLED.
		assertTrue(out.indexOf("1\t.jar \tINSTALLED") > 0);
	}

	@Test
	public void uninstalledExporterIsPendingUntilRefresh() throws Exception {
		String[] parts = run("install " + a("a.jar", "one") + "\ninstall " + b() + " start\nun 1\np testbundles.p\nrefresh\np testbundles.p\nss\n").split("\r\nsmf> ");
		assertTrue(parts[4].startsWith("testbundles.p(removal pending)"));
		assertTrue(parts[6].startsWith("No exported packages"));
		// Once refresh drops the uninstalled exporter, B is no longer resolved and falls back to
		// INSTALLED.
		assertTrue(parts[7].indexOf("2\t.jar \tINSTALLED") > 0);
	}

}
