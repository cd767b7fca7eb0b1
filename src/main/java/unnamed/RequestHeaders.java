/*
 * A style for page text: (key, value, type) triples such as font size, colour and alignment.
 */
package unnamed;

import java.util.Vector;

public final class RequestHeaders {
    public final Vector entries = new Vector();

    public void put(int key, int value, byte type) {
        this.entries.addElement(new int[]{key, value, type});
    }
}
