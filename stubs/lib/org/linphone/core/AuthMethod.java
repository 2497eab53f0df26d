// Stand-in for the linphone SDK's AuthMethod, the method an authentication request asks for (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public enum AuthMethod {
}
