/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): a friend's presence. */
package org.elastos.carrier;

public enum PresenceStatus {
    NONE, AWAY, BUSY
}
