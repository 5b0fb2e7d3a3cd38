package com.sollavik.focus.common;

import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * This class is a singleton, which manages zero conf / mDNS / bonjour related services and definitions.
 *
 *
 */
public class ZeroConfManager implements ServiceListener, ServiceTypeListener {
    private static final List<Short> formatCodes = new ArrayList<Short>();

    static {
        formatCodes.add(JobAttributeCodes.FORMAT_PDF);
        formatCodes.add(JobAttributeCodes.FORMAT_URF);
        formatCodes.add(JobAttributeCodes.FORMAT_PON_UNRENDERED);
    };

    private static ZeroConfManager instance = null;
    private JmDNS jmDns = null;
    private long lastInitTime = 0;
    private Executor executor = null;
    private Map<String, ServiceInfo> serviceCache = null;
    private boolean cachePopulated = false;
    private boolean jmDnsShared = false;
    private boolean listening = false;
    /**
     * Time the listeners were registered. It stays 0 until registration succeeds and is reset to 0
     * by shutdownListener, so the three-second waits against it are skipped in that state.
     */
    protected long listenerStartTime = 0;
    private boolean shutdownPending = false;
    /**
     * Static count of consecutive DNS self-test failures. It is reset on success and used to stop
     * SEVERE logging after five failures in a row.
     */
    private static int failureCount = 0;

    protected ZeroConfManager() {
        executor = Executors.newSingleThreadExecutor();
        serviceCache = new HashMap<String, ServiceInfo>();
    }

    /**
     * Lazily creates the single instance. Synchronization keeps two threads from each building
     * their own manager.
     */
    public static synchronized ZeroConfManager getInstance() {
        if (instance == null) {
            instance = new ZeroConfManager();
        }
        return instance;
    }

    public static void startListenerInBackground() {
        startListener(false);
    }

    /**
     * With synchronous true, the caller is blocked until three seconds after registration. For
     * example, if the listeners were registered 1200 ms ago, it sleeps 1800 ms. If initialization
     * failed, listenerStartTime is 0 and no sleep happens.
     */
    public static void startListener(boolean synchronous) {
        if (synchronous) {
            // Synchronous, start up now on this thread.
            Logger.log(Level.FINER, "Starting ZeroConf Listener...");
            getInstance().initializeListener();
            Logger.log(Level.FINER, "... ZeroConf listener started.");
            if (System.currentTimeMillis() - getInstance().listenerStartTime < 3000) {
                try {
                    Thread.sleep(3000 - (System.currentTimeMillis() - getInstance().listenerStartTime));
                } catch (InterruptedException e) {
                }
            }
        } else {
            // Asynch, create a thread and then start the listener on it
            Thread zeroConfStartThread = new ZeroConfListenerThread();
            zeroConfStartThread.setName("ZeroConfListenerInitializer");
            zeroConfStartThread.start();
        }
    }

