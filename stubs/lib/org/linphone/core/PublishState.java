// Stand-in for the linphone SDK's PublishState, the state of a presence publication (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public enum PublishState {
}
