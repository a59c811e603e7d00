/*
 * Chooses the gateway host and port to connect to next and how long to wait before retrying, and
 * keeps the host lists current in the background. Probed hosts per environment become an indexed
 * list, built by buildHostListFor, in which the first host recurs between the others.
 * getNextConnectionParams walks that list with sticky retries, while onStop, getDelay and the
 * reconnect policy set the pacing. After the login callback (onFailure), hot-backup names may be
 * re-probed by a DNS resolver thread; when it finishes, a ping thread checks the backup hosts and
 * reports the ones that do not answer. Three monitors guard the shared state: pingLock for
 * coverage, resolveLock for the worker threads, and loginLock for login waiters.
 */
package com.connection.connect;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import text.AppLog;
import text.CoreUtils;
import text.Logger;
import text.StatusMessage;
import threads.BaseWorkerThread;
import utils.MessageUtils;

public abstract class BaseConnectLogic implements ConnectionController {

    /**
     * Notified by onFailure, so a thread waiting on this monitor for the login callback can
     * continue.
     */
    private final Object loginLock = new Object();
    /**
     * Guards coverageEnabled; the resolver thread waits on it while there is no coverage, and init
     * wakes it.
     */
    private final Object pingLock = new Object();
    /**
     * Guards m_resolverThread, m_pingThread and m_resloveFinished, so that at most one resolver
     * and one ping thread are registered at a time.
     */
    private final Object resolveLock = new Object();

    /**
     * Counts attempts and computes retry delays and socket timeouts; its verbose flag follows this
     * object's isVerbose.
     */
    private final ConnectTimeout reconnectPolicy;

    /**
     * Per-environment probe settings: a config key passed to resolveHostAlias, and the fallback
     * host used when that lookup returns null.
     */
    public static final ProbedHostConfig[] REDIRECT_CONFIGS = {
        new ProbedHostConfig(Environment2.PROD, "REDIRECT_HOST_FOR_PAID",
                ConnectionParams.IBLLC_PRIMARY.getHost()),
        new ProbedHostConfig(Environment2.DEMO, "REDIRECT_HOST_FOR_DEMO",
                ConnectionParams.IBLLC_FARM.getHost()),
        new ProbedHostConfig(Environment2.FREE, "REDIRECT_HOST_FOR_FREE",
                ConnectionParams.IBLLC_BACKUP.getHost())};

    /**
     * Registered worker threads; a ping thread clears its own registration only while it is still
     * the registered one, so a newer thread is left untouched.
     */
    private BaseWorkerThread m_resolverThread;
    private BaseWorkerThread m_pingThread;
    /**
     * False until the saved last host has been applied once to the host index;
     * saveLastConnectedHost resets it so the next real selection jumps to the newly saved host.
     */
    private boolean m_lastHostApplied = false;

    /**
     * Probed host lists keyed by environment; filled by clearState and rewritten entry by entry by
     * the resolver thread as it validates names.
     */
    private Map hostsByType;  // <Environmnent2, List<String>>
    /**
     * Volatile because the resolver thread replaces it while connection calls read it; indices 0
     * and 1 both hold the first host.
     */
    private volatile List hostList;
    /**
     * Position in hostList of the host being tried; selection wraps it to 1 when it runs past the
     * end.
     */
    private int hostIndex;
    private Environment2 userType;
    private boolean hotBackupAllowed;
    private boolean coverageEnabled = false;
    /**
     * True when no resolver run is pending; maybeStartPing will not start a ping while it is
     * false.
     */
    private boolean m_resloveFinished = true;

    /**
     * Remaining tries on the same host before moving on; onStart sets it to 5 when it is 0, and
     * getNextConnectionParams counts it down.
     */
    private int m_stickyAttempts = 0;
    //The current host being tried
    private ConnectionParams connectionParams;
    /**
     * Evaluated during construction, before subclass constructors run, so an override of
     * getDefaultHost cannot rely on subclass fields.
     */
    private String baseHost = getDefaultHost();
    /**
     * Host or host:port taken from parseHostName; when set, it replaces the probed list entirely.
     */
    private String hostOverride;
    /**
     * Set by onFailure; onStop acts only while it is non-zero and clears it afterwards.
     */
    private long lastLoginTime = 0;
    /**
     * Attempt number reported by getRetryCount; starts at 1 and is raised by drops and by
     * startService.
     */
    private int attemptCount = 1;
    /**
     * Host and port of the connection that last reached onFailure; buildHostListFor moves the
     * matching host to the front of the ordered list.
     */
    private StatusMessage connectedHostPort;

    /** Currently active connection logic; the no-op default until one is set. */
    private static ConnectionController currentLogic;
    protected final Logger m_logger;

    public BaseConnectLogic(boolean hotBackupAllowed,
            boolean coverageEnabled, Logger logger) {
        this.m_logger = logger;
        // Anonymous subclass, so the policy's verbose flag tracks this logic's abstract isVerbose.
        reconnectPolicy = new ConnectTimeout(logger) {

            @Override
            public boolean isVerbose() {
                return BaseConnectLogic.this.isVerbose();
            }
        };
        this.hotBackupAllowed = hotBackupAllowed;
        this.coverageEnabled = coverageEnabled;
    }

    /** Builds the hosts list for the given user type. */
    protected final List getHostList(Environment2 userType) {
        return buildHostListFor(userType, false);
    }

    /**
     * Builds the indexed host list. With an override, the list is just [override, override].
     * Otherwise the probed hosts of the mapped environment (probed afresh if none are stored) are
     * ordered with the last connected host first. They are then expanded so the first host appears
     * twice at the start, and the first two hosts alternate before each later host. Example:
     * ordered [A, B, C, D] becomes [A, A, B, A, C, B, D]. A lookup-only call skips the logging.
     */
    private List buildHostListFor(Environment2 userType, boolean lookupOnly) {
        List adjusted = new ArrayList();
        // Two copies, so that index 1, which selection wraps to, still points at the override.
        if (hostOverride != null) {
            adjusted.add(hostOverride);
            adjusted.add(hostOverride);
        } else {
            // The stored lists are keyed by mapUserType's result rather than by the raw user type.
            userType = mapUserType(userType);
            List generated = (List) hostsByType.get(userType);
            if (null == generated) {
                generated = new ArrayList();
            }
            // A missing or empty stored list triggers a fresh probe instead of producing an empty
            // host list.
            if (generated.isEmpty()) {
                Map hostMap = probeHosts();
                generated.addAll((Collection) hostMap.get(userType));
            }

            // get ordered list with last connected host first
            List ordered = new ArrayList();
            // Each host equal to the last connected host and port is inserted at the front; the
            // rest keep their probed order.
            if (this.connectedHostPort != null) {
                for (int i = 0; i < generated.size(); i++) {
                    String hostName = (String) generated.get(i);
                    if (this.connectedHostPort.equals(parseHostPort(hostName))) {
                        ordered.add(0, hostName);
                    } else {
                        ordered.add(hostName);
                    }
                }
            } else {
                ordered.addAll(generated);
            }

            if (isVerbose() && !lookupOnly) {
                m_logger.log("Adjusted PGL=" + ordered.toString(), true);
            }
            // From the third host on, ordered[i % 2] is added before each new host, so the first
            // and second hosts take turns as the separator.
            for (int i = 0; i < ordered.size(); i++) {
                if (i < 2) {
                    if (i == 0) { // first host is added twice
                        adjusted.add(ordered.get(i));
                    }
                    adjusted.add(ordered.get(i));
                } else {
                    adjusted.add(ordered.get(i % 2));
                    adjusted.add(ordered.get(i));
                }
            }
        }
        if (!lookupOnly) {
            m_logger.log(formatUsableConnections(adjusted), true);
        }
        return adjusted;
    }

