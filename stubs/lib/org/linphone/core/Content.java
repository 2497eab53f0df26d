// Stand-in for the linphone SDK's Content, a message body (the SDK is not served here):
// a CoreListener parameter type only; nothing reads it, so it has no members.
package org.linphone.core;

public interface Content {
}
