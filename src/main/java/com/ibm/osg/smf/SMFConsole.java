package com.ibm.osg.smf;

import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.tracker.ServiceTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * SMFConsole provides the command line interface to
 * the framework. By default, the console uses System.in as the
 * input stream and System.out as the output stream. If a port
 * is given, the console will listen for a telnet connection on
 * that port. When a connection is established the input and
 * output streams are those of the socket.
 * <p>Only one telnet client connection will be accepted at a time.
 * When the telnet client disconnects, the console waits for the
 * next connection on the same port.
 * 
 */
public class SMFConsole implements Runnable {

protected Reader in;
protected PrintWriter out;
protected org.osgi.framework.BundleContext context;
protected SMF smf;
protected String[] args;

protected CommandProvider smfcp;
protected CommandProviderTracker cptracker;

static String defaultEncoding = "iso8859-1";

//This is the encoding the input and output streams will use.
static String encoding =  System.getProperty("file.encoding",defaultEncoding);

protected final String snapShotClazz = "com.ibm.osg.smf.smfbd.SnapShotCommandProvider";

protected boolean useSocketStream = false;

protected boolean disconnect = false;

protected int port = 0;

protected ServerSocket ss = null;

protected SMFConsoleSocketGetter scsg = null;

protected Socket s;

/**
 * Starts the framework through SMFLauncher with "-console"
 * prepended to the given arguments.
 */
public static void main(String[] args) {

	String[] newArgs = new String[args.length+1];
	System.arraycopy(args, 0, newArgs, 1, args.length);
	newArgs[0] = "-console";

	SMFLauncher.main(newArgs);
	
}

/**
 * Starts the console with the given SMF object, using System.in
 * and System.out as its input and output streams, respectively.
 * 
 * @param s SMF object
 * @param args Commands to execute at start up
 */
public SMFConsole(SMF s,String[] args) {
	
	getDefaultStreams();
	
	this.args = args;
	this.smf = s;
	
	initialize();
	
}
/**
 * Starts the console on a server socket listening on the given port.
 * 
 * @param s SMF object
 * @param port The port number to listen on
 * @param args Commands to execute at start up
 */
public SMFConsole(SMF s,int port,String[] args) {
	
	getSocketStream(port);
	
	this.useSocketStream = true;
	this.port = port;
	this.args  = args;
	this.smf = s;
	
	initialize();
	
}

private void getDefaultStreams() {
	this.in = createBufferedReader(System.in);
	this.out = createPrintWriter(System.out);
}

private void getSocketStream(int port) {

		try {
			// Console on port
			System.out.println("Listening on port "+port+"...");
			if(ss == null) {
				ss = new ServerSocket(port);
				scsg = new SMFConsoleSocketGetter(ss);
			}
			if(s != null) s.close();
			scsg.setAcceptConnections(true);			
			s = scsg.getSocket();
			in = createBufferedReader(s.getInputStream());
			out = createPrintWriter(s.getOutputStream());
			
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
}

private BufferedReader createBufferedReader(InputStream stream) {
	BufferedReader reader;
	try {
		reader = new BufferedReader(new InputStreamReader(stream,encoding));
	}
	catch (UnsupportedEncodingException e) {
		reader = new BufferedReader(new InputStreamReader(stream));
	}
	
	return reader;
}

private PrintWriter createPrintWriter(OutputStream stream) {
	PrintWriter writer;
	try {
		writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream,encoding)),true);
	}
	catch (UnsupportedEncodingException e) {
		writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)),true);
	}
	
	return writer;
}

/**
 * Returns the console's output writer.
 * @return the output writer.
 */
public PrintWriter getWriter() {
	return out;
}

/**
 * Returns the console's input reader.
 * @return the input reader.
 */
public BufferedReader getReader() {
	return (BufferedReader) in;
}

/**
 * @return true if the console uses a socket stream.  false otherwise.
 */
public boolean getUseSocketStream() {
	return useSocketStream;
}

/**
 * Opens the tracker for command providers, creates the
 * framework command provider and attempts to load the snap shot
 * command provider.
 * 
 */
