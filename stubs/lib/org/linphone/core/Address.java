// Stand-in for the linphone SDK's Address, a SIP URI (the SDK is not served here): it parses
// "sip:user@host" and keeps what is set on it; nothing resolves or dials it.
package org.linphone.core;

public class Address {

    private String username;
    private final String host;
    private String password;
    private TransportType transport;

    Address(String uri) {
        // Any string parses here, while the SDK's createAddress gives null for an invalid URI.
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = rest.indexOf('@');
        username = at < 0 ? null : rest.substring(0, at);
        host = rest.substring(at + 1);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /** The URI without display name, a password set on it in its user part, and the transport as a URI parameter when set. */
    public String asStringUriOnly() {
        return "sip:" + (username != null ? username + (password != null ? ":" + password : "") + "@" : "") + host
                + (transport != null ? ";transport=" + transport.name().toLowerCase() : "");
    }
}
