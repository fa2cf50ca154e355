/*
 * Parses one console command line and dispatches it by reflection to the registered command
 * providers, paging long output with a "more" prompt. The constructor tokenizes the line,
 * nextArgument hands out tokens (joining double-quoted spans), and execute handles the built-in
 * more and disconnect commands before looking on each provider for a public method named
 * underscore plus the command that takes a CommandInterpreter. If no provider matches, every
 * provider's help is printed. Output goes through print and println, which count lines and,
 * through check4More, block on console input once the scroll limit is reached. The limit is
 * static, so it is shared by all instances, while the line count belongs to each instance.
 */
package com.ibm.osg.smf;

import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;
import com.ibm.osg.smf.platform.BundleEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class SMFCommandInterpreter implements CommandInterpreter {

	StringTokenizer tok;

	Object[] commandProviders;

	SMFConsole con;

	PrintWriter out;

	/**
	 * Static because the console builds a new interpreter for every command line, so a limit set
	 * by "more" carries over to later commands; zero turns paging off.
	 */
	protected static int maxLineCount;
	protected int currentLineCount;



	public SMFCommandInterpreter(String args,Object[] cps,SMFConsole con) {

		tok = new StringTokenizer(args);
		this.commandProviders = cps;
		this.con = con;
		out = con.getWriter();

	}

	public String nextArgument() {
		if(tok != null && tok.hasMoreElements()) {
			String arg = tok.nextToken();
			int i;
			if((i = arg.indexOf('\"')) != -1) {
				// For the input "a b" c, the first token is "a, so this reads up to the next quote
				// (giving "a b), then switches back to whitespace delimiters and picks up the
				// closing quote, giving "a b" before the quotes are stripped.
				if(i == arg.lastIndexOf('\"') && tok.hasMoreTokens()) {
					arg += tok.nextToken("\"");
					if(tok.hasMoreTokens())
						arg += tok.nextToken(" \t\n\r\f");
				}
				StringBuffer sb = new StringBuffer(arg);

				// Every quote in the argument is removed, so a"b becomes ab.
				while(i != -1) {
					sb.deleteCharAt(i);
					i = sb.toString().indexOf('\"');
				}

				return sb.toString();
			}
			else return arg;
		}

		return null;
	}

	public Object execute(String command) {

		Object r = null;
		resetLineCount();

		if(command.equalsIgnoreCase("more")){
			try{
				_more();
			}
			catch(Exception e) {
				printStackTrace(e);
			}
			return r;
		}

		if(command.equalsIgnoreCase("disconnect") && con.getUseSocketStream()){
			try{
				_disconnect();
			}
			catch(Exception e) {
				printStackTrace(e);
			}
			return r;
		}

		Class[] parameterTypes = new Class[] { CommandInterpreter.class};
      	Object[] parameters = new Object[] {this};

		boolean found = false;
		int len = commandProviders.length;

		// The first provider that has a matching method wins, so provider order decides which
		// implementation runs.
		for(int j=0; !found && j<len; j++) {


			try {
				Object obj = commandProviders[j];

				Method m = obj.getClass().getMethod("_"+command,parameterTypes);
				r = m.invoke(obj,parameters);
				found = true;

			} catch (NoSuchMethodException e) {
			// try another
			} catch (InvocationTargetException e) {
				// Marking the command as found stops the help text from printing when the command
				// itself threw.
				found = true;
				// a real exception has occurred in command execution
				printStackTrace(e.getTargetException());
			} catch (Exception e) {
				found = true;
				// probably an illegal access to the command method
				printStackTrace(e);
			}
		}

		if(!found) {
			// no matching interpreter then print help
			for(int j=0; j<len; j++) {
				try {
					// A provider that is not a CommandProvider fails this cast; the exception is
					// printed and the loop continues.
					CommandProvider cp = (CommandProvider)commandProviders[j];
					out.print(cp.getHelp());
					out.flush();
				}
				catch (Exception e) {
					printStackTrace(e);
				}
			}
			out.print(getHelp());
			out.flush();
		}

		return r;

	}

	private int getMaximumLinesToScroll() {
		return maxLineCount;
	}

	private void setMaximumLinesToScroll(int lines) {
		if(lines <0) throw new IllegalArgumentException("'lines' is negative");
		maxLineCount = lines;
	}

	private void resetLineCount() {
		currentLineCount = 0;
	}

	private void printline(Object o) {
		print(o+"\r\n");
	}

	public void print(Object o) {
		// Holding the writer's lock keeps the More check and the text together against other code
		// locking the same writer.
		synchronized(out) {
			check4More();
			out.print(o);
			out.flush();
		}
	}

	public void println() {
		println("");
	}

	public void printStackTrace(Throwable t) {
		t.printStackTrace(out);
		Method[] methods = t.getClass().getMethods();
		int len = methods.length;

		for(int j=0; j<len; j++) {
			Method m = methods[j];
			int mods = m.getModifiers();
			boolean isPublic = Modifier.isPublic(mods);
			String name = m.getName();
			// Only public, parameterless get methods returning a Throwable are followed, so nested
			// causes print recursively under "Nested Exception:".
			if(!isPublic || !name.startsWith("get")) continue;

			Class retType = m.getReturnType();
			if(!Throwable.class.isAssignableFrom(retType)) continue;

			Class[] parms = m.getParameterTypes();
			if(parms.length != 0) continue;

			Throwable nested = null;
			try {
				nested = (Throwable)m.invoke(t,null);
			}
			catch(IllegalAccessException iae) {
				continue;
			}
			catch(InvocationTargetException ite) {
				continue;
			}
			// Skipping a getter that returns the exception itself prevents endless recursion on
			// self-references.
			if(nested == null || nested == t) continue;

			out.println("Nested Exception:");
			printStackTrace(nested);

		}
	}

	public void println(Object o) {
		// A null argument prints nothing, not even a blank line.
		if(o ==null) return;

		synchronized(out) {
			int len;

			check4More();
			printline(o);
			currentLineCount += 1;
			len = o.toString().length();
			// Long lines count as wrapped at 80 columns; a 170-character line adds 1 + 2 = 3 to
			// the count.
			currentLineCount += ( len / 80 );
		}
	}

	public void printDictionary(Dictionary d,String header) {
		if(d == null) return;
		int len = d.size();
		String[] keys = new String[len];
		Enumeration e = d.keys();
		int i=0;

		// Keys must be Strings, or this cast throws.
		while(e.hasMoreElements())
			keys[i++] = (String)e.nextElement();

		Util.sort(keys);

		if(header != null) println(header);

		for(i=0; i<len; i++) {
			println(" "+ keys[i]+" = "+d.get(keys[i]));
		}

		println();
	}

	public void printBundleResource(Bundle bundle,String resource) {

		BundleEntry be = bundle.file.getEntry(resource);
		if(be != null) {
			try {
				println(resource);
				InputStream in = be.getInputStream();

				byte[] data = new byte[1024];
				int readed;
				try {
					while((readed=in.read(data)) != -1) {
						// Each 1024-byte chunk is decoded separately with the platform default
						// charset.
						print(new String(data,0,readed));
					}
				}
				finally {
					if(in != null) {
						try { in.close(); } catch(IOException e){}
					}
				}
			}
			catch (Exception e) {
				println("Error reading "+resource+": "+e);
			}
		}
		else {
			println(resource +" not found in "+ bundle);
		}

	}


	private void check4More() {

		int maxlines = getMaximumLinesToScroll();


		// With a limit of 24, the print after 24 counted lines shows the prompt and waits for
		// Enter before writing.
		if( maxlines > 0 && currentLineCount >= maxlines) {
			out.print("-- More...Press Enter to Continue...");
			out.flush();
			con.getInput();
			resetLineCount();
		}

	}

	public String getHelp() {
		String s = "\r\n---Controlling the Console---\r\n\tmore - --More prompt for console output";
		if(con.getUseSocketStream())
			s=s+"\r\n\tdisconnect - --Disconnects from telnet session";
		return s;
	}

	public void _more() throws Exception{

		if(confirm("Use 'more' prompt?",true)){
			int lines = prompt("\r\nEnter max. number of lines to scroll: ",24);
			setMaximumLinesToScroll(lines);
		}
		else
			setMaximumLinesToScroll(0);

	}

	private void _disconnect() throws Exception{
		if(confirm("Disconnect from console?",true)){
			con.disconnect();
		}

	}

	protected boolean confirm(String prompt,boolean dflt) {
		synchronized(out) {
			if(prompt.length() > 0)
				print(prompt);
			else print("Confirm");
			print(" (y/n; default=");
			if(dflt)
				print("y) ");
			else
				print("n) ");
		}
		String reply = con.getInput();
		resetLineCount();

		// An empty reply returns the default; otherwise only a reply starting with y or Y counts
		// as yes.
		if(reply.length() == 0) return dflt;

		return reply.toLowerCase().charAt(0) == 'y' ;
	}

	protected String prompt(String prompt,String dflt) {

		if(prompt.length() > 0) {
			if(dflt.length() > 0)
				print(prompt +" (default="+dflt +") ");
			else
				print(prompt);
		}
		String reply = con.getInput();
		resetLineCount();

		if(reply.length() > 0) return reply;

		return dflt;
	}

	/**
	 * Allows three attempts; a negative or non-numeric reply counts as a failure, and after the
	 * third failure the default is returned.
	 */
	protected int prompt(String prompt,int dflt) {

		int i = 0;

		do {

			String reply = prompt(prompt,String.valueOf(dflt));

			try{
				int resp = Integer.parseInt(reply);

				if(resp >= 0) return resp;
			}
			catch(NumberFormatException e){}
			println("Invalid input.");
			i++;
		}
		while( i < 3 );

		println("@#^???&*");
		return dflt;

	}

}
