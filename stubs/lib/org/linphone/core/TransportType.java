// Stand-in for the linphone SDK's TransportType, a SIP address's transport (the SDK is not served
// here): only the one transport the app uses.
package org.linphone.core;

/**
 * Unlike the SDK's enum, which also has Tcp, Tls and Dtls.
 */
public enum TransportType {
    Udp
}
