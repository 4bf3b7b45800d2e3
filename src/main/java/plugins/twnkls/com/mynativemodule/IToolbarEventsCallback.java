package plugins.twnkls.com.mynativemodule;

/**
 * Listener for presses of the toolbar back and refresh buttons.
 */
public interface IToolbarEventsCallback {
    /**
     * Called when the Back button is pressed.
     */
    void onBackPressed();

    /**
     * Called when the Refresh button is pressed.
     */
    void onRefreshPressed();
}
