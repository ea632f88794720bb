/* Stand-in for the Elastos Carrier SDK's checked error (org.elastos.carrier.exceptions). */
package org.elastos.carrier.exceptions;

public class CarrierException extends Exception {

    public CarrierException(String message) {
        super(message);
    }
}
