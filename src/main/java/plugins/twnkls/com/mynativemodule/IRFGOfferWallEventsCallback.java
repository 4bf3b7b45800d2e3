package plugins.twnkls.com.mynativemodule;

/**
 * Offer-wall lifecycle and reward events. The manager holds at most one listener, replaced through
 * setEventsCallback.
 */
public interface IRFGOfferWallEventsCallback {
    /**
     * Called when the Offer Wall is opened.
     */
    void onOfferWallOpened();

    /**
     * Called when the Offer Wall is closed.
     */
    void onOfferWallClosed();

    /**
     * Called when there is a load error on the Offer Wall.
     */
    void onOfferWallLoadError();

    /**
     * Called when rewards are received on Offer Wall.
     * @param payout the payout received.
     */
    void onRewardsReceived(float payout);
}
