package plugins.twnkls.com.mynativemodule;

/**
 * Receives the result of isSurveyAvailable, always delivered on the main thread.
 */
public interface IRFGOfferwallSurveyAvailableCallback {

    /**
     * Called when check for availability of survey is done.
     * @param isSurveyAvailable Whether the surveys are available
     */
	void onRequestCompleted(boolean isSurveyAvailable);
}
