package com.ibm.osg.smf;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the console as a user does and writes test bundle jars.
 */
public abstract class ConsoleTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Starts the program with the start-up commands, types the input on
	 * standard input and returns what it printed.
	 */
	protected String run(final String[] args, String input) {
		return type(input, new Runnable() {
			public void run() {
				SMFConsole.main(args);
			}
		});
	}

	protected String run(String input) {
		return run(new String[0], input);
	}

	/**
	 * Runs a console of the given SMF on the input.
	 */
	protected String run(final SMF smf, String input) {
		return type(input, new Runnable() {
			public void run() {
				new SMFConsole(smf, null).run();
			}
		});
	}

	String type(String input, Runnable console) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(buffer, true));
		try {
			console.run();
		}
		finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Starts the program in a child JVM and types the input.
	 */
	protected Process child(String input) throws IOException {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java", "-cp", cp, "com.ibm.osg.smf.SMFConsole"}).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		p.getOutputStream().close();
		return p;
	}

	/**
	 * Returns all that a child JVM printed.
	 */
	protected String read(Process p) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = r.readLine()) != null;)
			sb.append(line).append('\n');
		return sb.toString();
	}

	/**
	 * Returns the console command that copies one jar over another.
	 */
	protected String copy(String from, String to) {
		return "exec \"cp " + new File(folder.getRoot(), from) + " " + new File(folder.getRoot(), to) + "\"\n";
	}

	/**
	 * Writes the hello test bundle of the given version, with an
	 * IVEATTRS.XML resource, and returns its URL.
	 */
	protected String hello(String name, String version) throws IOException {
		return jar(name, "Bundle-Activator: testbundles.hello.Activator\nBundle-Version: " + version + "\n",
				new Class[] {testbundles.hello.Activator.class},
				new String[] {"META-INF/IVEATTRS.XML", "<attrs/>"});
	}

	/**
	 * Writes a bundle jar with the manifest headers, the classes and the
	 * resources (name, content pairs), and returns its URL.
	 */
	protected String jar(String name, String headers, Class[] classes, String[] resources) throws IOException {
		File f = new File(folder.getRoot(), name);
		Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + headers).getBytes()));
		JarOutputStream out = new JarOutputStream(new FileOutputStream(f), manifest);
		for (int i = 0; i < classes.length; i++) {
			String entry = classes[i].getName().replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(entry));
			InputStream in = classes[i].getResourceAsStream("/" + entry);
			byte[] data = new byte[4096];
			for (int n; (n = in.read(data)) != -1;)
				out.write(data, 0, n);
			in.close();
		}
		for (int i = 0; i < resources.length; i += 2) {
			out.putNextEntry(new JarEntry(resources[i]));
			out.write(resources[i + 1].getBytes());
		}
		out.close();
		return f.toURI().toString();
	}

}
