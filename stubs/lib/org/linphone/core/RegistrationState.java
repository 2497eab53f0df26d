// Stand-in for the linphone SDK's RegistrationState, the state of a proxy registration (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public enum RegistrationState {
}
