// Stand-in for the linphone SDK's ChatRoom, a chat conversation (the SDK is not served here):
// a CoreListener parameter type only, with its State enum; nothing reads them, so they have no members.
package org.linphone.core;

public interface ChatRoom {

    enum State {
    }
}
