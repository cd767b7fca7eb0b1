/*
 * A page part that waits for a WML service result (request type 3).
 */
package unnamed;

public class ResultTarget {
    public final ResultHolder resultHolder = new ResultHolder();
}
