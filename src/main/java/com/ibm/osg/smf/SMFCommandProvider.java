/*
 * Implements the framework's console commands. Each public method whose name starts with an
 * underscore reads its own arguments from the CommandInterpreter one at a time through
 * nextArgument, and prints its results through the same interpreter. The constructor registers the
 * object as a CommandProvider service. Most bundle commands turn each token into a bundle with
 * getBundleFromToken, which accepts an id or a location, and print states through getStateName.
 * The package, refresh and log commands get a service from the bundle context and release it in a
 * finally block once they hold the service object. All commands share the smf object and the
 * bundle context taken from it at construction.
 */
package com.ibm.osg.smf;

import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;
import com.ibm.pvc.resman.MemorySpaceAdapter;
import com.ibm.pvc.resman.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * An implementation of CommandProvider for SMF.
 * 
 */
public class SMFCommandProvider implements CommandProvider {
    /**
     * Framework object used for the lifecycle commands (launch, shutdown, close, isActive) and for
     * the bundle data-directory lookups in the bundle listings.
     */
    SMF smf;
    /**
     * Bundle context taken from smf once, at construction. Every bundle lookup, service lookup and
     * install goes through it.
     */
    org.osgi.framework.BundleContext context;

    public SMFCommandProvider(SMF smf) {
        this.smf = smf;
        this.context = smf.getBundleContext();
        Dictionary props = new Hashtable();
        // Integer.MAX_VALUE is the largest ranking value, so OSGi ranking order puts this provider
        // ahead of any other CommandProvider that has a lower ranking.
        props.put(Constants.SERVICE_RANKING, new Integer(Integer.MAX_VALUE));
        context.registerService(CommandProvider.class.getName(), this, props);
    }

    /**
     * @see com.ibm.osg.smf.console.CommandProvider#getHelp()
     */
    public String getHelp() {
        // Help text with CRLF line breaks and tab-indented entries. In the listing, braces mark
        // optional arguments and parentheses mark required ones.
        return "\r\nValid commands: \r\n---Controlling SMF---\r\n\tlaunch - start the Service Management Framework\r\n\tshutdown - shutdown the Service Management Framework\r\n\tclose - shutdown and exit\r\n\texit - exit immediately (System.exit)\r\n\tgc - perform a garbage collection\r\n\tinit - uninstall all bundles\r\n\tsetprop <key>=<value> - set the SMF property\r\n---Controlling Bundles---\r\n\tinstall <url> {s[tart]} - install and optionally start bundle from the given URL\r\n\tuninstall (<id>|<location>) - uninstall the specified bundle(s)\r\n\tstart (<id>|<location>) - start the specified bundle(s)\r\n\tstop (<id>|<location>) - stop the specified bundle(s)\r\n\trefresh (<id>|<location>) - refresh the packages of the specified bundles\r\n\tupdate (<id>|<location>|<*>) - update the specified bundle(s)\r\n---Displaying Status---\r\n\tstatus - display installed bundles and registered services\r\n\tss - display installed bundles (short status)\r\n\tservices {filter} - display registered service details\r\n\tpackages {<pkgname>|<id>|<location>} - display imported/exported package details\r\n\tbundles - display details for all installed bundles\r\n\tbundle (<id>|<location>) - display details for the specified bundle(s)\r\n\theaders (<id>|<location>) - print bundle headers and iveattrs.xml\r\n\tprops - display System properties\r\n\tthreads - display threads and thread groups\r\n\tlog {(<id>|<location>)} - display log entries\r\n---Extras---\r\n\texec <command> - execute a command in a separate process and wait\r\n\tfork <command> - execute a command in a separate process";
    }

    /**
     * Prints an empty line and ends the JVM with status 0 at once, without shutting the framework
     * down; _close is the command that calls smf.close before exiting.
     */
    public void _exit(CommandInterpreter ci) throws Exception {
        ci.println();
        System.exit(0);
    }

    public void _launch(CommandInterpreter ci) throws Exception {
        smf.launch();
    }

    public void _shutdown(CommandInterpreter ci) throws Exception {
        smf.shutdown();
    }

    /**
     * Short form that forwards to _start with the same interpreter, so the arguments not yet read
     * are consumed there; the other short aliases below work the same way.
     */
    public void _sta(CommandInterpreter ci) throws Exception {
        _start(ci);
    }

    /**
     * Starts each bundle named by the remaining arguments, in order. getBundleFromToken reports
     * unknown tokens, and they are skipped. A BundleException from start is not caught here, so it
     * ends the loop and leaves the later tokens unprocessed.
     */
    public void _start(CommandInterpreter ci) throws Exception {
        String str = ci.nextArgument();
        // With no argument only the message is printed, and the loop below then runs zero times.
        if (str == null) {
            ci.println("No bundle(s) specified!");
        }
        while (str != null) {
            Bundle b = getBundleFromToken(ci, str, true);
            if (b != null) {
                b.start();
            }
            str = ci.nextArgument();
        }
    }

    public void _sto(CommandInterpreter ci) throws Exception {
        _stop(ci);
    }

