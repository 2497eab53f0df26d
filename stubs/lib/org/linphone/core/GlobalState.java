// Stand-in for the linphone SDK's GlobalState, the engine's life-cycle state (the SDK is not served
// here): On, which Core reports when it starts, and Off, when it stops.
package org.linphone.core;

/**
 * Unlike the SDK's enum, which also has Startup, Shutdown and Configuring.
 */
public enum GlobalState {
    On,
    Off
}
