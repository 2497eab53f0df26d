// Stand-in for the linphone SDK's Factory (the SDK is not served here): it makes the stand-in Core
// and auth infos.
package org.linphone.core;

public class Factory {

    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    /** The context is the real SDK's hold on Android; the stand-in needs none. */
    public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
        return new Core(configPath, factoryConfigPath);
    }

    /** The user id, ha1 and realm are not kept: nothing reads them. */
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, passwd, domain);
    }
}
