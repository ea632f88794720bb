/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): a node's or friend's link state. */
package org.elastos.carrier;

public enum ConnectionStatus {
    CONNECTED, DISCONNECTED
}
