// Stand-in for the linphone SDK's Call (the SDK is not served here): a call that Core.receiveCall
// delivers; its state changes reach the core's listeners on the core's next iterate.
package org.linphone.core;

public class Call {

    /** Only the states the module names. */
    public enum State {
        Idle, IncomingReceived, IncomingEarlyMedia, StreamsRunning, Error, End, Released
    }

    private final Core core;
    private final Address remoteAddress;
    private State state = State.Idle;
    private boolean terminated;

    Call(Core core, Address remoteAddress) {
        this.core = core;
        this.remoteAddress = remoteAddress;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    /** Hangs up or rejects: End, then Released. A second terminate does nothing. */
    public void terminate() {
        if (terminated) {
            return;
        }
        terminated = true;
        core.changeState(this, State.End, "Call terminated");
        core.changeState(this, State.Released, "Call released");
    }
}