    /**
     * Same token handling as _start, but stops each bundle; an exception from stop likewise ends
     * the loop before the remaining tokens are read.
     */
    public void _stop(CommandInterpreter ci) throws Exception {
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No bundle(s) specified!");
        }
        while (str != null) {
            Bundle b = getBundleFromToken(ci, str, true);
            if (b != null) {
                b.stop();
            }
            str = ci.nextArgument();
        }
    }

    public void _i(CommandInterpreter ci) throws Exception {
        _install(ci);
    }

    /**
     * Installs from the first argument, taken as a location. The new id is printed before any
     * start is attempted, so it is shown even when starting then fails.
     */
    public void _install(CommandInterpreter ci) throws Exception {
        String location = ci.nextArgument();

        if (location == null) {
            ci.println("Nothing to install!");
        } else {
            Bundle b = (Bundle) context.installBundle(location);
            ci.print("Bundle id is ");
            ci.println(new Long(b.getBundleId()));
    
            String startOption = ci.nextArgument();
            if (startOption != null) {
                // The optional second argument is lower-cased and matched against "start" through
                // SMFLauncher.matchCommand, with 1 as the last argument; the help text shows this
                // option as s[tart]. Any other value leaves the bundle installed but not started.
                if (SMFLauncher.matchCommand("start", startOption.toLowerCase(),
                                             1)) {
                    b.start();
                }
            }
        }
    }

    /**
     * Joins all arguments with single spaces and installs the result as a location with the
     * "smfbd:/" prefix, then starts the bundle and prints its state. For example, the arguments
     * "a" and "b" give the location "smfbd:/a b".
     */
    public void _ive(CommandInterpreter ci) throws Exception {
        StringBuffer str = new StringBuffer();
        str.append(ci.nextArgument());
        String tmp = ci.nextArgument();
        while (tmp != null) {
            str.append(" ");
            str.append(tmp);
            tmp = ci.nextArgument();
        }

        Bundle b = (Bundle) context
                .installBundle("smfbd:/" + str.toString());
        b.start();
        ci.println(b + " is " + getStateName(b.getState()));
    }

    public void _up(CommandInterpreter ci) throws Exception {
        _update(ci);
    }

    /**
     * Updates bundles named by tokens, in order. Unlike _start, a BundleException is printed and
     * the loop goes on with the next token, so one failure does not stop the rest.
     */
    public void _update(CommandInterpreter ci) throws Exception {
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No bundle(s) specified!");
        }
        while (str != null) {
            // A "*" token updates every installed bundle except the one with id 0. Tokens can be
            // mixed: "3 *" updates bundle 3, then all bundles.
            if ("*".equals(str)) {
                Bundle[] bundles = (Bundle[]) context.getBundles();
                int n = bundles.length;
                if (n > 0) {
                    for (int i = 0; i < n; i++) {
                        Bundle b = bundles[i];
                        if (b.getBundleId() == 0)
                            continue;
                        try {
                            b.update();
                        } catch (BundleException be) {
                            ci.printStackTrace(be);
                        }
                    }
                } else {
                    ci.println("No installed bundles.");
                }
            } else {
                Bundle b = getBundleFromToken(ci, str, true);
                if (b != null) {
                    try {
                        b.update();
                    } catch (BundleException be) {
                        ci.printStackTrace(be);
                    }
                }
            }
            str = ci.nextArgument();
        }
    }

    public void _un(CommandInterpreter ci) throws Exception {
        _uninstall(ci);
    }

    /**
     * Uninstalls each named bundle, with the same token handling as _start; a BundleException from
     * uninstall is not caught and ends the loop.
     */
    public void _uninstall(CommandInterpreter ci) throws Exception {
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No bundle(s) specified!");
        }

        while (str != null) {
            Bundle b = getBundleFromToken(ci, str, true);
            if (b != null) {
                b.uninstall();
            }
            str = ci.nextArgument();
        }
    }

    public void _s(CommandInterpreter ci) throws Exception {
        _status(ci);
    }

    /**
     * Prints the framework state, then a two-line entry for each bundle: first the id and
     * location, then the padded state name followed by the bundle's file field. getStateName pads
     * to twelve characters, so the file column lines up under the header.
     */
    public void _status(CommandInterpreter ci) throws Exception {
        if (smf.isActive()) {
            ci.println("Framework is launched.");
        } else {
            ci.println("Framework is shutdown.");
        }

        ci.println();
        Bundle[] bundles = (Bundle[]) context.getBundles();
        int i = 0, n = bundles.length;

        if (n == 0) {
            ci.println("No installed bundles.");
            return;
        }

        ci.println("Id\tBundle Location");
        ci.println("  State       Bundle File Name");

        for (i = 0; i < n; i++) {
            Bundle b = bundles[i];
            ci.print(new Long(b.getBundleId()));
            ci.print("\t");
            ci.println(b.getLocation());
            ci.print("  ");
            ci.print(getStateName(b.getState()));
            ci.println(b.file);
        }

        // A null class name and a null filter ask for all registered services. A null result means
        // none, and the method returns after the bundle list without printing the services
        // heading.
        ServiceReference[] refs = (ServiceReference[]) context.getServiceReferences(null, null);
        if (refs == null) {
            return;
        }
        ci.println("Registered Services");
        i = 0;
        n = refs.length;
        while (i < n) {
            ServiceReference sr = refs[i];

            ci.println(sr);

            i++;
        }
    }

    public void _se(CommandInterpreter ci) throws Exception {
        _services(ci);
    }

    public void _services(CommandInterpreter ci) throws Exception {
        String filter = null;
        String str = ci.nextArgument();
        // Each remaining argument is added with a space before it, so the single token
        // "(objectClass=x)" becomes " (objectClass=x)". With no argument the filter stays null and
        // all services are listed; a filter the framework rejects throws from getServiceReferences
        // and ends the command.
        if (str != null) {
            StringBuffer sb = new StringBuffer();
            while (str != null) {
                sb.append(' ');
                sb.append(str);
                str = ci.nextArgument();
            }
            filter = sb.toString();
        }

        ServiceReference[] refs = (ServiceReference[]) context.getServiceReferences(null, filter);
        if ((refs == null) || (refs.length <= 0)) {
            ci.println("No registered services.");
            return;
        }
        int i = 0, n = refs.length;

        while (i < n) {
            ServiceReference sr = refs[i];

            ci.println(sr);

            ci.print("  Registered by bundle: ");
            ci.println(sr.getBundle());
            // OSGi returns null rather than an empty array when no bundle uses the service, which
            // is why the null check chooses between the list and the "No bundles" line.
            Bundle[] usingBundles = (Bundle[]) sr.getUsingBundles();
            if (usingBundles != null) {
                ci.println("  Bundles using service:");
                for (int j = 0; j < usingBundles.length; j++) {
                    ci.print("    ");
                    ci.println(usingBundles[j]);
                }
            } else {
                ci.println("  No bundles using service.");
            }
            i++;
        }
    }

    public void _p(CommandInterpreter ci) throws Exception {
        _packages(ci);
    }

    public void _packages(CommandInterpreter ci) throws Exception {
        org.osgi.service.packageadmin.ExportedPackage[] packages;
        String str = ci.nextArgument();
        String pkgName = null;
        Bundle b = null;
        // The token is first tried as a bundle id or location without printing an error. Only if
        // no bundle matches is it taken as a package name, so a number that is not a bundle id,
        // such as "99", is looked up as a package called "99".
        if (str != null) {
            b = getBundleFromToken(ci, str, false);
            if (b == null)
                pkgName = str;
        }
        // Get the PackageAdmin service
        org.osgi.framework.ServiceReference sr = context.getServiceReference(PackageAdmin.class.getName());

        if (sr == null) {
            ci.println("No exported packages [PackageAdmin service is not registered]");
            return;
        }

        PackageAdmin pa = (PackageAdmin) context.getService(sr);
        if (pa == null) {
            return;
        }

        try {
            if (pkgName != null) {
                org.osgi.service.packageadmin.ExportedPackage exportedPkg = pa
                        .getExportedPackage(pkgName);
                if (exportedPkg != null) {
                    packages = new org.osgi.service.packageadmin.ExportedPackage[] {exportedPkg};
                } else {
                    packages = null;
                }
            } else {
                // b is null when no argument was given, which asks PackageAdmin for the exported
                // packages of all bundles.
                packages = pa.getExportedPackages(b);
            }

            if (packages == null) {
                ci.println("No exported packages");
                return;
            }
            for (int i = 0; i < packages.length; i++) {
                org.osgi.service.packageadmin.ExportedPackage p = packages[i];
                ci.print(p);
                if (p.isRemovalPending())
                    ci.print("(removal pending)");
                // A null exporter marks a stale export; such a package is printed as "<stale>" and
                // its importers are not listed.
                org.osgi.framework.Bundle exporter = p.getExportingBundle();
                if (exporter != null) {
                    ci.print("<");
                    ci.print(exporter);
                    ci.println(">");
                    org.osgi.framework.Bundle[] importers = p.getImportingBundles();
                    for (int j = 0; j < importers.length; j++) {
                        ci.print("  ");
                        ci.print(importers[j]);
                        ci.println(" imports");
                    }
                } else {
                    ci.println("<stale>");
                }
            }

        } finally {
            // Releases PackageAdmin both after normal printing and after the early "No exported
            // packages" return inside the try block.
            context.ungetService(sr);
        }

        
    }

    /**
     * Prints one block for each installed bundle: its string form, id, state, data root,
     * registered services and the services it uses. _bundle repeats the same block for chosen
     * bundles.
     */
    public void _bundles(CommandInterpreter ci) throws Exception {
        Bundle[] bundles = (Bundle[]) context.getBundles();

        int n = bundles.length;

        if (n == 0) {
            ci.println("No installed bundles.");
            return;
        }

        for (int i = 0; i < n; i++) {
            Bundle b = bundles[i];
            long id = b.getBundleId();
            ci.println(b);
            ci.print("  id=");
            ci.print(new Long(id));
            ci.print(", Status=");
            ci.print(getStateName(b.getState()));

            // The state name is printed without a line end, so "Data Root=" follows it on the same
            // line. Bundle 0 gets no data lookup; other bundles ask framework.getDataFile with an
            // empty name, and the absolute path, or null, is printed.
            if (id != 0) {
                File dataDir = smf.framework.getDataFile(b, "");
                String dataRoot = dataDir == null ? null : dataDir
                        .getAbsolutePath();
                ci.println("Data Root=" + dataRoot);
            } else {
                ci.println();
            }

            ServiceReference[] regS = (ServiceReference[]) b.getRegisteredServices();

            if (regS != null) {
                ci.println("  Registered services:");
                for (int j = 0; j < regS.length; j++) {
                    ci.print("    ");
                    ci.println(regS[j]);
                }
            } else {
                ci.println("  No registered services.");
            }

            ServiceReference [] serviceReferences = (ServiceReference[]) b.getServicesInUse();
            if (serviceReferences != null) {
                ci.println("  Services in use:");
                for (int j = 0; j < serviceReferences.length; j++) {
                    ci.print("    ");
                    ci.println(serviceReferences[j]);
                }
            } else {
                ci.println("  No services in use.");
            }
        }
    }

    public void _b(CommandInterpreter ci) throws Exception {
        _bundle(ci);
    }

    /**
     * For each token, prints the same block as _bundles, followed by the packages the bundle
     * exports and imports and, when a security manager is set, its protection domain.
     */
    public void _bundle(CommandInterpreter ci) throws Exception {
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No bundle(s) specified!");
        }
        while (str != null) {
            Bundle b = getBundleFromToken(ci, str, true);
            if (b != null) {
                long id = b.getBundleId();
                ci.println(b);
                ci.print("  id=");
                ci.print(new Long(id));
                ci.print(", Status=");
                ci.print(getStateName(b.getState()));

                if (id != 0) {
                    File dataDir = smf.framework.getDataFile(b, "");
                    String dataRoot = dataDir == null ? null : dataDir
                            .getAbsolutePath();
                    ci.println("Data Root=" + dataRoot);
                } else {
                    ci.println();
                }

                ServiceReference[] regS = (ServiceReference[]) b.getRegisteredServices();

                if (regS != null) {
                    ci.println("  Registered services:");
                    for (int j = 0; j < regS.length; j++) {
                        ci.print("    ");
                        ci.println(regS[j]);
                    }
                } else {
                    ci.println("  No registered services.");
                }

                ServiceReference[] serviceReferences = (ServiceReference[]) b.getServicesInUse();
                if (serviceReferences != null) {
                    ci.println("  Services in use:");
                    for (int j = 0; j < serviceReferences.length; j++) {
                        ci.print("    ");
                        ci.println(serviceReferences[j]);
                    }
                } else {
                    ci.println("  No services in use.");
                }

                org.osgi.framework.ServiceReference sr = context.getServiceReference(PackageAdmin.class.getName());
                
                if( sr != null) {
                    PackageAdmin pa = (PackageAdmin)context.getService(sr);
                    if (pa != null) {
                    try {
                        // A null argument asks for the exported packages of all bundles. Both the
                        // export and the import sections are derived from this one list by
                        // identity comparison with b.
                        ExportedPackage[] exportedPackages = pa.getExportedPackages((Bundle)null);
                        if (exportedPackages != null) {
                            // first stays true until a matching package prints the heading. If it
                            // is still true after the loop, the "No exported packages" line is
                            // printed; it is reset before the import pass.
                            boolean first = true;
                            for (int i =0; i < exportedPackages.length; i++) {
                                ExportedPackage ep = exportedPackages[i];
                                if (ep.getExportingBundle() == b) {
                                    if (first) {
                                        ci.println("  Exported packages");
                                        first = false;
                                    }
                                    ci.print("    ");
                                    ci.print(ep);
                                    if (ep.isRemovalPending()) {
                                        ci.println("[exported(removal pending)]");
                                    } else {
                                        ci.println("[exported]");
                                    }
                                }
                            }
                            if (first) {
                                ci.println("  No exported packages");
                            }
                            first = true;
                            for (int i =0; i < exportedPackages.length; i++) {
                                ExportedPackage ep = exportedPackages[i];
                                org.osgi.framework.Bundle[] importingBundles = ep.getImportingBundles();
                                for (int j=0; j< importingBundles.length; j++) {
                                    if (importingBundles[j] == b) {
                                        if (first) {
                                            ci.println("  Imported packages");
                                            first = false;
                                        }
                                        ci.print("    ");
                                        ci.print(ep);
                                        org.osgi.framework.Bundle exportingBundle = ep.getExportingBundle();
                                        if (exportingBundle != null) {
                                            ci.print("<");
                                            ci.print(exportingBundle);
                                            ci.println(">");
                                        } else {
                                            ci.println("<stale>");
                                        }
                                        // The break stops scanning this package's importers once b
                                        // is found, so each imported package is printed at most
                                        // once.
                                        break;
                                    }
                                }
                            }
                            if (first) {
                                ci.println("  No imported packages");
                            }
                        } else {
                            ci.println("  No exported packages");
                            ci.println("  No imported packages");
                        }
                    } finally {
                        context.ungetService(sr);
                    }
                    }
                } else {
                    ci.println("  No exported packages [PackageAdmin service is not registered]");
                }

                if (System.getSecurityManager() != null) {
                    ci.println(b.getProtectionDomain());
                }
            }
            str = ci.nextArgument();
        }
    }

    public void _l(CommandInterpreter ci) throws Exception {
        _log(ci);
    }

    /**
     * Prints log entries, filtered to one bundle when a token is given, with an optional exception
     * trace after each entry.
     */
    public void _log(CommandInterpreter ci) throws Exception {
        // An id of -1 means no filter, so entries from all bundles, including entries with no
        // bundle, are printed.
        long id = -1;
        String str = ci.nextArgument();
        if (str != null) {
            // The token is first tried as a bundle without printing an error. If none matches, it
            // is parsed as a number, so "12" still filters by id 12 even when no bundle 12 is
            // installed. Text that is neither a bundle nor a number ends the command with no
            // output.
            Bundle b = getBundleFromToken(ci, str, false);
            if (b == null) {
                try {
                    id = Long.parseLong(str);
                } catch (NumberFormatException exc) {
                    return;
                }
            } else {
                id = b.getBundleId();
            }
        } 

        // The service is looked up by its class name string and called only through reflection, so
        // this class has no compile-time dependency on the log API types.
        org.osgi.framework.ServiceReference sr = context.getServiceReference("org.osgi.service.log.LogReaderService");

        if (sr == null) {
            ci.println("The LogReaderService is not registered.");
            return;
        }

        Object logreader = context.getService(sr);

        if (logreader == null) {
            ci.println("The LogReaderService is not registered.");
            return;
        }

        try {
            Enumeration entries = (Enumeration) logreader.getClass().getMethod(
                    "getLog", null).invoke(logreader, null);

            // An empty log returns with no output; the finally block still releases the service.
            boolean  firstentry = entries.hasMoreElements();
            if (!firstentry) {
                return;
            }

            // The accessor methods are looked up once, from the class of the first entry, and then
            // invoked on every entry.
            Object entry = entries.nextElement();
            Class entryclass = entry.getClass();
            Method getBundle = entryclass.getMethod("getBundle", null);
            Method getLevel = entryclass.getMethod("getLevel", null);
            Method getMessage = entryclass.getMethod("getMessage", null);
            Method getServiceReference = entryclass.getMethod(
                    "getServiceReference", null);
            Method getException = entryclass.getMethod("getException", null);
            do {
                Bundle bundle = (Bundle) getBundle.invoke(entry, null);
                // When a filter is set, entries whose bundle is null never match, because the id
                // comparison runs only for a non-null bundle.
                if ((id == -1) || (bundle != null && id == bundle.getBundleId())) {
                    Integer level = (Integer) getLevel.invoke(entry, null);
                    // Log levels: 1 = error, 2 = warning, 3 = info, 4 = debug
                    switch (level.intValue()) {
                    case 1:
                        ci.print(">Error ");
                            break;
                    case 2:
                        ci.print(">Warn  ");
                            break;
                    case 3:
                        ci.print(">Info  ");
                            break;
                    case 4:
                        ci.print(">Debug ");
                            break;
                    default:
                        ci.print(">");
                        ci.print(level);
                        ci.print(" ");
                    }

                    if (bundle != null) {
                        ci.print("[");
                        ci.print(new Long(bundle.getBundleId()));
                        ci.print("] ");
                    }

                    ci.print(getMessage.invoke(entry, null));
                    ci.print(" ");

                    // The line ends with the service id when the entry has a service reference,
                    // for example "{service.id=7}", otherwise with the bundle location, otherwise
                    // with a bare line end.
                    ServiceReference refservice = (ServiceReference) getServiceReference
                            .invoke(entry, null);
                    if (refservice != null) {
                        ci.print("{");
                        ci.print(Constants.SERVICE_ID);
                        ci.print("=");
                        ci.print(refservice.getProperty(Constants.SERVICE_ID).toString());
                        ci.println("}");
                    } else if (bundle != null) {
                        ci.println(bundle.getLocation());
                    } else {
                        ci.println();
                    }

                    Throwable exception = (Throwable) getException.invoke(entry, null);
                    if (exception != null) {
                        ci.printStackTrace(exception);
                    }
                }

                // The loop is a do-while because the first entry was already taken before the
                // method lookups; this check ends it once the enumeration is exhausted.
                if (!entries.hasMoreElements()) {
                    return;
                }
                entry = entries.nextElement();
            } while (true);
        } finally {
            context.ungetService(sr);
        }
    }

    public void _gc(CommandInterpreter ci) throws Exception {
        long freemem, finalfreemem;
        // Reads free memory, runs two collections and finalization, then pauses 100 ms before the
        // second reading; an interrupt only cuts the pause short. The gain is after minus before,
        // and can be negative if other threads allocate in between.
        freemem = Runtime.getRuntime().freeMemory();
        System.gc();
        System.gc();
        System.runFinalization();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        finalfreemem = Runtime.getRuntime().freeMemory();
        ci.println("Free memory before GC:" + freemem);
        ci.println("Free memory after GC:" + finalfreemem);
        ci.println("Memory gained with GC:" + (finalfreemem - freemem));
    }

    /**
     * Refuses while the framework is launched. Otherwise it uninstalls every bundle except id 0,
     * printing each BundleException and continuing with the next bundle.
     */
    public void _init(CommandInterpreter ci) throws Exception {
        if (smf.isActive()) {
            ci.println("\r\nFramework is launched. Please shutdown framework first.");
            return;
        }

        Bundle[] bundles = (Bundle[]) context.getBundles();

        int n = bundles.length;
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                Bundle b = bundles[i];
                if (b.getBundleId() == 0)
                    continue;
                try {
                    b.uninstall();
                } catch (BundleException be) {
                    ci.printStackTrace(be);
                }
            }
        } else {
            ci.println("No installed bundles.");
        }
    }

    public void _close(CommandInterpreter ci) throws Exception {
        ci.println();
        // Unlike _exit, lets smf close the framework before ending the JVM with status 0.
        smf.close();
        System.exit(0);
    }

    public void _r(CommandInterpreter ci) throws Exception {
        _refresh(ci);
    }

    public void _refresh(CommandInterpreter ci) throws Exception {
        org.osgi.framework.ServiceReference sr = context.getServiceReference(
                                  PackageAdmin.class.getName());
        if(sr == null ) {
            ci.println("Cannot refresh [PackageAdmin service is not registered]");
            return;
        }

        PackageAdmin pa = (PackageAdmin)context.getService(sr);
        if(pa == null) {
            return;
        }

        try {
            Bundle[] bundles = null;
            String str = ci.nextArgument();
            if (str != null) {
                Vector v = new Vector();
                while (str != null) {
                    Bundle b = getBundleFromToken(ci, str, true);
                    if (b != null) {
                        v.addElement(b);
                    }
                    str = ci.nextArgument();
                }
                int n = v.size();
                // When tokens were given but none resolved, the command returns without refreshing
                // instead of passing null, which would act on the framework's default set.
                if (n == 0) {
                    ci.println("Invalid bundle specification.");
                    return;
                }
                bundles = new Bundle[n];
                v.copyInto(bundles);
            } 
            // bundles is still null when no argument was given. The PackageAdmin contract treats
            // null as a request to refresh the bundles updated or uninstalled since the last
            // refresh.
            pa.refreshPackages(bundles);
        } finally {
            context.ungetService(sr);
        }
    }

    public void _exec(CommandInterpreter ci) throws Exception {
        // Reads only one argument and passes it to Runtime.exec(String), which splits it on
        // whitespace into a program and its arguments.
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No command specified");
            return;
        }

        Process proc = Runtime.getRuntime().exec(str);
        // Closing stdin gives the child an immediate end of input. Draining stdout and stderr on
        // background threads keeps the child from blocking on a full pipe while waitFor blocks
        // this console thread.
        proc.getOutputStream().close();
        drain(proc.getInputStream());
        drain(proc.getErrorStream());

        ci.println("Started (" + str + ") in " + proc);
        int result = proc.waitFor();

        ci.println("Executed (" + str + "); result code = " + result);
    }

    public void _fork(CommandInterpreter ci) throws Exception {
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No command specified");
            return;
        }

        // Same start-up as _exec, but returns as soon as the process is launched, so the result
        // code is never read.
        Process proc = Runtime.getRuntime().exec(str);
        proc.getOutputStream().close();
        drain(proc.getInputStream());
        drain(proc.getErrorStream());

        ci.println("Started (" + str + ") in " + proc);
    }

    /**
     * Reads the stream to its end on a thread of its own, so that the
     * process writing it never waits on a full pipe, and closes it.
     */
    private static void drain(final InputStream in) {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Reads into a 1024-byte buffer and discards the data until read returns -1.
                    // An IOException ends the thread silently.
                    byte[] data = new byte[1024];
                    while (in.read(data) != -1) {
                    }
                    in.close();
                } catch (IOException e) {
                }
            }
        };
        // Daemon threads do not keep the JVM alive, so a child that is still writing cannot delay
        // exit.
        t.setDaemon(true);
        t.start();
    }

    public void _h(CommandInterpreter ci) throws Exception {
        _headers(ci);
    }

    /**
     * For each bundle, prints its manifest headers, then the resources META-INF/IVEATTRS.XML and
     * META-INF/IVERES.XML through printBundleResource.
     */
    public void _headers(CommandInterpreter ci) throws Exception {
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No bundle(s) specified!");
        }
        while (str != null) {
            Bundle b = getBundleFromToken(ci, str, true);
            if (b != null) {
                ci.printDictionary(b.getHeaders(), "Bundle headers:");
                ci.printBundleResource(b, "META-INF/IVEATTRS.XML");
                ci.printBundleResource(b, "META-INF/IVERES.XML");
            }
            str = ci.nextArgument();
        }
    }

    public void _meta(CommandInterpreter ci) throws Exception  {
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No bundle(s) specified!");
        }
        while (str != null) {
            Bundle b = getBundleFromToken(ci, str, true);
            if (b != null) {
                // The bundle's metadata table is printed with the bundle's own string form as the
                // title.
                ci.printDictionary(b.getMetadata(), b.toString());
            }
            str = ci.nextArgument();
        }
    }

    public void _pr(CommandInterpreter ci) throws Exception {
        _props(ci);
    }

    public void _props(CommandInterpreter ci) throws Exception {
        ci.printDictionary(System.getProperties(), "System properties:");
    }

    public void _setp(CommandInterpreter ci) throws Exception {
        _setprop(ci);
    }

    /**
     * Only the first argument is read and parsed with Properties.load, so "a=b", "a:b" and "a b"
     * all set key a to b. Each parsed pair is put straight into the live System.getProperties()
     * table and echoed. load on an in-memory stream raises no read errors, and the stream is
     * closed in finally.
     */
    public void _setprop(CommandInterpreter ci) throws Exception {
        String str = ci.nextArgument();
        if (str == null) {
            ci.println("No properties specified");
            return;
        }
        
        InputStream in = new ByteArrayInputStream(str.getBytes());
        try {
            Hashtable initialProps = System.getProperties();
            Properties props = new Properties();
            props.load(in);

            ci.println("Setting Properties: ");
            Enumeration newNames = props.propertyNames();
            while(newNames.hasMoreElements()) {
                String name = (String)newNames.nextElement();
                String value = (String)props.get(name);

                initialProps.put(name, value);
                ci.println("\t" + name + " = " + value);
            } 
        } catch (IOException exc) {

        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public void _ss(CommandInterpreter ci) throws Exception {
        if (smf.isActive()) {
            ci.println("\r\nFramework is launched.");
        } else {
            ci.println("\r\nFramework is shutdown.");
        }

        Bundle[] bundles = (Bundle[]) context.getBundles();
        
        if (bundles.length == 0) {
            ci.println("No installed bundles.");
            return;
        }

        String jxe;
        ci.println("\r\nId\tType\tState       Bundle");

        for (int i = 0; i < bundles.length; i++) {
            Bundle b = bundles[i];

            // The type column defaults to four spaces. A metadata value "true" under "jxe" gives
            // ".jxe", and any other string gives ".jar". A missing table or key raises an
            // exception that is caught, which keeps the default.
            jxe = "    ";
            try { 
                Hashtable metadata = b.getMetadata();
                jxe = ((String)metadata.get("jxe")).equals("true") ? ".jxe" : ".jar"; 
            } catch (Exception metae) {  }
            // getStateName's twelve-character padding keeps the bundle's string form aligned under
            // the "Bundle" heading.
            ci.println(b.getBundleId() + "\t" + jxe + " \t" + 
                        getStateName(b.getState()) + b);
        }
    }

    public void _t(CommandInterpreter ci) throws Exception {
        _threads(ci);
    }

    public void _threads(CommandInterpreter ci) throws Exception {
        // Lists every thread group, then every thread, below the top group; both arrays are
        // ordered by Util.sort before printing.
        ThreadGroup[] tgroups = getThreadGroups();
        Util.sort(tgroups);

        // Get the top thread group.
        ThreadGroup tgtop = getTopThreadGroup();

        // The array is sized from activeCount, which is an estimate. enumerate with recursion
        // fills at most that many slots, and nthreads bounds the print loop, whose null check
        // skips empty slots.
        Thread[] t = new Thread[tgtop.activeCount()];
        int nthreads = tgtop.enumerate(t, true);
        Util.sort(t);

        MemorySpaceAdapter msa = ResourceManager.getMemorySpaceAdapter();

        StringBuffer sb = new StringBuffer(120);
        ci.println();
        ci.println("ThreadGroupType:   Name:                 ParentGroup:   MaxP: Threads:");
        for (int i = 0; i < tgroups.length; i++) {
            ThreadGroup tg = tgroups[i];
            // act comes from activeCount and includes threads in subgroups, while actcount counts
            // only the group's own threads because recursion is off. A group with 2 own threads
            // and 3 in subgroups prints "2/5".
            int act = tg.activeCount();
            Thread threads[] = new Thread[act];
            int actcount = tg.enumerate(threads, false);
            ThreadGroup tgparent = tg.getParent(); 
            String parentName = (tgparent == null) ? "-none-" : tgparent.getName();


            // The buffer is reused for every row, so it is emptied first; each column value goes
            // through Util.toString with its width.
            sb.setLength(0);
            sb.append
              (Util.toString(simpleClassName(tg), 18)).append(" ").
              append(Util.toString(tg.getName(), 21)).append(" ").
              append(Util.toString(parentName, 16)).
              append(Util.toString(new Integer(tg.getMaxPriority()), 3)).
              append(Util.toString(new Integer(actcount), 4)).
              append("/").append(Util.toString(String.valueOf(act), 6));

               
            ci.println(sb.toString());
        }

        ci.println("\r\nThreadType:        Name:                 ThreadGroup:   Prio: MemorySpace:");
        for (int i =0; i < nthreads; i++) {
            Thread thread = t[i];
            if (thread == null) 
                continue;
            sb.setLength(0);

            sb.append
             (Util.toString(simpleClassName(thread), 18)).append(" ").
             append(Util.toString(thread.getName(), 21)).append(" "). 
             append(Util.toString(thread.getThreadGroup().getName(), 16)).
             append(Util.toString(new Integer(thread.getPriority()), 3)).append("  ").
             append(msa.getCurrentMemorySpaceFor(thread));

            ci.println(sb.toString());
        }
    }
 
    /**
     * Parse the specified string and return the Bundle object it refers to.
     * If not found, or if the string is not a valid bundle id or location,
     * returns null. This method accepts both bundle IDs and bundle 
     * locations.
     * @param ci The command interpreter to use to print error messages.
     * @param s The string containing either a bundle ID or a bundle location.
     * @param print Whether to print an error message.
     * @returns A Bundle object, or null if it was not found.
     */
    protected Bundle getBundleFromToken(CommandInterpreter ci, String s,
                                        boolean print) {
        Bundle b;
        long id;

        // Numeric text is always treated as an id: "5" asks for bundle 5, while "file:/b.jar"
        // fails the parse and is looked up as a location through the BundleContext cast. A
        // location made only of digits can therefore be reached only as an id.
        try {
            id = Long.parseLong(s);
            b = (Bundle) context.getBundle(id);
        } catch (NumberFormatException nfe) {
            b = ((BundleContext) context).getBundle(s);
        }
        if (b == null && print) {
            ci.print("Cannot find bundle ");
            ci.println(s);
        }
        return b;
    }

    /**
     * Returns a string suitable for printing from the specified state constant.
     * @param state A state constant, as returned by Bundle.getState().
     * @returns A string suitable for printing.
     */
    protected String getStateName(int state) {
        // The known states are padded to twelve characters so the listings stay in columns. Any
        // other value prints as unpadded hex, for example 255 as "ff".
        switch (state) {
        case Bundle.UNINSTALLED:
            return "UNINSTALLED ";
        case Bundle.INSTALLED:
            return "INSTALLED   ";
        case Bundle.RESOLVED:
            return "RESOLVED    ";
        case Bundle.STARTING:
            return "STARTING    ";
        case Bundle.STOPPING:
            return "STOPPING    ";
        case Bundle.ACTIVE:
            return "ACTIVE      ";
        default:
            return Integer.toHexString(state);
        }
    }

    /**
     * Returns all thread groups below the topmost ThreadGroup.
     * @returns The thread groups.
     */
    protected ThreadGroup[] getThreadGroups() {
        // activeGroupCount is only an estimate. If recursive enumeration fills fewer slots, the
        // array is trimmed so callers see no null entries; an estimate of 6 with 5 groups found
        // returns a 5-element copy. The top group itself is not included.
        ThreadGroup tgtop = getTopThreadGroup();
        ThreadGroup[] tglist = new ThreadGroup[tgtop.activeGroupCount()];

        int ntgroups = tgtop.enumerate(tglist, true);
        if (ntgroups == tglist.length) {
            return tglist;
        }
        ThreadGroup [] temptglist = new ThreadGroup[ntgroups];
        System.arraycopy(tglist, 0, temptglist, 0, ntgroups);
        return temptglist;
    }

    /**
     * Returns the topmost ThreadGroup. 
     * @returns The top most ThreadGroup.
     */
    protected ThreadGroup getTopThreadGroup() {
        // Follows parent links from the current thread's group up to the group whose parent is
        // null; a null starting group is returned unchanged.
        ThreadGroup tgroup = Thread.currentThread().getThreadGroup();
        if (tgroup != null) {
            while (tgroup.getParent() != null) {
                tgroup = tgroup.getParent();
            }
            return tgroup;
        }
        return tgroup;
    }

    /**
     * Returns simpleClassName of the rawClass name of the argument obj
     * @returns simpleClassName( the last part of the fully qualified name of the class)
     */
    public String simpleClassName(Object obj) {
        // Get the fully qualified class name.
        StringTokenizer tokenizer = new StringTokenizer(obj.getClass().getName(), ".");
        // Skips every token but the last. For example, "java.lang.Thread" has 3 tokens, 2 are
        // skipped, and "Thread" is returned; a nested name such as "a.B$C" gives "B$C", and a
        // class with no package returns its whole name.
        int counttokens = tokenizer.countTokens();

        // Skip down to the base part of the name.
        for (int i =1; i < counttokens; i++) tokenizer.nextToken();

        // Get the base name.  
        return tokenizer.nextToken();
    }

}
