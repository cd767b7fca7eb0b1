/*
 * Registry of the classes whose static state the program sets up itself; each registers its id
 * when it is loaded.
 */
package unnamed;

import java.util.Vector;

public final class Static {
    public static final Vector registered = new Vector();

    public static void regClass(int id) {
        Integer key = new Integer(id);
        if (!registered.contains(key)) {
            registered.addElement(key);
        }
    }
}