    /**
     * Returns the cached instance or builds one. Every successful call, even one that reuses the
     * existing instance, refreshes lastInitTime, which pushes back the wait in getPrinterList.
     */
    private JmDNS getJmDNS() throws IOException {
        try {
            if (jmDns == null) {

                // The self-test failure becomes a plain Exception here. The outer catch converts
                // it into an IOException carrying the "DNS test failed!" message.
                if (!testDnsResolution()) {
                    throw new Exception("DNS test failed!");
                }
                InetAddress inetAddr = null;
                try {
                    String networkName;

                    networkName = ServerSettings.getZeroConfBroadcastNetworkInterface();

                    // A null or "NONE" setting leaves inetAddr null, and null is still passed to
                    // JmDNS.create.
                    if (networkName == null || networkName.equals("NONE")) {
                        Logger.log(Level.FINER, "ZeroConf network interface name is not configured!");
                    } else {
                        Logger.log(Level.FINER, "ZeroConfManager is using configured networkName: " + networkName);
                        NetworkInterface networkInterface = NetworkInterface.getByName(networkName);
                        if (networkInterface != null && networkInterface.getInetAddresses().hasMoreElements()) {
                            // Only the first address in the interface's enumeration is used.
                            inetAddr = networkInterface.getInetAddresses().nextElement();
                        }
                    }

                    if (inetAddr == null) {
                        Logger.log(Level.FINER, "Unable to determine network interface / address to use with JmDNS!");
                    } else {
                        Logger.log(Level.FINER, "ZeroConfManager is using address with: ");
                        Logger.log(Level.FINER, "  Host Address   : " + inetAddr.getHostAddress());
                        Logger.log(Level.FINER, "  Host Name      : " + inetAddr.getHostName());
                        Logger.log(Level.FINER, "  Host toString(): " + inetAddr.toString());
                    }

                    jmDns = JmDNS.create(inetAddr);
                } catch (Throwable ex) {
                    // Creation failures are passed on as an IOException through the outer catch,
                    // so this method does not return null.
                    Logger.log(Level.FINER, "While initializing JmDNS instance, caught Throwable: " + ex.getClass().getName() + " - " + ex.getMessage());
                    throw new IOException(ex.getMessage(), ex);
                }
            }
            lastInitTime = System.currentTimeMillis();
        } catch (Exception e) {
            // By the time this runs, a failed self-test has already incremented failureCount, so
            // both SEVERE messages stop together after five consecutive failures.
            if (failureCount < 5) {
                Logger.log(Level.SEVERE, "Unable to initialize ZeroConf subsystem: " + e.getClass().getName());
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e.getMessage());
            }
        }
        return jmDns;
    }

    /**
     * Test DNS resolution of a known host and of the local machine's name before initializing zero conf.
     *
     * @return true if both names resolve; false otherwise
     */
    private boolean testDnsResolution() {
        // The external name is resolved first. If it fails, the local host name is never checked.
        try {

            Logger.log(Level.FINER, "Doing test resolve of www.dns-check.example to confirm proper DNS operation before initializing ZeroConf.");
            InetAddress inetAddress = null;
            inetAddress = InetAddress.getByName("www.dns-check.example");
            Logger.log(Level.FINER, "www.dns-check.example resolves to: " + inetAddress.getHostAddress());

            Logger.log(Level.FINER, "Doing test resolve of the local machine's DNS name (" + InetAddress.getLocalHost().getHostName()
                    + ") to confirm proper DNS operation before initializing ZeroConf.");
            Logger.log(Level.FINER, InetAddress.getLocalHost().getHostName() + " resolves to: " + InetAddress.getLocalHost().getHostAddress());

            // A full success clears the streak, so later failures are logged again.
            failureCount = 0;

            return true;
        } catch (UnknownHostException e) {

            // The post-increment compares the old value, so failures numbered 0 through 4 are
            // logged and the count keeps growing past 5 without logging.
            if (failureCount++ < 5) {
                Logger.log(Level.SEVERE, "Unable to resolve www.dns-check.example due to an apparent DNS failure: " + e.getClass().getName());
            }

        } catch (Throwable t) {

            if (failureCount++ < 5) {
                Logger.log(Level.SEVERE, "Caught throwable while resolving www.dns-check.example: " + t.getClass().getName() + ": " + t.getMessage());
            }

        }

        return false;
    }

    /**
     * Go ahead and initialize the ZeroConfListener, registering this instance for the printer service types.
     */
    final void initializeListener() {
        // This does nothing once listening is true. On an IOException, listening stays false, so
        // the next findPrinterUrl call retries the whole setup.
        if (!listening) {
            try {
                getJmDNS();

                // Allow the jmDns instance to initialize for 3 seconds before allowing other operations.
                if (System.currentTimeMillis() - lastInitTime < 3000) {
                    try {
                        Thread.sleep(3000 - (System.currentTimeMillis() - lastInitTime));
                    } catch (Throwable t) {
                    }
                }
                // All four types are registered with this object as the callback, though the
                // queries below use only the ipp, pdl-datastream and printer types.
                getJmDNS().addServiceListener("_ipp._tcp.local.", this);
                getJmDNS().addServiceListener("_http._tcp.local.", this);
                getJmDNS().addServiceListener("_printer._tcp.local.", this);
                getJmDNS().addServiceListener("_pdl-datastream._tcp.local.", this);

                listenerStartTime = System.currentTimeMillis();
                listening = true;
            } catch (IOException e) {
                Logger.log(Level.FINER, "In initializeListener, caught IOException: " + e.getClass().getName() + " - " + e.getMessage());
            }
        }
    }

    /**
     * Method shutdownListener.
     */
    public void shutdownListener() {
        // Skipped when neither flag is set, so repeated calls after a shutdown are harmless
        // no-ops.
        if (listening || shutdownPending) {
            try {
                getJmDNS().removeServiceListener("_ipp._tcp.local.", this);
                getJmDNS().removeServiceListener("_http._tcp.local.", this);
                getJmDNS().removeServiceListener("_pdl-datastream._tcp.local.", this);
                getJmDNS().removeServiceListener("_printer._tcp.local.", this);

                listening = false;
                shutdownPending = false;

                // If this jmDns IS NOT shared with others, then close it. If it is, then don't close it... somebody else may be using it.
                if (!jmDnsShared) {
                    jmDns.close();
                }
            } catch (IOException e) {
                Logger.log(Level.FINER, "In shutdownListener, caught IOException: " + e.getClass().getName() + " - " + e.getMessage());
            }
            // These resets happen even if removal failed, so the next initializeListener builds a
            // fresh JmDNS instance and waits its full three seconds again.
            jmDns = null;
            lastInitTime = 0;
            listenerStartTime = 0;
        }
    }

    /**
     * Starts the listener on demand, then tries IPP, then raw-socket, then LPR. It returns the
     * first URL found, or null if no type resolves the name.
     */
    public String findPrinterUrl(String name) {

        if (!listening) {
            initializeListener();
        }

        String url = null;

        url = resolveServiceUrl(name, "_ipp._tcp.local.");
        if (url != null) {
            return url;
        }

        url = resolveServiceUrl(name, "_pdl-datastream._tcp.local.");
        if (url != null) {
            return url;
        }

        url = resolveServiceUrl(name, "_printer._tcp.local.");
        if (url != null) {
            return url;
        }

        return null;
    }

    /**
     * Get a list of the bonjour printer names that are known to the ZeroConf Listener. Note that this may be an incomplete list as many active queues on many active servers may have taken some part of
     * a second to broadcast.
     *
     * @return a List of Strings, each representing a DNS style name of a known printer service.
     */
    public List<String> getPrinterList() {
        Logger.log(Level.FINER, "This is ZeroConfManager.getPrinterList().");
        // A lastInitTime of 0 means the wait is skipped. This method does not start the listener
        // itself; listServiceNames may create JmDNS lazily, but only after this wait.
        if (System.currentTimeMillis() - lastInitTime < 3000L) {
            long sleepTime = 3000L - (System.currentTimeMillis() - lastInitTime);
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ie) {
            }
        }
        // The set removes names advertised under more than one type. For example, a printer
        // announced on both IPP and LPR appears once, and the final list is sorted alphabetically.
        Set<String> uniqueNames = new HashSet<String>();
        uniqueNames.addAll(listServiceNames("_ipp._tcp.local."));
        uniqueNames.addAll(listServiceNames("_pdl-datastream._tcp.local."));
        uniqueNames.addAll(listServiceNames("_printer._tcp.local."));

        List<String> serviceList = new ArrayList<String>(uniqueNames);
        Collections.sort(serviceList);
        Logger.log(Level.FINER, "ZeroConfManager.getPrinterList() is returning a list of size: " + serviceList.size());
        return serviceList;
    }

    private List<String> listServiceNames(String serviceName) {
        List<String> nameList = new ArrayList<String>();
        try {
            // Each type gets a 50 ms lookup. An IOException yields an empty list for that type
            // instead of failing the whole listing.
            ServiceInfo[] serviceInfoList = getJmDNS().list(serviceName, 50);
            for (ServiceInfo info : serviceInfoList) {
                String softwareName = info.getPropertyString("Software_Name");
                // Services whose Software_Name is "SollaVik PDS" are excluded from the listing.
                if (!"SollaVik PDS".equals(softwareName)) {
                    nameList.add(info.getName());
                }
            }
        } catch (IOException ioe) {
            Logger.log(Level.FINE, "While attempting to get service names for service type with name: " + serviceName + ", caught IOException: " + ioe.getClass().getName() + " - "
                    + ioe.getMessage());
        }

        return nameList;
    }

    /**
     * This waits until three seconds after registration, then asks JmDNS for the named service
     * with a 50 ms timeout. It returns null if nothing resolves.
     */
    private String resolveServiceUrl(String serviceName, String serviceType) {

        // Allow the jmDns instance 3 seconds to initialize.
        if (System.currentTimeMillis() - listenerStartTime < 3000L) {
            try {
                Thread.sleep(3000L - (System.currentTimeMillis() - listenerStartTime));
            } catch (InterruptedException ie) {
            }
        }

        ServiceInfo serviceInfo = null;
        try {
            serviceInfo = getJmDNS().getServiceInfo(serviceType, serviceName, 50);
        } catch (IOException ioe) {
            Logger.log(Level.FINE, "While attempting to resolve address for service with name: " + serviceName + ", caught IOException: " + ioe.getClass().getName() + " - " + ioe.getMessage());
        }
        if (serviceInfo == null) {
            return null;
        }

        String[] urls = serviceInfo.getURLs();
        // The first advertised URL is the only one used; its address part is rebuilt with a scheme
        // chosen by service type. Types not matched below keep urls[0] unchanged.
        String addressOnly = Destination.stripScheme(urls[0]);
        String resolvedUrl = urls[0];

        if (serviceType.equals("_ipp._tcp.local.")) {
            // Skip services advertised by a PDS.
            if ("SollaVik PDS".equals(serviceInfo.getPropertyString("Software_Name"))) {
                // Returning null makes findPrinterUrl fall through to the pdl-datastream and
                // printer lookups for the same name.
                return null;
            }
            resolvedUrl = "ipp://" + addressOnly;
            String rp = serviceInfo.getPropertyString("rp");
            if ((rp != null) && (rp.length() > 0)) {
                resolvedUrl = resolvedUrl + "/" + rp;
            }

        } else if (serviceType.equals("_pdl-datastream._tcp.local.")) {
            resolvedUrl = "tcp://" + addressOnly;
        } else if (serviceType.equals("_printer._tcp.local.")) {
            resolvedUrl = "lpr://" + addressOnly + "/" + getLprQueueName(serviceInfo);
        }

        return resolvedUrl;
    }

    /**
     * A product string starting with "(RICOH" always yields "lp", even when rp is present.
     * Otherwise any non-null rp is used as given, and "lp" is the fallback.
     */
    private String getLprQueueName(ServiceInfo serviceInfo) {
        String prod = serviceInfo.getPropertyString("product");
        if (prod != null && prod.startsWith("(RICOH")) {
            return "lp";
        }

        String queueName = serviceInfo.getPropertyString("rp");
        if (queueName != null) {
            return queueName;
        }

        return "lp";
    }

    @Override
    public void serviceAdded(ServiceEvent event) {

        String typeName = event.getName();
        String type = event.getType();
        ServiceInfo serviceInfo = event.getInfo();
        String subType = serviceInfo.getSubtype();

        // Strips the trailing type from a fully qualified name. For example,
        // "Office._ipp._tcp.local." (23 characters) with type "_ipp._tcp.local." (16 characters)
        // gives 23 - 16 - 1 = 6, leaving "Office". The dot before the type is counted in the minus
        // one.
        int prefixLength = typeName.length() - type.length() - 1;
        if (typeName.endsWith("." + type)) {
            typeName = typeName.substring(0, prefixLength);
        }
        String fullName;
        // A name that still ends in a dot is treated as already qualified; otherwise the type is
        // appended after a dot.
        if (typeName.endsWith(".")) {
            fullName = typeName;
        } else {
            fullName = typeName + "." + type;
        }
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {

        String typeName = event.getName();
        String type = event.getType();

        int prefixLength = typeName.length() - type.length() - 1;
        if (typeName.endsWith("." + type)) {
            typeName = typeName.substring(0, prefixLength);
        }
    }

    public void serviceResolved(ServiceEvent event) {
        String typeName = event.getName();
        String type = event.getType();
        ServiceInfo serviceInfo = event.getInfo();
        String subType = serviceInfo.getSubtype();

        int prefixLength = typeName.length() - type.length() - 1;
        if (typeName.endsWith("." + type)) {
            typeName = typeName.substring(0, prefixLength);
        }
        // Resolution events are the only callback passed on to _handleService.
        _handleService(serviceInfo);
    }

    private void _handleService(ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            return;
        }

        String softwareVersion = serviceInfo.getPropertyString("Software_Name");
        // Only services with no Software_Name, or with "SollaVik PDS", get past this check.
        if (softwareVersion != null && !softwareVersion.equals("SollaVik PDS")) {
            return;
        }
    }

    public void serviceTypeAdded(ServiceEvent event) {
        String typeName = event.getName();
        String type = event.getType();

        int prefixLength = typeName.length() - type.length() - 1;
        if (typeName.endsWith("." + type)) {
            typeName = typeName.substring(0, prefixLength);
        }
    }

    public void subTypeForServiceTypeAdded(ServiceEvent event) {

        String typeName = event.getName();
        String type = event.getType();
        ServiceInfo serviceInfo = event.getInfo();
        String subType = serviceInfo.getSubtype();

        int prefixLength = typeName.length() - type.length() - 1;
        if (typeName.endsWith("." + type)) {
            typeName = typeName.substring(0, prefixLength);
        }
    }
}