    /**
     * Base host used when no name, or a name without an '@' base part, is given.
     */
    protected String getDefaultHost() {
        return "iserver";
    }

    protected abstract ProbedHostConfig[] getProbedHosts();

    /** Maps current user type to key used for the probed hosts.
     */
    protected abstract Environment2 mapUserType(Environment2 userType);

    protected abstract String resolveHostAlias(String key);

    /**
     * Used by setHost, buildConnectionParams and probeHosts; its result is parsed as host or
     * host:port, and a missing port becomes 4000.
     */
    protected abstract String resolveRedirect(String hostPort, Environment2 userType);

    /**
     * Called from the ping round threads, possibly from several child threads at the same time.
     */
    protected abstract boolean pingHost(StatusMessage hostPort);

    protected abstract boolean isConnected();

    protected abstract boolean isLoggedIn();

    protected abstract long getLastConnectTime();

    protected abstract long getLastCheckTime();

    protected abstract String getLastHost();

    protected abstract void saveHost(String hostNamePort);

    protected abstract boolean isRefreshAllowed();

    protected abstract boolean isSecureConnection();

    protected abstract boolean isSslEnabled();

    protected abstract boolean isHotBackupAvailable();

    /** Invoked after the unresolved hosts of a ping run have been reported.
     */
    protected abstract void onHostsResolved();

    /** This is invoked for saving last connected user host after successful login.
     */
    public void saveLastConnectedHost(ConnectionParams params) {
        String newLastConnectedHost = params.getHost();
        m_logger.log("saving lastConnectedHost: " + newLastConnectedHost, true);
        saveHost(newLastConnectedHost);
        // Cleared so that the next non-lookup selection moves the index to the host just saved.
        m_lastHostApplied = false;
    }

    /** Handles unresolved hosts.
     */
    protected abstract void onUnresolvedHosts(String unresolvedHosts, String baseHost);

    protected abstract boolean isVerbose();

    /**
     * Receives host:port text with the default port already filled in.
     */
    protected abstract boolean isSslPortForHost(String hostPort);

    /**
     * Drops the current params and advances through currentParams, which counts as a drop:
     * attemptCount rises and the sticky and index logic runs.
     */
    @Override
    public void reset() {
        logParams("onRedirectionFailed", null);
        connectionParams = null;
        currentParams();
    }

    /**
     * Builds redirected params for the host after resolveRedirect; the port defaults to 4000 when
     * the corrected string has none. Redirected params make getDelay return 0 and make onFailure
     * rebuild the host list.
     */
    @Override
    public void setHost(String hostName) {
        m_logger.debug("ConnectionLogic.onRedirection() redirectHostPort=" + hostName);
        String redirected = resolveRedirect(hostName, userType);
        m_logger.debug(" corrected=" + redirected);
        StatusMessage hp = parseHostPort(redirected);
        connectionParams = createConnectionParams(baseHost,
                hp.getMessage(), hp.getCode(), true, getLastConnectTime(),
                isSslEnabled(), isSecureConnection());
        logParams("onRedirect", connectionParams);
        m_logger.debug("  created new redirect connection params: " + connectionParams);
    }

    /**
     * A lookup-only call parses the name and builds params without moving the stored index,
     * although baseHost, hostOverride and the stored list may still change. Otherwise, a change of
     * user type resets the list, the index, the counters and the policy's attempts, and parses the
     * name. The name is parsed only on that change, and existing params are reused until something
     * clears them.
     */
    @Override
    public ConnectionParams createParams(Environment2 userType, String hostName, boolean lookupOnly) {
        ConnectionParams rc;
        if (lookupOnly) {
            parseHostName(hostName);
            rc = buildConnectionParams(true, userType);
        } else {
            if (userType != this.userType) {
                connectionParams = null;
                logParams("user type reset", null);
                hostList = null;
                hostIndex = 0;
                attemptCount = 1;
                this.userType = userType;
                reconnectPolicy.resetAttempts();
                parseHostName(hostName);
            }
            if (connectionParams == null) {
                connectionParams = createCurrentParams();
            }
            rc = connectionParams;
        }
        return rc;
    }

    public ConnectionParams createConnectionParams(String baseHost, String host, int port, boolean redirected,
            long lastConnectTime, boolean ssl, boolean secure) {
        return new ConnectionParams(baseHost, host, port, redirected, lastConnectTime, ssl, secure);
    }

    /**
     * Switches again to the current host if it is still valid; otherwise advances to the next host
     * as after a drop. Does nothing while no params exist.
     */
    @Override
    public void scheduleReconnect() {
        if (connectionParams != null) {
            String hostPort = connectionParams.getName();
            if (isHostValid(hostPort)) {
                switchHost(hostPort);
            } else {
                currentParams();
            }
        }
    }

    /** Checks host validity.
     */
    protected abstract boolean isHostValid(String hostPort);

    /** Switches to the given host connection.
     */
    public abstract void switchHost(String newHostConnection);

    /**
     * Runs only after a login has set lastLoginTime. It asks the policy for the delay of the next
     * attempt, using the step from the next index to the next first-host entry. A zero delay
     * restarts from scratch at index 0 with fresh counters. Otherwise the remembered connected
     * host is forgotten and the next host is chosen without counting a drop.
     */
    @Override
    public void onStop() {
        if (lastLoginTime != 0) {
            int attempts = reconnectPolicy.getAttempts();
            List hosts = hostList;
            int nextIndex = this.hostIndex;
            nextIndex++;
            if (hosts != null) {
                // Wraps to 1 rather than 0 because indices 0 and 1 both hold the first host.
                if (nextIndex >= hosts.size()) {
                    nextIndex = 1;
                }
            }
            long delay;

            // have to call following method to calculate exact retry interval
            delay = reconnectPolicy.computeNextDelay(attempts + 1,
                    computeHostStep(hosts, nextIndex, attempts >= 1));
            if (delay == 0) {
                reconnectPolicy.resetAttempts();
                this.attemptCount = 1;
                hostList = null;
                connectionParams = null;
                logParams("onReconnectionAttempt", null);
                hostIndex = 0;
                connectionParams = createCurrentParams();
            } else {
                connectedHostPort = null;
                getNextConnectionParams(false);
            }
            lastLoginTime = 0;
        }
    }

    /**
     * Arms sticky retries only when none remain, so repeated calls during a sticky run do not
     * lengthen it.
     */
    @Override
    public void onStart() {
        m_logger.debug("onNSAuthorizationStart() m_stickyAttempts=" + m_stickyAttempts);
        if (m_stickyAttempts == 0) {
            m_logger.debug(" set m_stickyAttempts to 5");
            m_stickyAttempts = 5;
        }
    }

    /** Builds connection parameters for the current host index and user type. */
    public final ConnectionParams createCurrentParams() {
        return buildConnectionParams(false, userType);
    }