private void initialize() {

	context = smf.getBundleContext();

	cptracker = new CommandProviderTracker(context,
											 CommandProvider.class.getName(),
											 this);

	cptracker.open();

	smfcp = new SMFCommandProvider(smf);
					
	try {
		Class snapShot = Class.forName(snapShotClazz);

		Constructor snapShotConstructor = snapShot.getConstructor(new Class[] {SMF.class,Platform.class});

		snapShotConstructor.newInstance(new Object[] {smf,smf.framework.platform});

	}
	catch(Exception e) {
		/* no snap shot functionality */
	}
}

public void run() {

	if(in == null) return;
	console(args);
	
	while(useSocketStream) {		
		getSocketStream(port);
		console();				
	}
}

/**
 * Executes the array of commands provided at start up and then starts the command line
 * which reads and executes commands from the input stream.
 * 
 * @param commands
 */
public void console(String[] commands) {

	if(commands != null) {
		for(int j=0; j<commands.length; j++) {
			docommand(commands[j]);
		}

	}
	
	console();

}

protected void console() {
	
	disconnect = false;	
	String prompt = "\r\nsmf> ";
	BufferedReader bin = (BufferedReader) in;

	while(!disconnect) {		
		out.print(prompt);
		out.flush();

		String line = null;

		try {
			line=bin.readLine();
		}
		catch(Throwable ioe) {
			ioe.printStackTrace();
		}

		if(line == null) break;
		docommand(line);

	}
	
}

protected void docommand(String line) {

	if(line != null && line.length() > 0) {
		CommandInterpreter ci = new SMFCommandInterpreter(line,cptracker.getServices(),this);
		String command = ci.nextArgument();
		if(command != null)
			ci.execute(command);
	}

}

void disconnect() throws IOException {
	disconnect = true;
	out.close();
	in.close();
	s.close();
}

/**
 * Returns the next input String. Called by CommandInterpreters when 
 * requesting more input.
 * 
 * @return the next line from the input stream
 */
public String getInput() {
	String l = "";

	try {
		l = ((BufferedReader) in).readLine();
	}
	catch (IOException e) {
		e.printStackTrace();
	}

	return l;
}

/**
 * Tracks the registered CommandProvider services.
 */
static class CommandProviderTracker extends ServiceTracker {

	SMFConsole con;

	CommandProviderTracker(org.osgi.framework.BundleContext bc,String service,SMFConsole con) {
		super(bc,service,null);
		this.con = con;
	}

	public Object addingService(org.osgi.framework.ServiceReference ref) {
		return (CommandProvider)super.addingService(ref);
	}

	public Object[] getServices() {

		org.osgi.framework.ServiceReference[] srefs = super.getServiceReferences();

		Util.dsort(srefs,0,srefs.length);

		Object[] services = new Object[srefs.length];

		for(int i=0; i<srefs.length; i++) {
			services[i] = con.context.getService(srefs[i]);
		}
		return services;

	}

}

//Separate thread dedicated to accepting incoming connections on created port and
//notifying any waiting objects to grab them.
class SMFConsoleSocketGetter implements Runnable {
	
	ServerSocket server;
	Socket socket;
	volatile boolean acceptConnections = true;
	Object lock = new Object();
		
	SMFConsoleSocketGetter(ServerSocket server) {		
		this.server = server;
		Thread t = new Thread(this,"SMFConsoleSocketGetter");
		t.start();
	}	
	
	public void run() {		
		while(true) {
			try {
				Socket socket = server.accept();
				synchronized(lock) {
					if(!acceptConnections || this.socket != null) {
						PrintWriter refusal = createPrintWriter(socket.getOutputStream());
						refusal.println("Connection refused.");
						refusal.println("Telnet is currently being used.");
						refusal.println("Only one client can access at a time.");
						refusal.close();
						socket.close();					
					}
					else {
						this.socket = socket;
						lock.notify();
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	//Waits until a socket is available and returns it as the return value,
	//sets acceptConnections to false.
	public Socket getSocket() throws InterruptedException {
		Socket socket;
		synchronized(lock) {
			while(this.socket == null)
				lock.wait();
			socket = this.socket;
			this.socket = null;
			setAcceptConnections(false);
		}
		return socket;
	}
	
	public void setAcceptConnections(boolean accept) {
		acceptConnections = accept;
	}
	
}

}
