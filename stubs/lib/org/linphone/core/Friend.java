// Stand-in for the linphone SDK's Friend, a buddy-list entry (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public interface Friend {
}
