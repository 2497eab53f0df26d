// Stand-in for the linphone SDK's GlobalState, the engine's life-cycle state (the SDK is not served
// here): only On, which Core reports when it starts.
package org.linphone.core;

public enum GlobalState {
    On
}
