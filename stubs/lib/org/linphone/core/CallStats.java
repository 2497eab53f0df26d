// Stand-in for the linphone SDK's CallStats, a call's media statistics (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public interface CallStats {
}
