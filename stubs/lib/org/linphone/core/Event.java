// Stand-in for the linphone SDK's Event, a SUBSCRIBE/NOTIFY/PUBLISH event (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public interface Event {
}
