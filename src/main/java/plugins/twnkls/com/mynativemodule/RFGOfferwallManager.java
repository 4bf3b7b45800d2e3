package plugins.twnkls.com.mynativemodule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Process-wide singleton, created lazily by getInstance. It holds the ids, the title, the single
 * events callback and the last offer-wall URL.
 */
public class RFGOfferwallManager {
	
	///// CONSTANTS
    private static final String SURVEY_URL = "https://survey.rewards.example/trop/survey/";
    private static final String AVAIL_URL = "https://survey.rewards.example/trop/issurveyavailable/";

    private static RFGOfferwallManager _instance;
    private IRFGOfferWallEventsCallback _eventsCallback;


    private String _partnerId = "";
    private String _userId = "";

    private String _title = "OfferWall";
    private String _offerWallUrl = "";

    public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
        this._title = title;
	}

    /**
     * Gets the single instance of RFGOfferwallManager.
     */
    public static RFGOfferwallManager getInstance() {
        if (_instance == null) {
            _instance = new RFGOfferwallManager();
        }
        return _instance;
    }

    /**
     * Set partnerid value for offerwall
     */
	public void setPartnerId(String partnerId) {
		this._partnerId = partnerId;
	}

    /**
     * Gets partnerid value for offerwall
     */
	public String getPartnerId() {
		return _partnerId;
	}

    /**
     * Set userid value for offerwall
     */
	public void setUserId(String userId) {
		this._userId = userId;
	}

    /**
     * Gets userid value for offerwall
     */
    public String getUserId() {
		// Never returns null: an id explicitly set to null reads as "".
		return _userId == null ? "" : _userId;
	}

    /**
     * Gets the RFGOfferWall Events callback.
     * @return the callback
     */
	public IRFGOfferWallEventsCallback getEventsCallback() {
		return _eventsCallback;
	}

    /**
     * Sets the RFGOfferWall Events callback. This callback will be used to notify the developer of certain offer-wall-related
     * events such as offer-wall-open, offer-wall-close, offer-wall-load-error, rewards-received, etc.
     * @param eventsCallback the callback
     */
	public void setEventsCallback(IRFGOfferWallEventsCallback eventsCallback) {
		this._eventsCallback = eventsCallback;
	}

    /**
     * Gets the offer wall URL equivalent to this {@link RFGOfferwallManager#_partnerId} and {@link RFGOfferwallManager#_userId}.
     * @return the offer wall URL.
     */
    public String getOfferWallURL() {
        return _offerWallUrl;
    }

    /**
     * This method is used to check if there are any surveys available for the user on the offer wall.
     * 
     * Upon completion, the response is relayed via the callback.
     * 
     * @param callback callback to execute post completion of the operation.
     */
	public void isSurveyAvailable(final IRFGOfferwallSurveyAvailableCallback callback) {
		// The ids are read when this is called and URL-encoded. For partner "p1" and user "u9" the
		// URL ends in "issurveyavailable/p1?rid=u9".
		final String surveyAvailableURL = AVAIL_URL + Uri.encode(_partnerId) + "?rid=" + Uri.encode(_userId);
		Log.i(this.getClass().getSimpleName(), "iSurveyAvailable URL: " + surveyAvailableURL);

        // The network read runs on its own thread, because Android rejects network I/O on the main
        // thread.
        new Thread() {
			public void run() {
				StringBuilder sb = new StringBuilder();
				BufferedReader br = null;
				// Kept per request, so overlapping checks each deliver their own result.
				boolean surveyAvailable;
	            
	            try
	            {
	    	        // Get the connection
	    	        URLConnection urlConn = new URL(surveyAvailableURL).openConnection();
	    	        // Both timeouts are 5000 ms, so an unreachable server delays the callback by
	    	        // about 5 s or more.
	    	        urlConn.setConnectTimeout(5000); //TODO: Put it in an arguments const
	    	        urlConn.setReadTimeout(5000);

	    	 
	    	        br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	    	    
	    	        String nextLine;
                    
	                // Lines are joined without separators, which leaves JSON content unchanged.
	                while((nextLine = br.readLine()) != null)
	                {
	                	sb.append(nextLine);
	                }
	                br.close();
	            }
	            catch(IOException ex)
	            {
	            	Log.e(this.getClass().getSimpleName(), "Could not obtain result of isSurveyAvailable", ex);
                    try
                    {
                        br.close();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
	            }
	            
	            // Set before parsing, so a failed fetch or parse reports false.
	            surveyAvailable = false;
	            
	            try
	            {
		            // After an I/O failure sb is empty or partial, so this throws and the result
		            // stays false.
		            JSONObject json = new JSONObject(sb.toString());

                    Log.i(this.getClass().getSimpleName(), "isSurveyAvailable returned " + json.toString());
		            // Throws when the key is missing or is not a boolean, which also yields false.
		            surveyAvailable = json.getBoolean("surveysAvailable");
	            }
	            catch(Exception jsone)
	            {
	            	Log.e(this.getClass().getSimpleName(), "Could not parse result of isSurveyAvailable", jsone);

                    //TODO: Should I set surveysavailable to true here?
                    //This could be used in the case where the service could not be reached.
                    surveyAvailable = false;
	            }
	            // Deliver the result on the main thread
	            final boolean result = surveyAvailable;
	            Handler handler = new Handler(Looper.getMainLooper()) {
		            @Override
		            public void handleMessage(Message inputMessage) {
						callback.onRequestCompleted(result);
		            }
		         };
		        // The message carries no data. handleMessage delivers this request's result.
		        handler.obtainMessage().sendToTarget();

			}

		}.start();
	}

    /**
     * Presents the offer-wall
     * @param context the android context.
     * Note: there are no checks for surveys against this call and this will always open the offer wall.
     *       However, one could choose not to call this if no surveys are available, and rather provide alternative action to the user.
     *       i.e. a message toast saying "Hey, we have no surveys available!"
     */
	public void showOfferWall(final Context context) {
        Log.i(this.getClass().getSimpleName(), "rid=" + getUserId());

        // Stored before the activity starts, so getOfferWallURL matches the current ids.
        this._offerWallUrl = SURVEY_URL + Uri.encode(_partnerId) + "?rid=" + Uri.encode(getUserId());


        final Intent intent = new Intent(context, RFGOfferwallActivity.class);
        // NEW_TASK allows starting the activity from a non-Activity context, such as an
        // Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        
        // Fired as soon as startActivity returns. It is skipped when no callback is set.
        if (_eventsCallback != null)
        	_eventsCallback.onOfferWallOpened();
	}
}
