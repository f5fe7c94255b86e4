/*
 * Holds only an empty nested Callback interface, which has no methods to implement.
 */
package unnamed;

public class Callbacks {
    public interface Callback {
    }
}
