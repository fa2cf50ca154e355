/*
 * Runs the console's own commands end to end on typed scripts, through standard input, child JVMs
 * and a telnet port. Outputs are split at the prompt, so part k holds what the k-th typed line
 * printed and part 0 what the start-up arguments printed. Greeter registers CommandProviders with
 * chosen rankings to show which provider serves a command. connect waits for the telnet listener
 * before a test talks to it.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Constants;

import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;

/**
 * The console's jobs, run as a user runs them.
 */
public class ConsoleTest extends ConsoleTestCase {

	@Test
	public void runsStartUpCommandsThenTypedOnes() {
		// Start-up arguments run before the first prompt, so their output, including Setting
		// Properties for a = b, lands in part 0.
		String[] parts = run(new String[] {"ss", "setprop a=b"}, "props\n").split("\r\nsmf> ");
		assertTrue(parts[0].matches("(?s).*Framework is launched\\..*Setting Properties:.*\ta = b.*"));
		assertTrue(parts[1].indexOf(" a = b") > 0);
	}

	@Test
	public void quotedArgumentKeepsItsSpaces() {
		// The quoted name is one argument and finds the system bundle. The unclosed quote in
		// setprop takes the rest of the line, space included.
		String[] parts = run("bundle \"System Bundle\" 0\nsetprop \"q=r s\nprops\n").split("\r\nsmf> ");
		assertEquals(-1, parts[1].indexOf("Cannot find"));
		assertTrue(parts[1].indexOf("System Bundle [0]", parts[1].indexOf("id=0") + 1) > 0);
		assertTrue(parts[3].indexOf(" q = r s\r\n") > 0);
	}

	@Test
	public void unknownCommandPrintsHelp() {
		String out = run("foo\n");
		assertTrue(out.matches("(?s).*---Controlling SMF---.*---Controlling the Console---.*"));
	}

	@Test
	public void moreStopsLongOutputUntilTurnedOff() {
		// With more on and a page of 5 lines, the empty lines press Enter at each More prompt of
		// the first props listing. After more and n, the second listing runs without pauses.
		String out = run("more\ny\n5\nprops\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\nmore\nn\nprops\n");
		assertTrue(out.matches("(?s).*Use 'more' prompt\\?.*Enter max\\. number of lines to scroll.*"));
		int more = out.indexOf("-- More...Press Enter to Continue...");
		int off = out.lastIndexOf("System properties:");
		assertTrue(more > 0 && more < off);
		assertEquals(-1, out.indexOf("-- More...", off));
	}

	@Test
	public void statusListsSystemBundleAndServices() {
		String out = run("s\nss\n");
		assertTrue(out.indexOf("Framework is launched.") >= 0);
		assertTrue(out.indexOf("0\tSystem Bundle\r\n  ACTIVE      ") >= 0);
		assertTrue(out.matches("(?s).*Registered Services.*\\{com\\.ibm\\.osg\\.smf\\.console\\.CommandProvider\\}=.*"));
		assertTrue(out.indexOf("0\t     \tACTIVE      System Bundle [0]") >= 0);
	}

	@Test
	public void servicesFilterAndBadFilter() {
		// The filter on Integer.MAX_VALUE ranking keeps only the system's CommandProvider. The
		// unclosed filter prints InvalidSyntaxException, and the console still runs ss afterwards.
		String out = run("se\nservices (service.ranking=2147483647)\nservices (foo\nss\n");
		String[] parts = out.split("\r\nsmf> ");
		assertTrue(parts[1].indexOf("PackageAdmin") > 0);
		assertTrue(parts[2].indexOf("CommandProvider") > 0 && parts[2].indexOf("PackageAdmin") < 0);
		assertTrue(parts[2].indexOf("Registered by bundle: System Bundle [0]") > 0);
		assertTrue(parts[3].indexOf("InvalidSyntaxException") >= 0);
		assertTrue(parts[4].indexOf("Framework is launched.") >= 0);
	}

	@Test
	public void shutdownAndLaunch() {
		String[] parts = run("shutdown\nss\nlaunch\nss\n").split("\r\nsmf> ");
		assertTrue(parts[2].indexOf("Framework is shutdown.") >= 0);
		assertTrue(parts[4].indexOf("Framework is launched.") >= 0);
	}

