// Stand-in for the linphone SDK's SubscriptionState, the state of an event subscription (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public enum SubscriptionState {
}
