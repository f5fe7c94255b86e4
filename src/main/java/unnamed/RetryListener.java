package unnamed;

/**
 * Called on a retry or dismiss action.
 */
public interface RetryListener{
    void onRetry();
    void onDismiss();
}