	@Test(timeout = 60000)
	public void gcThreadsExecFork() {
		// Needs /bin/true and seq. The exec of seq prints 100000 lines and must still report
		// result code 0 within the timeout, and fork's Started line comes after exec's result.
		String out = run("gc\nthreads\nexec /bin/true\nfork /bin/true\nexec \"seq 100000\"\n");
		assertTrue(out.indexOf("Memory gained with GC:") >= 0);
		assertTrue(out.matches("(?s).*ThreadGroupType:.*\nThreadType:.*MemorySpace:.*main .*heap\\(.*"));
		assertTrue(out.indexOf("Executed (/bin/true); result code = 0") >= 0);
		assertTrue(out.indexOf("Started (/bin/true) in", out.indexOf("result code")) >= 0);
		assertTrue(out.indexOf("Executed (seq 100000); result code = 0") >= 0);
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		Process p = child("exit\nss\n");
		assertEquals(-1, read(p).indexOf("Framework is"));
		assertEquals(0, p.waitFor());
	}

	/**
	 * A provider whose commands print its word.
	 */
	public static class Greeter implements CommandProvider {
		String word;

		/**
		 * Registers itself under CommandProvider with the given service.ranking as soon as it is
		 * built.
		 */
		Greeter(SMF smf, String word, int ranking) {
			this.word = word;
			Hashtable props = new Hashtable();
			props.put(Constants.SERVICE_RANKING, new Integer(ranking));
			smf.getBundleContext().registerService(CommandProvider.class.getName(), this, props);
		}

		public void _greet(CommandInterpreter ci) {
			ci.println(word);
		}

		public void _ss(CommandInterpreter ci) {
			ci.println(word);
		}

		public String getHelp() {
			return "";
		}
	}

	@Test
	public void highestRankedProviderWins() throws Exception {
		SMF smf = new SMF();
		new Greeter(smf, "low", 1);
		new Greeter(smf, "high", 2);
		new Greeter(smf, "later", 2);
		// greet goes to ranking 2 and, of the two with ranking 2, to the one registered first,
		// which prints "high". ss runs the built-in command rather than any Greeter's _ss, so it
		// prints the framework status.
		String[] parts = run(smf, "greet\nss\n").split("\r\nsmf> ");
		assertEquals("high\r\n", parts[1]);
		assertTrue(parts[2].indexOf("Framework is shutdown.") >= 0);
	}

	@Test
	public void startIsAbbreviatedFromOneLetter() {
		// A typed word matches when it is a prefix of the command at least the given length long.
		// Empty words, different words and longer words fail.
		assertTrue(SMFLauncher.matchCommand("start", "s", 1));
		assertTrue(SMFLauncher.matchCommand("start", "start", 1));
		assertTrue(!SMFLauncher.matchCommand("start", "", 1));
		assertTrue(!SMFLauncher.matchCommand("start", "stop", 1));
		assertTrue(!SMFLauncher.matchCommand("start", "starts", 1));
	}

	@Test
	public void telnetConsoleServesOneClientAtATime() throws Exception {
		// Binding port 0 and closing the socket yields a port that is free for the console to
		// listen on.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		Thread console = new Thread() {
			public void run() {
				SMFConsole.main(new String[] {String.valueOf(port), "ss"});
			}
		};
		console.setDaemon(true);
		console.start();

		Socket first = connect(port);
		Socket second = new Socket("localhost", port);
		BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
		assertEquals("", in.readLine());
		assertEquals("Framework is launched.", in.readLine());
		BufferedReader refused = new BufferedReader(new InputStreamReader(second.getInputStream()));
		// While the first client is served, a second connection receives three refusal lines.
		assertEquals("Connection refused.", refused.readLine());
		assertEquals("Telnet is currently being used.", refused.readLine());
		assertEquals("Only one client can access at a time.", refused.readLine());

		// Answering y to the disconnect prompt closes the first session, so the read loop ends at
		// end of stream.
		first.getOutputStream().write("disconnect\ny\n".getBytes());
		StringBuffer sb = new StringBuffer();
		for (String line; (line = in.readLine()) != null;)
			sb.append(line);
		assertTrue(sb.toString().indexOf("Disconnect from console?") >= 0);

		Socket next = connect(port);
		// A served session starts with the "\r" of an empty line, while a refused one starts with
		// "Connection refused.", so the test reconnects until the console accepts again.
		while (next.getInputStream().read() != '\r') {
			next.close();
			next = connect(port);
		}
		next.getOutputStream().write("ss\n".getBytes());
		in = new BufferedReader(new InputStreamReader(next.getInputStream()));
		String line;
		while (!"Framework is launched.".equals(line = in.readLine()))
			assertTrue(line != null);
		assertTrue(in.readLine() != null);
	}

	/**
	 * Connects as soon as the console listens on the port.
	 */
	Socket connect(int port) throws Exception {
		// Tries up to 52 times, 100 ms apart, and rethrows the last failure. Each socket gets a 10
		// s read timeout, so a silent console fails the test instead of hanging it.
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket("localhost", port);
				s.setSoTimeout(10000);
				return s;
			}
			catch (IOException e) {
				if (i > 50)
					throw e;
			}
			Thread.sleep(100);
		}
	}

}