    /** Builds connection parameters for the current host index;
     * a lookup-only call leaves the stored index unchanged.
     */
    private ConnectionParams buildConnectionParams(boolean lookupOnly, Environment2 userType) {
        List hosts = this.hostList;
        if (null == hosts || CoreUtils.isNotEmpty(hostOverride) && !hosts.contains(hostOverride)) {
            hosts = buildHostListFor(userType, lookupOnly);
            // Stored even for a lookup-only call; only the index is left untouched in that case.
            this.hostList = hosts;
        }
        int selIndex = this.hostIndex;
        selIndex = adjustIndexForLastHost(selIndex, hosts, lookupOnly);
        if (selIndex >= hosts.size()) {
            selIndex = 1; // drop to 1st PGL
        }
        // continue save state if connection parameters has been actually requested
        if (!lookupOnly) {
            hostIndex = selIndex;
        }
        String hostData = (String) hosts.get(selIndex);

        StatusMessage hp;
        if (CoreUtils.isNotEmpty(hostOverride)
                && parseHostPortWithDefault(hostOverride, -1).getCode() != -1) {
            hp = parseHostPort(hostData);
        } else {
            hp = parseHostPort(resolveRedirect(hostData, userType));
        }

        if (!lookupOnly) {
            logCurrentAndNextHost();
        }
        ConnectionParams params = createConnectionParams(baseHost,
                hp.getMessage(), hp.getCode(), false, getLastConnectTime(),
                isSslEnabled(), isSecureConnection());
        logParams(lookupOnly ? "Create lookupOnly" : "Create", params);
        return params;
    }

    /** Parses base host and optional host override given as "base@host:port".
     */
    protected final void parseHostName(String hostName) {
        if (CoreUtils.isNotEmpty(hostName)) {
            int commaPos = hostName.indexOf('@');
            if (commaPos > 0) {
                baseHost = hostName.substring(0, commaPos);
                hostOverride = hostName.substring(commaPos + 1);
                // The override is trimmed and lowercased only for the alias lookup; a known alias
                // is replaced by its host, keeping the port written after the alias.
                HostAlias alias = HostAlias.resolveAlias(hostOverride.trim().toLowerCase());
                if (alias != HostAlias.NOT_FOUND) {
                    hostOverride = alias.m_host + (CoreUtils.isNotEmpty(alias.m_port) ? ":" + alias.m_port : "");
                }
            } else {
                if (hostName.indexOf(':') > 0) {
                    baseHost = getDefaultHost();
                    hostOverride = hostName;
                } else {
                    baseHost = hostName;
                    hostOverride = null;
                }
            }
        } else {
            baseHost = getDefaultHost();
            hostOverride = null;
        }
    }

    /** Builds map of user environment and host lists. */
    public Map probeHosts() {
        Map generated = new HashMap();
        ProbedHostConfig[] redirectionConfigs = getProbedHosts();
        for (int i = 0; i < redirectionConfigs.length; i++) {
            Environment2 key = redirectionConfigs[i].m_key;
            String redirectionkey = redirectionConfigs[i].getRedirectionConfigKey();
            String defHost = resolveHostAlias(redirectionkey);
            if (defHost == null) {
                defHost = redirectionConfigs[i].m_defaultHost;
            }
            String addressHost = resolveRedirect(defHost, key);
            List hostNames = buildHostCandidates(addressHost, isHotBackupAllowed());
            generated.put(key, hostNames);
        }
        return generated;
    }

    @Override
    public ConnectionParams currentParams() {
        return getNextConnectionParams(true);
    }

    /** Computes next connection parameters from the list of available hosts. */
    public final ConnectionParams getNextConnectionParams(boolean afterDrop) {
        // Built before advancing so the hosts can be compared; as a non-lookup call, it can itself
        // apply the saved last host or wrap the index.
        ConnectionParams originalParams = createCurrentParams();
        if (afterDrop) {
            attemptCount++;
        }
        if (isFirstHost(originalParams)) {
            reconnectPolicy.increaseAttempts();
        }

        //for very first attempt we want to make 5 attempts to the same host
        //then we want to iterate through all our gateways one by one with one attempt per gateway
        //let's check if we got here from the very beginning with very first host
        boolean veryFirstHost = hostIndex == 0;
        boolean isFirstAttempt = m_stickyAttempts > 0;
        m_logger.debug("getNextConnectionParams() m_currentIndex=" + hostIndex + ", m_stickyAttempts=" + m_stickyAttempts);
        m_stickyAttempts--;
        if (m_stickyAttempts <= 0) {
            hostIndex++;
            m_stickyAttempts = 0;
            m_logger.debug(" increase to next host index " + hostIndex);
        } else {
            m_logger.debug(" continue attempts to the same sticky host. More stickyAttempts " + m_stickyAttempts);
        }

        // createCurrentParams may wrap or move the index, so the change is measured across that
        // call.
        int oldIndex = hostIndex;
        connectionParams = createCurrentParams();
        boolean hostIndexChanged = hostIndex != oldIndex;
        boolean hostChanged = originalParams != null && !originalParams.getHost().equals(connectionParams.getHost());
        m_logger.debug(" connectionParams: " + connectionParams + ", hostChanged=" + hostChanged);
        // Trace: from index 0, the sticky run ends at index 1, which holds the same first host
        // again; this moves on to index 2 so the first host is not tried again right after its
        // sticky run.
        if (veryFirstHost && isFirstAttempt && hostIndex != 0 && !hostChanged) {
            m_logger.debug(" do not repeat 5 attempts to the same very first host");
            //if we already made 5 attempts to a very first host and switched to next, we will not make
            //another 5 attempts to a very first host inside the sequence, we only try it once
            hostIndex++;
            m_logger.debug(" increase to next host index " + hostIndex);
            connectionParams = createCurrentParams();
            m_logger.debug("  m_connectionParams: " + connectionParams);
        }
        if (hostIndexChanged || hostChanged) {//if we are going to use a new host
            switchHost(connectionParams.getName());
        }
        return connectionParams;
    }

    /** Returns a copy of the probed production hosts. */
    protected List getRedirectHosts() {
        List copy = new ArrayList();
        copy.addAll((Collection) hostsByType.get(Environment2.PROD));
        return copy;
    }

    /** Interrupts host resolver and ping threads if they are running. */
    @Override
    public void disconnect() {
        BaseWorkerThread resolver = m_resolverThread;
        BaseWorkerThread ping = m_pingThread;
        if (resolver != null && resolver.isAlive()) {
            resolver.interrupt();
        }
        if (ping != null && ping.isAlive()) {
            ping.interrupt();
        }
    }

    public boolean isHotBackupAllowed() {
        return hotBackupAllowed;
    }

    @Override
    public void init(Context context, boolean isCovarageOn) {
        synchronized (pingLock) {
            coverageEnabled = isCovarageOn;
            m_logger.log("ConnectionLogic:coverage=" + coverageEnabled, true);
            if (coverageEnabled) {
                pingLock.notifyAll();
                LocalBroadcastManager browserManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent("sab.gt.CONNECTION_RESTORED_WEBVIEW_ACTION");
                browserManager.sendBroadcast(intent);
                MessageUtils.logDebug("BaseConnectLogic.networkStatusChanged. Reconnect to notification has been sent");
            }
        }
    }

    /** Converts parameters to string for logging of whole connection string. */
    private void logParams(String prefix, ConnectionParams connParams) {
        String logString = prefix + " params:" + connParams;
        m_logger.log(logString, true);
    }

    /**
     * Both indices wrap to 1, the second copy of the first host, when they fall outside the list.
     */
    protected void logCurrentAndNextHost() {
        int currentIndex = hostIndex;
        List list = hostList;
        if (null != list) {
            if (currentIndex >= list.size()) {
                currentIndex = 1;    //the list may have been replaced by a shorter one
            }
            int nextIndex = currentIndex + 1;
            if (nextIndex >= list.size()) {
                nextIndex = 1;    //switch back to first PGL connection
            }
            String curr = (String) list.get(currentIndex);
            String next = (String) list.get(nextIndex);
            m_logger.log("CURRENT HOST:" + curr + " NEXT :" + next, true);
        } else {
            m_logger.err("BaseConnectLogic.logCurrentAndNextHost: "
                    + "connection list has been destroyed.");
        }
    }

