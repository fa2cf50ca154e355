package com.ibm.osg.smf.console;

/**
 * A service that adds commands to the console. Each public method
 * <code>_name(CommandInterpreter)</code> of a registered provider is
 * run when <code>name</code> is typed.
 */
public interface CommandProvider {

	/**
	 * Returns the help text that lists this provider's commands.
	 * @return the help text.
	 */
	public String getHelp();

}
