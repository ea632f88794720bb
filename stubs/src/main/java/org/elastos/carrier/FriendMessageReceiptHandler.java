/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): receipt of a friend message. */
package org.elastos.carrier;

public interface FriendMessageReceiptHandler {

    void onReceipt(long messageId, ReceiptState state);
}
