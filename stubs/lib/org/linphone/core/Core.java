// Stand-in for the linphone SDK's Core, the SIP engine (the SDK and its native libraries are not
// served here): it keeps its configuration, accounts and credentials, reports GlobalState.On on
// start and Off on stop, and delivers call events on iterate. It contacts no network: receiveCall stands for a call
// arriving from it.
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class Core {

    public enum LogCollectionUploadState {
    }

    private final String configPath;
    private final String factoryConfigPath;
    private final List<CoreListener> listeners = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final Queue<Runnable> pending = new ArrayDeque<>();
    private ProxyConfig defaultProxyConfig;
    private boolean inBackground;
    private boolean networkReachable = true;
    private boolean micEnabled = true;
    private boolean echoCancellationEnabled;
    private boolean adaptiveRateControlEnabled;
    private String ring;
    private String userCertificatesPath;
    private String callLogsDatabasePath;
    private String friendsDatabasePath;
    private String zrtpSecretsFile;
    private String userAgent;
    private int incTimeout;
    private int nortpTimeout;
    private float micGainDb;

    Core(String configPath, String factoryConfigPath) {
        this.configPath = configPath;
        this.factoryConfigPath = factoryConfigPath;
    }

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    public void enterBackground() {
        inBackground = true;
    }

    public void start() {
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onGlobalStateChanged(this, GlobalState.On, "Started");
        }
    }

    /** Shuts the engine down: its accounts are unregistered and dropped, and listeners hear Off. */
    public void stop() {
        clearProxyConfig();
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onGlobalStateChanged(this, GlobalState.Off, "Stopped");
        }
    }

    /** Delivers the events queued since the last iterate, in order. */
    public void iterate() {
        Runnable event;
        while ((event = pending.poll()) != null) {
            event.run();
        }
    }

    /** The network side: a call from remoteUri arrives, to be announced on the next iterate. */
    public Call receiveCall(String remoteUri) {
        Call call = new Call(this, createAddress(remoteUri));
        calls.add(call);
        pending.add(() -> {
            for (CoreListener listener : new ArrayList<>(listeners)) {
                listener.onCallCreated(this, call);
            }
        });
        changeState(call, Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** Queues a state change of call; a released call leaves the core's calls. */
    void changeState(Call call, Call.State state, String message) {
        pending.add(() -> {
            call.setState(state);
            if (state == Call.State.Released) {
                calls.remove(call);
            }
            for (CoreListener listener : new ArrayList<>(listeners)) {
                listener.onCallStateChanged(this, call, state, message);
            }
        });
    }

    public int getCallsNb() {
        return calls.size();
    }

    public String getVersion() {
        // Fixed here, while the SDK reports the version of its native library.
        return "4.3.0";
    }

    /** The stand-in keeps no call logs in its config file, so there is nothing to move. */
    public void migrateLogsFromRcToDb() {
    }

    public String getRing() {
        return ring;
    }

    public void setRing(String ring) {
        this.ring = ring;
    }

    public void setUserCertificatesPath(String path) {
        userCertificatesPath = path;
    }

    public void setCallLogsDatabasePath(String path) {
        callLogsDatabasePath = path;
    }

    public void setFriendsDatabasePath(String path) {
        friendsDatabasePath = path;
    }

    public void setZrtpSecretsFile(String file) {
        zrtpSecretsFile = file;
    }

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    public void enableEchoCancellation(boolean enable) {
        echoCancellationEnabled = enable;
    }

    public void enableAdaptiveRateControl(boolean enable) {
        adaptiveRateControlEnabled = enable;
    }

    public int getIncTimeout() {
        return incTimeout;
    }

    public void setIncTimeout(int seconds) {
        incTimeout = seconds;
    }

    public void setNortpTimeout(int seconds) {
        nortpTimeout = seconds;
    }

    public void setMicGainDb(float gain) {
        micGainDb = gain;
    }

    public boolean micEnabled() {
        return micEnabled;
    }

    public void enableMic(boolean enable) {
        micEnabled = enable;
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    public void setNetworkReachable(boolean reachable) {
        networkReachable = reachable;
    }

    /** With no network there is no server to register with: nothing is sent. */
    public void refreshRegisters() {
    }

    public Address createAddress(String uri) {
        return new Address(uri);
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    public void addProxyConfig(ProxyConfig config) {
        proxyConfigs.add(config);
    }

    public void clearProxyConfig() {
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }
}
