// Stand-in for the linphone SDK's VersionUpdateCheckResult, the result of a version update check (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public enum VersionUpdateCheckResult {
}
