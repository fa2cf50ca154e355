package com.ibm.osg.smf.console;

import com.ibm.osg.smf.Bundle;

import java.util.Dictionary;

/**
 * Handed to each command of a CommandProvider: gives the rest of the
 * command line and prints to the console.
 */
public interface CommandInterpreter {

	/**
	 * Returns the next argument of the command line, or null.
	 */
	public String nextArgument();

	/**
	 * Executes the given command with the remaining arguments.
	 */
	public Object execute(String command);

	/**
	 * Prints an object to the console.
	 */
	public void print(Object o);

	/**
	 * Prints an empty line to the console.
	 */
	public void println();

	/**
	 * Prints an object and a new line to the console.
	 */
	public void println(Object o);

	/**
	 * Prints a stack trace and its nested exceptions to the console.
	 */
	public void printStackTrace(Throwable t);

	/**
	 * Prints a dictionary sorted by its keys, under the given header.
	 */
	public void printDictionary(Dictionary dic, String title);

	/**
	 * Prints the contents of a resource of the bundle file.
	 */
	public void printBundleResource(Bundle bundle, String resource);

}