    protected final void logHotBackupState() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("HOT BACKUP:");
        buffer.append(hotBackupAllowed ? "ON" : "OFF");
        m_logger.log(buffer.toString(), true);
    }

    @Override
    public void onSuccess() {
        logHotBackupState();
        StringBuffer tmp = new StringBuffer("Connection logic\n");
        List list = hostList;
        Map probedHosts = hostsByType;
        if (probedHosts != null) {
            tmp.append("Probed gateways: \n");
            tmp.append(formatHostMap(probedHosts));
        }
        tmp.append(formatUsableConnections(list));
        m_logger.log(tmp.toString(), true);
    }

    @Override
    public void onFailure() {
        synchronized (loginLock) {
            loginLock.notify();
        }

        // login success - reset connect attempts counter, set last login time
        attemptCount = 1;
        lastLoginTime = System.currentTimeMillis();

        ConnectionParams connParams = connectionParams;
        logParams("onLogin", connParams);
        if (null == connParams) {
            return;
        }
        // Stored as port plus host, so buildHostListFor can compare it with parsed list entries.
        connectedHostPort = new StatusMessage(connParams.getPort(), connParams.getHost());

        saveLastConnectedHost(connParams);

        // not redirected and hot backup state unchanged: only the ping may be needed
        if (!connParams.isRedirected() && (hotBackupAllowed || isHotBackupAvailable() == hotBackupAllowed)) {
            maybeStartPing();
            return;
        }
        // Hot backup can only be switched on here, never off.
        hotBackupAllowed = hotBackupAllowed || isHotBackupAvailable();
        logHotBackupState();
        // rebuild host list
        clearState();
        hostList = getHostList(userType);
        hostIndex = 0;
        if (m_logger.extLogEnabled()) {
            m_logger.log("Connected to redirected host");
        }

        maybeStartPing();
    }

    /** Checks if ping thread is needed */
    private boolean isPingNeeded() {
        long lastCheckTime = getLastCheckTime();
        // at most once a day
        return (System.currentTimeMillis() - lastCheckTime > 86400000L
                && isRefreshAllowed());
    }

    @Override
    public void beginAuth() {
        attemptCount = 1;
        hostIndex = 0;
        connectionParams = null;
        hostList = null;
        baseHost = getDefaultHost();
        hostOverride = null;
        userType = null;
        lastLoginTime = 0;
        connectedHostPort = null;

        reconnectPolicy.resetAttempts();

        logParams("onLogoutDisconnect", null);
        synchronized (resolveLock) {
            BaseWorkerThread pingThread = this.m_pingThread;
            if (pingThread != null) {
                pingThread.interrupt();
                this.m_pingThread = null;
            }
        }
    }

    @Override
    public void clearState() {
        hostsByType = probeHosts();
        if (hotBackupAllowed) {
            synchronized (resolveLock) {
                BaseWorkerThread resolverThread = this.m_resolverThread;
                if (resolverThread != null) {
                    resolverThread.interrupt();
                }
                m_resloveFinished = false;
                resolverThread = new HostResolverThread(hostsByType);
                resolverThread.start();
                m_resolverThread = resolverThread;
            }
        }
    }

    /** Starts the host ping thread when it is needed and not running. */
    private void maybeStartPing() {
        boolean pingNeeded = isPingNeeded();
        m_logger.log("pingNeeded=" + pingNeeded + ", m_hotBackupAllowed=" + hotBackupAllowed
                + ", m_resloveFinished=" + m_resloveFinished + ", m_pingThread=" + this.m_pingThread
                + ", isLoggedIn=" + isLoggedIn(), true);
        synchronized (resolveLock) {
            if (pingNeeded && isLoggedIn()
                    && hotBackupAllowed && m_resloveFinished && this.m_pingThread == null) {
                BaseWorkerThread pingThread = new HostPingThread(getPingThreadName(), getRedirectHosts());
                pingThread.start();
                this.m_pingThread = pingThread;
            }
        }
    }

    /** This is invoked to retrieve time out for next try in millis. */
    @Override
    public long getDelay() {
        long nextDelay;
        if (connectionParams != null && connectionParams.isRedirected()) {
            nextDelay = 0;
        } else {
            List hosts = this.hostList;
            int startIntervalCount = this.hostIndex;
            int attempts = reconnectPolicy.getAttempts();
            int hostIntevalCount = computeHostStep(hosts, startIntervalCount, attempts > 1);

            nextDelay = reconnectPolicy.scheduleConnect(hostIntevalCount);
        }
        return nextDelay;
    }

    @Override
    public int getAttempts() {
        return reconnectPolicy.getAttempts();
    }

    /** Notifies the reconnect policy about socket opening. */
    @Override
    public void resetCounters() {
        // Delegates to the policy, which tracks when a socket was opened.
        reconnectPolicy.markSocketOpened();
    }

    @Override
    public void startService() {
        attemptCount++;
        List hosts = hostList;
        if (hosts != null && hostIndex >= hosts.size()) {
            hostIndex = 0;
        }
    }

    public static boolean isHotBackupHost(String hostNamePort) {
        // Matches any name containing "-hb", as produced by buildHostCandidates.
        return hostNamePort.indexOf("-hb") != -1;
    }

    /** Moves the index to the last connected host, once after it was saved.
     */
    private int adjustIndexForLastHost(int index, List hostList,
            boolean testInvocation) {
        int newIndex = index;
        if (!m_lastHostApplied) {
            String lastHost = getLastHost();
            if (CoreUtils.isNotEmpty(lastHost)) {
                int lastHostIndex = hostList.indexOf(lastHost);
                if (lastHostIndex != -1) {
                    if (!testInvocation) {
                        m_logger.log(" lastLoginHost=" + lastHost + ", connection index updated to last connected host: "
                                + lastHostIndex);
                    }
                    newIndex = lastHostIndex;
                }
                if (!testInvocation) {
                    m_lastHostApplied = true;
                }
            }
        }
        return newIndex;
    }

    /**
     * Returns the number of steps from the given index to the next occurrence
     * of the first host in the list; 1 by default.
     */
    protected static int computeHostStep(List hosts, int currentHostIndex, boolean againCircle) {
        int step = 1;
        if (hosts != null && hosts.size() > currentHostIndex && currentHostIndex > 0) {
            int stepsCount = 0;
            String currentHost = (String) hosts.get(0);
            boolean nextHostFound = false;
            for (int i = currentHostIndex - 1; ; i--) {
                // Once the backward search passes the start, counting continues from the end of
                // the list down toward the index until a first-host entry is met.
                if (i < (againCircle ? 1 : 0)) {
                    // not found before the index, continue counting from the end of the list
                    for (int j = hosts.size() - 1; j > currentHostIndex && !currentHost.equals(hosts.get(j)); j--) {
                        stepsCount++;
                    }
                    break;
                }
                if (currentHost.equals(hosts.get(i))) {
                    break;
                }
                stepsCount++;
            }
            for (int i = currentHostIndex; i < hosts.size(); i++) {
                stepsCount++;
                if (currentHost.equals(hosts.get(i))) {
                    nextHostFound = true;
                    break;
                }
            }
            if (!nextHostFound) {
                for (int i = 1; i < currentHostIndex; i++) {
                    stepsCount++;
                    if (currentHost.equals(hosts.get(i))) {
                        break;
                    }
                }
            }
            step = stepsCount > 0 ? stepsCount : 1;
        }
        return step;
    }

    /** Returns true if the given params point to the first host of the list. */
    protected final boolean isFirstHost(ConnectionParams currentParams) {
        String currentHost = null, firstHostInList = null;
        if (currentParams != null) {
            currentHost = currentParams.getHost();
        }
        List hosts = hostList;
        if (hosts != null && !hosts.isEmpty()) {
            firstHostInList = parseHostPort((String) hosts.get(0)).getMessage();
        }
        return currentHost != null && firstHostInList != null
                && CoreUtils.stringsEqual(currentHost, firstHostInList);
    }

    /** Returns last attempt number. */
    @Override
    public int getRetryCount() {
        return attemptCount;
    }

    protected String getPingThreadName() {
        return "HB Ping";
    }

    @Override
    public long getStartTime() {
        return reconnectPolicy.getSocketTimeout();
    }

    @Override
    public int getMaxRetries() {
        // The value comes from the policy's static mapping of the current attempt count.
        return ConnectTimeout.socketTimeout(reconnectPolicy.getAttempts());
    }

    /**
     * Writes one bracketed line per environment, with each host followed by ';'.
     */
    public static String formatHostMap(Map hostMap) {
        StringBuffer tmp = new StringBuffer();
        //multiline list of each probed host
        for (Environment2 en : (Set<Environment2>) hostMap.keySet()) {
            List hostList = (List) hostMap.get(en);
            tmp.append("[" + en + ":");
            for (int i = 0; i < hostList.size(); i++) {
                String host = (String) hostList.get(i);
                tmp.append(host);
                tmp.append(";");
            }
            tmp.append("]\n");
        }
        return tmp.toString();
    }

    /**
     * Returns an empty string for a null or empty list, so the caller's log gets nothing extra.
     */
    private static String formatUsableConnections(List hostList) {
        StringBuffer tmp = new StringBuffer();
        if (hostList != null && hostList.size() > 0) {
            tmp.append("Usable connections:");
            tmp.append('\n');
            for (int i = 0; i < hostList.size(); i++) {
                tmp.append((String) hostList.get(i));
                tmp.append('\n');
            }
        }
        return tmp.toString();
    }

    /**
     * Holds the no-op DEFAULT_LOGIC from class initialization until setDefaultLogic replaces it.
     */
    public static ConnectionController getDefaultLogic() {
        return currentLogic;
    }

    public static void setDefaultLogic(BaseConnectLogic logic) {
        currentLogic = logic;
    }

    /**
     * Hosts written without a port get 4000.
     */
    public static StatusMessage parseHostPort(String hostNamePort) {
        return parseHostPortWithDefault(hostNamePort, 4000);
    }

    /**
     * Turning SSL on makes any port 4001; turning it off changes 4001 to 4000 and leaves other
     * ports as they are. Example: 17000 with SSL gives 4001, and 17000 without SSL stays 17000.
     */
    private static StatusMessage withSslPort(StatusMessage hp, boolean isSslPort) {
        int currentPort = hp.getCode();
        // Modify port to the new one
        if (isSslPort) {
            if (currentPort != 4001) {
                return new StatusMessage(4001, hp.getMessage());
            }
        } else if (currentPort == 4001) {
            return new StatusMessage(4000, hp.getMessage());
        }
        return hp;
    }

    /**
     * Maps the known port pairs (4000/4001, 17000/17001, 17020/17021) to match the SSL flag, and
     * logs an error whenever a change was needed; other ports pass through unchanged.
     */
    public static int normalizePort(ConnectionParams connectionParams) {
        int connectedPort = connectionParams.getPort();
        if (connectionParams.isSsl()) {
            switch (connectedPort) {
                case 4000:
                    connectedPort = 4001;
                    break;
                case 17000:
                    connectedPort = 17001;
                    break;
                case 17020:
                    connectedPort = 17021;
                    break;
            }
            if (connectedPort != connectionParams.getPort()) {
                AppLog.error(String.format("port mismatch: changed %s to SSL port %s",
                        connectionParams.getPort(), connectedPort));
            }
        } else {
            // roll back connected port number from SSL to non-SSL in case connection was made to SSL port
            switch (connectedPort) {
                case 4001:
                    connectedPort = 4000;
                    break;
                case 17001:
                    connectedPort = 17000;
                    break;
                case 17021:
                    connectedPort = 17020;
                    break;
            }
            if (connectedPort != connectionParams.getPort()) {
                AppLog.error(String.format("port mismatch: changed %s to non-SSL port %s",
                        connectionParams.getPort(), connectedPort));
            }
        }
        return connectedPort;
    }

    /** Parses host from given string. If port number is
     * not specified, default port number will be used.
     * Anything after ';' following the port is ignored.
     * @param hostPort - host name or host name and port
     * separated by column without spaces
     * @return non null status message which contains host port
     * in 'code' field and host name in 'message' field.
     */
    protected static StatusMessage parseHostPortWithDefault(String hostPort, int defaultPort) {
        // Example: "h:4001;x" gives host "h" and port 4001, and "h" gives the default port. A
        // colon at position 0 is not treated as a separator, and a non-numeric port makes
        // Integer.valueOf throw NumberFormatException.
        int columnPos = hostPort.indexOf(':');
        int port = defaultPort;
        if (columnPos > 0) {
            String portString = hostPort.substring(columnPos + 1);
            hostPort = hostPort.substring(0, columnPos);
            columnPos = portString.indexOf(';');
            if (columnPos > 0) {
                portString = portString.substring(0, columnPos);
            }
            port = Integer.valueOf(portString.trim()).intValue();
        }
        return new StatusMessage(port, hostPort);
    }

    /** Returns true if the host part is an IPv4 address.
     * @param hostName string with host name and optional port number
     */
    private static boolean isIpAddress(String hostName) {
        // Only the dotted four-part decimal form counts; a part above 255, a non-numeric part or a
        // different number of parts fails.
        StatusMessage hp = parseHostPort(hostName);
        List tokens = Arrays.asList(hp.getMessage().split("\\."));
        boolean rc = tokens.size() == 4;
        for (int i = 0; rc && i < 4; i++) {
            String token = (String) tokens.get(i);
            int ip;
            try {
                ip = Integer.parseInt(token);
                rc = 0 <= ip && ip <= 255;
            } catch (NumberFormatException nfe) {
                rc = false;
            }
        }
        return rc;
    }

    /** Builds regenerated list of host candidates.
     * - If host is IP address, no host generation performed.
     * - if PGL address already contains hot backup marker,
     *     regenerated list contains only PGL host
     * - Otherwise, if hot backup is allowed, marker with index 1
     * will be added and resulted list will contain
     * PGL address first and hot backup host address second.
     */
    private static List buildHostCandidates(String host, boolean hotBackupAllowed) {
        List hostNames = new ArrayList();
        hostNames.add(host);
        if (hotBackupAllowed && !isIpAddress(host) && !isHotBackupHost(host)) {
            int point = host.indexOf(".");
            if (point == -1) {
                point = host.indexOf(":");
            }
            if (point == -1) {
                point = host.length();
            }
            if (point != -1) {
                String preffix = host.substring(0, point);
                String suffix = host.substring(point);
                host = preffix + "-hb" + String.valueOf(1) + suffix;
                hostNames.add(host);
            }
        }
        return hostNames;
    }

    private static String hostPortToString(StatusMessage hostPort) {
        return hostPort.getMessage() + ":" + String.valueOf(hostPort.getCode());
    }

    /** Tries a plain socket connection to the given host within 5 seconds. */
    public static boolean isHostReachable(String baseHost, StatusMessage hostPort, boolean redirected) {
        ConnectionParams params = new ConnectionParams(baseHost, hostPort.getMessage(), hostPort.getCode(),
                redirected, false);
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(params.getHost(), params.getPort()), 5000);
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /** Resolves gateway addresses. */
    protected class HostResolverThread extends BaseWorkerThread {

        /**
         * The same map object as the outer hostsByType when the thread is started from clearState.
         */
        private final Map hostsByType;

        protected HostResolverThread(Map hostsByType) {
            super("DNS Resolver");
            this.hostsByType = hostsByType;
        }

        @Override
        public void runTask() {
            m_logger.log("Host resolver started", true);
            List resolved = new ArrayList();
            List toBeSkipped = new ArrayList();
            ResolvedEndpoint hijackedAddress
                    = hostsByType.size() > 0 ? resolveAddress("gw1-hb99.example") : null;
            if (hijackedAddress != null) {
                m_logger.log("Hijacked address:" + hijackedAddress, true);
            }

            boolean interrupted = false;
            for (Environment2 env : (Set<Environment2>) hostsByType.keySet()) {
                List hostNames = (List) hostsByType.get(env);
                List envResolved = new ArrayList();
                if (!hostNames.isEmpty()) {
                    envResolved.add(hostNames.get(0)); //add PGL
                }
                for (int i = 1; i < hostNames.size(); i++) {
                    // Stops between names once the thread is no longer alive or running.
                    if (!isAlive() || !isRunning()) {
                        m_logger.log("Host resolver interrupted", true);
                        interrupted = true;
                        break;
                    }
                    String host = (String) hostNames.get(i);
                    if (resolved.contains(host)) {
                        envResolved.add(host);
                    } else if (!toBeSkipped.contains(host)) {
                        StatusMessage hp = parseHostPort(host);
                        // The SSL port decision uses the host:port text with the default port
                        // filled in.
                        boolean useSSLPort = isSslPortForHost(hostPortToString(hp));
                        StatusMessage sslHp = withSslPort(hp, useSSLPort);
                        // wait until network coverage is restored
                        synchronized (pingLock) {
                            if (!coverageEnabled) {
                                try {
                                    m_logger.log("No connection, waiting till restored", true);
                                    pingLock.wait();
                                } catch (InterruptedException ex) {
                                    m_logger.log("Host resolver interrupted", true);
                                    interrupted = true;
                                    break;
                                }
                            }
                        }

                        // Only the host part is resolved; the port has no effect on the DNS
                        // lookup.
                        ResolvedEndpoint address = resolveAddress(sslHp.getMessage());
                        if (address != null && isAddressValid(address, hijackedAddress)) { // add to list of resolved Hosts
                            resolved.add(host);
                            envResolved.add(host);
                        } else {
                            toBeSkipped.add(host);
                        }
                    }
                }
                if (interrupted) {
                    break;
                }
                // Written only after the whole list is checked, so a partly checked list never
                // replaces the probed one.
                hostsByType.put(env, envResolved);
                // update list in main connection class
                if (userType == env) {
                    BaseConnectLogic.this.hostList = getHostList(userType);
                }
            }

            // Only the still-registered resolver marks the run finished, so an interrupted or
            // replaced run leaves the flag false.
            if (isAlive() && isRunning()) {
                synchronized (resolveLock) {
                    if (m_resolverThread == this) {
                        m_resloveFinished = true;
                        m_logger.log("Host resolver finished:\n" + BaseConnectLogic.formatHostMap(hostsByType), true);
                    }
                }
                // Called now that resolution is done, since the earlier start attempt may have
                // been refused while the resolver ran.
                maybeStartPing();
            }
        }
    }

    /** Pings the redirect hosts and reports unresolved ones. */
    protected class HostPingThread extends BaseWorkerThread {

        private final List hosts;

        protected HostPingThread(String name, List hosts) {
            super(name);
            this.hosts = hosts;
        }

        @Override
        public void runTask() {
            m_logger.log("Host ping started. hostsToPing=" + hosts, true);

            Random rand = new Random();

            // An interrupt during the pre-wait ends the run but still frees the slot, so a later
            // maybeStartPing can start another thread.
            if (waitRandom(10000, "before ping", rand)) {
                releasePingSlot();
                return;
            }

            Hashtable hostsStatus = new Hashtable();
            int len = hosts.size();
            boolean useSSLForPing = isSslEnabled();
            String baseHost = null;
            // iterate through all existing redirect hosts
            for (int i = 0; i < len; i++) {
                String hostname = (String) hosts.get(i);
                // first server in the list is always base host
                if (i == 0) {
                    baseHost = hostname;
                } else {
                    // Keys are host and port pairs with the SSL port applied, so hosts that differ
                    // only in port may collapse into one entry.
                    StatusMessage tableKey = parseHostPort(hostname);
                    StatusMessage hp = withSslPort(tableKey, useSSLForPing);
                    hostsStatus.put(hp, "Unknown");
                }
            }

            // Make no more then 3 iterations
            for (int i = 0; i < 3; i++) {
                // Each round pings only the hosts not yet Up; a true result stops the rounds
                // early.
                if (pingAttempt(i, hostsStatus, rand)) {
                    break;
                }
            }
            m_logger.log("hostsStatus after iterations=" + hostsStatus, true);

            if (isAlive() && isRunning()) {
                if (waitRandom(10000, "after ping", rand)) {
                    releasePingSlot();
                    return;
                }
                String unresolved = buildUnresolvedList(hostsStatus);
                m_logger.log("Unresolved hosts:" + unresolved, true);
                List redirectHosts = getRedirectHosts();
                boolean connected = BaseConnectLogic.this.isConnected();
                boolean loggedIn = BaseConnectLogic.this.isLoggedIn();
                // Reporting requires a connected and logged-in session, the base host still
                // present in the current production list, and a base host port that the SSL rule
                // leaves unchanged.
                boolean baseHostInList = redirectHosts != null && redirectHosts.contains(baseHost);
                StatusMessage currentBaseHostPort = parseHostPort(baseHost);
                StatusMessage shcotu = withSslPort(currentBaseHostPort,
                        useSSLForPing);
                if (connected && loggedIn && baseHostInList
                        && currentBaseHostPort.getCode() == shcotu.getCode()) {
                    onUnresolvedHosts(unresolved, baseHost);
                    onHostsResolved();
                } else {
                    m_logger.log("Unresolved hosts status was ommitted due to"
                            + " connected=" + connected + " loggedIn=" + loggedIn
                            + " baseHostStillInList=" + baseHostInList
                            + " Base Host port =" + currentBaseHostPort.getCode()
                            + " Cur. Base Host port(Use SSL)=" + shcotu.getCode(), true);
                }
            }
            releasePingSlot();
            m_logger.log("Host ping finished", true);
        }

        /**
         * Clears the registration only if it still names this thread, so a newer ping thread stays
         * registered.
         */
        private void releasePingSlot() {
            synchronized (resolveLock) {
                if (m_pingThread == this) {
                    m_pingThread = null;
                }
            }
        }

        /**
         * Joins, with commas, the host:port of every entry that is not Up, including Unknown ones;
         * the order follows the Hashtable's enumeration.
         */
        private final String buildUnresolvedList(Hashtable ht) {
            StringBuffer tmp = new StringBuffer();
            boolean commaNeeded = false;
            for (Enumeration hostsKeys = ht.keys(); hostsKeys.hasMoreElements();) {
                StatusMessage hp = (StatusMessage) hostsKeys.nextElement();
                String status = (String) ht.get(hp);
                if (!status.equals("Up")) {
                    if (commaNeeded) {
                        tmp.append(",");
                    }
                    tmp.append(BaseConnectLogic.hostPortToString(hp));
                    commaNeeded = true;
                }
            }
            return tmp.toString();
        }

        /** Copies the hosts which are not up. */
        protected Hashtable copyNonUpHosts(Hashtable hostStates) {
            Hashtable copy = new Hashtable();
            for (Enumeration hostsKeys = hostStates.keys(); hostsKeys.hasMoreElements();) {
                Object hp = hostsKeys.nextElement();
                String val = (String) hostStates.get(hp);
                if (!val.equals("Up")) {
                    copy.put(hp, val);
                }
            }
            return copy;
        }

        /** Returns true if there is nothing left to ping or the wait has been interrupted. */
        private boolean pingAttempt(int i, Hashtable hostsStatus, Random rand) {
            Hashtable otherHosts = copyNonUpHosts(hostsStatus);
            m_logger.log("Host ping attempt=" + i + ", hosts: " + otherHosts, true);

            if (otherHosts.isEmpty()) {
                // there is no host to ping.
                return true;
            } else {
                // Start thread to ping all other hosts
                PingIterationThread pit = new PingIterationThread(i, otherHosts);
                pit.start();

                // wait 25 second for tread to finish
                final long timeoutMs = 25 * 1000;
                boolean interrupted = waitRandom(timeoutMs, "attempt " + i, rand);
                if (interrupted) {
                    pit.interrupt();
                    return true;
                }
                if (pit.isAlive()) {
                    pit.interrupt();
                } else if (pit.isIdle()) {
                    for (Enumeration hostsKeys = otherHosts.keys(); hostsKeys.hasMoreElements();) {
                        Object hostPort = hostsKeys.nextElement();
                        hostsStatus.put(hostPort, otherHosts.get(hostPort));
                    }
                }
                return false;
            }
        }

        /** Makes random delay. */
        private boolean waitRandom(final long delayMs, String label, Random rand) {
            boolean interrupted = false;
            try {
                // add random offset in [-1000..+999] ms
                long random = 2000L * rand.nextInt(2000);
                random -= 1000L * 2000L;
                random /= 2000L;
                long timeout = delayMs + random;
                m_logger.log("wait " + label + " for " + timeout + " ms", true);
                Thread.sleep(timeout);
            } catch (InterruptedException ex) {
                m_logger.log("Host ping interrupted at " + label + " wait", true);
                interrupted = true;
            }
            return interrupted;
        }
    }

    /**
     * With more than one host in its table, it pings each host that is not Up on its own child
     * thread and then ends quickly; with a single host, it pings inline. The children write into
     * the shared table copy and the shared active counter.
     */
    private class PingIterationThread extends BaseWorkerThread {

        private final int iteration;
        private final Hashtable hostStatus;
        /**
         * Raised before each ping and lowered once its result is stored; pingAttempt treats zero
         * as all pings done.
         */
        private int activeCount; // number of pings in progress

        protected PingIterationThread(int iteration, Hashtable hostStatus) {
            super("HB Ping iteration " + iteration);
            this.iteration = iteration;
            this.hostStatus = hostStatus;
        }

        private boolean isIdle() {
            return activeCount == 0;
        }

        @Override
        public void runTask() {
            m_logger.log("Host ping iteration " + iteration + " started", true);
            // iterate through all hosts
            for (Enumeration hostsKeys = hostStatus.keys(); hostsKeys.hasMoreElements();) {
                StatusMessage hp = (StatusMessage) hostsKeys.nextElement();
                // get old server result
                String hostRes = (String) hostStatus.get(hp);
                // ping only with status Unknown or Down
                if (!hostRes.equals("Up")) {
                    // if only one host should be pinged, do it in this thread
                    if (hostStatus.size() > 1) {
                        m_logger.log("starting thread to ping " + hp + "...", true);
                        BaseWorkerThread pingThread = new BaseWorkerThread(
                                "HB Ping iteration " + iteration + " " + hp.getMessage()) {

                            @Override
                            public void runTask() {
                                pingAndRecord(hp);
                            }

                            @Override
                            public void onError(Throwable th) {
                                m_logger.err("Host ping iteration " + iteration + " - "
                                        + "Pinging " + hp.getMessage() + ":" + hp.getCode()
                                        + " error: " + th, th);
                            }
                        };
                        pingThread.start();
                    } else {
                        // make sure thread was not interrupted
                        if (!isAlive() || !isRunning()) {
                            m_logger.log("Host ping iteration " + iteration + " interrupted", true);
                            break;
                        }
                        pingAndRecord(hp);
                    }
                }
            }
        }

        /**
         * Stores Up or Down from pingHost in the round's table, the copy that pingAttempt merges
         * back.
         */
        protected final void pingAndRecord(StatusMessage hp) {
            activeCount++;
            if (!coverageEnabled) {
                // the counter stays raised, so results of this iteration are not taken
                m_logger.log("Host ping iteration " + iteration + " stopped"
                        + " - No connection", true);
                return;
            }
            boolean avail = pingHost(hp);
            m_logger.log("Host ping iteration " + iteration + " - "
                    + "Pinging " + hp.getMessage() + ":" + hp.getCode() + "=" + avail, true);
            // write ping result to the table
            hostStatus.put(hp, avail ? "Up" : "Down");
            activeCount--;
        }
    }

    /**
     * Returns the host name and raw address bytes with port 0, or null after logging a failed
     * lookup.
     */
    public ResolvedEndpoint resolveAddress(String redirectHostAddress) {
        try {
            InetAddress address = InetAddress.getByName(redirectHostAddress);
            return address != null
                    ? new ResolvedEndpoint(address.getHostName(), address.getAddress(), 0) : null;
        } catch (UnknownHostException ex) {
            m_logger.log("Host not found(ex):" + redirectHostAddress, true);
            return null;
        }
    }

    /**
     * An address is valid when it has at least 4 bytes, is not all zeros and, if a reference with
     * at least 4 bytes exists, does not match the reference's first three bytes. Example: with
     * reference x.y.z.1, the candidate x.y.z.9 is rejected and x.y.w.9 is accepted.
     */
    private static boolean isAddressValid(ResolvedEndpoint hostEndpoint,
            ResolvedEndpoint hijackedAddress) {
        boolean rc = false;
        if (hostEndpoint != null && hostEndpoint.getAddress().length >= 4) {
            boolean hijacked = hijackedAddress != null && hijackedAddress.getAddress().length > 3;
            byte[] addr = hostEndpoint.getAddress();
            byte[] hijackedAddr = hijackedAddress == null ? null : hijackedAddress.getAddress();
            boolean allZeros = true;
            for (int i = 0; i < addr.length; i++) {
                if (allZeros && addr[i] != 0) {
                    allZeros = false;
                }
                // the first three octets are compared with the hijacked address
                if (hijacked && i < 3 && addr[i] != hijackedAddr[i]) {
                    hijacked = false;
                }
                // Once both conditions are ruled out, scanning further cannot change the result.
                if (!allZeros && !hijacked) {
                    break;
                }
            }
            if (allZeros) {
                AppLog.logWithFlag("All zeros host detected:" + hostEndpoint, true);
            }
            if (hijacked) {
                AppLog.logWithFlag("Hijacked host detected:" + hostEndpoint
                        + " hijacked host:" + hijackedAddress, true);
            }
            if (!allZeros && !hijacked) {
                rc = true;
            }
            if (rc) {
                AppLog.logWithFlag("Address is valid:" + hostEndpoint, true);
            }
        }
        return rc;
    }

    /**
     * Immutable probe entry; probeHosts reads its key and default host fields directly.
     */
    public static class ProbedHostConfig {

        private final Environment2 m_key;
        private final String m_redirectionConfigKey;
        private final String m_defaultHost;

        public ProbedHostConfig(Environment2 key, String redirectionConfigKey, String defaultHost) {
            this.m_key = key;
            this.m_redirectionConfigKey = redirectionConfigKey;
            this.m_defaultHost = defaultHost;
        }

        public String getRedirectionConfigKey() {
            return m_redirectionConfigKey;
        }

        @Override
        public String toString() {
            return "ProbedHostConfig [m_key=" + m_key + ", m_redirectionConfigKey=" + m_redirectionConfigKey
                    + ", m_defaultHost=" + m_defaultHost + "]";
        }
    }

    /**
     * A host string paired with a display label; KeyValuePair rejects null for either.
     */
    public static class HostEntry extends KeyValuePair {

        public HostEntry(String host, String displayName) {
            super(host, displayName);
        }

        public String getHost() {
            return (String) key;
        }

        public String getDisplayName() {
            return (String) value;
        }
    }

    /** Default connection logic stub. */
    public static final ConnectionController DEFAULT_LOGIC = new ConnectionController() {

        @Override
        public void reset() {
            // do nothing
        }

        @Override
        public void disconnect() {
            // do nothing
        }

        @Override
        public void init(Context context, boolean isCovarageOn) {
            // do nothing
        }

        @Override
        public void onStop() {
            // do nothing
        }

        @Override
        public void onStart() {
            // do nothing
        }

        @Override
        public ConnectionParams createParams(Environment2 userType, String hostName, boolean lookupOnly) {
            return null;
        }

        @Override
        public void scheduleReconnect() {
            // do nothing
        }

        @Override
        public long getDelay() {
            return 0;
        }

        @Override
        public int getAttempts() {
            return 0;
        }

        @Override
        public void clearState() {
            // do nothing
        }

        @Override
        public void setHost(String hostNamePort) {
            // do nothing
        }

        @Override
        public void onSuccess() {
            AppLog.log("Default connection logic in use");
        }

        @Override
        public void onFailure() {
            // do nothing
        }

        @Override
        public void beginAuth() {
            // do nothing
        }

        @Override
        public void recordEvent(String errorInfo, String symbolTicker, long time) {
            // do nothing
        }

        @Override
        public void resetCounters() {
            // do nothing
        }

        @Override
        public void startService() {
            // do nothing
        }

        @Override
        public int getRetryCount() {
            return 1;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public int getMaxRetries() {
            return -1;
        }

        @Override
        public ConnectionParams currentParams() {
            return null;
        }
    };

    /**
     * Unmodifiable host choices as "base@host:port" strings paired with labels, built in the
     * static block.
     */
    public static final List PRODUCTION_HOSTS;
    public static final List NIGHTLY_HOSTS;
    public static final List INTERNAL_HOSTS;

    static {
        // Runs after DEFAULT_LOGIC's initializer because it comes later in the class, so
        // currentLogic receives the no-op controller rather than null.
        List host = new ArrayList();
        // An empty host makes parseHostName fall back to the default base host with no override.
        host.add(new HostEntry("", "Production (leave empty)"));
        host.add(new HostEntry("iserver2", "Beta (iserver2)"));
        PRODUCTION_HOSTS = Collections.unmodifiableList(host);

        host = new ArrayList();
        host.add(new HostEntry("iserver-nightly@ndcqa1.example:4000", "Nightly (ext)"));
        host.add(new HostEntry("iserver-sp@ndcqa1.example:4000", "iserver-sp (ext)"));
        host.add(new HostEntry("iserver-dg@ndcqa1.example:4000", "iserver-dg (ext)"));
        host.add(new HostEntry("iserver-av@ndcqa1.example:4000", "iserver-av (ext)"));
        host.add(new HostEntry("iserver-nyc4@ndcqa1.example:4000", "iserver-nyc4 (ext)"));
        NIGHTLY_HOSTS = Collections.unmodifiableList(host);

        host = new ArrayList();
        host.add(new HostEntry("iserver@10.0.2.2:7778", "Local"));
        host.add(new HostEntry("iserver@int:4000", "Internal PROD"));
        host.add(new HostEntry("iserver2@int:4000", "Internal BETA"));
        host.add(new HostEntry("iserver-qa@int:17020", "Tallinn QA"));
        host.add(new HostEntry("iserver-nightly@int:17020", "Tallinn Nightly"));
        host.add(new HostEntry("iserver-qa@int-qa.bud:4000", "Budapest QA"));
        host.add(new HostEntry("iserver-nightly@int-qa.bud:4000", "Budapest Nightly"));
        host.add(new HostEntry("iserver@10.0.2.2:7780", "Local custom"));
        host.add(new HostEntry("iserver-sp@int:17020", "Tallinn SP"));
        host.add(new HostEntry("iserver@10.55.30.23:4000", "Mumbai PROD IP"));
        host.add(new HostEntry("iserver@entndc1.example:4000", "Mumbai PROD HOST"));
        INTERNAL_HOSTS = Collections.unmodifiableList(host);
        currentLogic = DEFAULT_LOGIC;
    }

    /**
     * Short names that parseHostName replaces with a real host; NOT_FOUND marks no match and is
     * skipped during lookup.
     */
    public enum HostAlias {
        NOT_FOUND("", ""),
        INT("int", "devndc1.example"),
        INT_QA_BUD("int-qa.bud", "10.55.16.66");

        final String m_alias;
        final String m_host;

        /**
         * Not final: resolveAlias stores the port of the latest match on the shared constant, and
         * parseHostName reads it right after the call.
         */
        String m_port;

        private HostAlias(String hostAlias, String hostName) {
            this.m_alias = hostAlias;
            this.m_host = hostName;
        }

        /**
         * Splits "alias:port" at the colon and takes the second piece as the port, then matches
         * the alias ignoring case. Empty or unknown input gives NOT_FOUND. The split is repeated
         * for each constant but gives the same result every time.
         */
        public static HostAlias resolveAlias(String alias) {
            HostAlias rc = NOT_FOUND;
            if (CoreUtils.isNotEmpty(alias)) {
                for (HostAlias a : values()) {
                    if (a == NOT_FOUND) {
                        continue;
                    }
                    String server;
                    String port = null;
                    if (alias.contains(":")) {
                        String[] tempsplits = alias.split("\\:");
                        server = tempsplits[0];
                        port = tempsplits[1];
                    } else {
                        server = alias;
                    }
                    if (a.m_alias.equalsIgnoreCase(server)) {
                        rc = a;
                        rc.m_port = port;
                        break;
                    }
                }
            }
            return rc;
        }
    }

    /**
     * Equality compares key and then value with CoreUtils.objectsEqual; hashCode adds the key's
     * hash to 17 times the value's hash.
     */
    public abstract static class KeyValuePair {

        protected Object key;
        protected Object value;

        public KeyValuePair(Object key, Object value) {
            // Both parts are required because hashCode and toString dereference them.
            if (key == null) {
                throw new IllegalArgumentException("Key is null");
            }
            if (value == null) {
                throw new IllegalArgumentException("Value 1 is null");
            }
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (!(other instanceof KeyValuePair)) {
                return false;
            }
            KeyValuePair otherKvp = (KeyValuePair) other;

            boolean keysEqual = CoreUtils.objectsEqual(key, otherKvp.key);
            if (!keysEqual) {
                return false;
            }

            boolean valuesEqual = CoreUtils.objectsEqual(value, otherKvp.value);
            return valuesEqual;
        }

        @Override
        public int hashCode() {
            return key.hashCode() + value.hashCode() * 17;
        }

        @Override
        public String toString() {
            return key.toString() + " [" + value.toString() + "]";
        }
    }
}
