package unnamed;

/**
 * Told when a drag or swipe of a row starts (onItemSelected) and when it ends (onItemClear).
 */
public interface RetryListener{
    void onItemClear();
    void onItemSelected();
}
