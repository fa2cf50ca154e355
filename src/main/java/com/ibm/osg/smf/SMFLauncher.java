package com.ibm.osg.smf;

/**
 * Starts the Service Management Framework and, with -console, its console.
 */
public class SMFLauncher {

	/**
	 * Creates and launches the SMF. With "-console" first, runs a console
	 * on the port number that follows, if one does, else on System.in and
	 * System.out, with the remaining arguments as start-up commands.
	 */
	public static void main(String[] args) {
		SMF smf;
		try {
			smf = new SMF();
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		smf.launch();

		if (args.length == 0 || !args[0].equals("-console"))
			return;

		int port = -1;
		int first = 1;
		if (args.length > 1) {
			try {
				port = Integer.parseInt(args[1]);
				first = 2;
			}
			catch (NumberFormatException e) {
			}
		}
		String[] commands = new String[args.length - first];
		System.arraycopy(args, first, commands, 0, commands.length);

		SMFConsole console = port < 0 ? new SMFConsole(smf, commands) : new SMFConsole(smf, port, commands);
		console.run();
	}

	/**
	 * Returns true if input is an abbreviation of command at least
	 * min characters long.
	 */
	public static boolean matchCommand(String command, String input, int min) {
		return input.length() >= min && command.startsWith(input);
	}

}
