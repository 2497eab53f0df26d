// Stand-in for the linphone SDK's ProxyConfig, a SIP account's registration settings (the SDK is not
// served here): it keeps what is set on it; with no network, nothing is ever registered.
package org.linphone.core;

public class ProxyConfig {

    private boolean editing;
    private boolean publishEnabled;
    private boolean registerEnabled;
    private int expires;
    private Address identityAddress;
    private String route;
    private String serverAddr;

    ProxyConfig() {
    }

    /** Opens a change; done() closes it. */
    public void edit() {
        editing = true;
    }

    /**
     * Only clears the flag, where the SDK's done() commits the edit.
     */
    public void done() {
        editing = false;
    }

    public void enablePublish(boolean enable) {
        publishEnabled = enable;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public void setExpires(int seconds) {
        expires = seconds;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address address) {
        identityAddress = address;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }
}
