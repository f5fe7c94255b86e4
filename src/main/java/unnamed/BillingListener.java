/*
 * Contract for being told when in-app billing is ready to use.
 */
package unnamed;

public interface BillingListener {
    void onBillingReady();
}
