/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): what became of a friend message. */
package org.elastos.carrier;

public enum ReceiptState {
    ReceiptByFriend, DeliveredAsOffline, Error
}
