// Stand-in for the linphone SDK's AuthInfo, a SIP account's credentials (the SDK is not served
// here): it keeps the user name, password and domain.
package org.linphone.core;

public class AuthInfo {

    private String username;
    private String password;
    private String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
