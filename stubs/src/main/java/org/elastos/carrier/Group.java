/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): groups are only named in handler
 * signatures here; the stand-in network has none. */
package org.elastos.carrier;

public class Group {
}
