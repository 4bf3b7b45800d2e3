/*
 * Drives a survey flow from a host screen through the shared RFGOfferwallManager singleton.
 * TakeSurvey checks that both ids are non-empty, stores the caller's context, writes the ids into
 * the manager and asks it whether a survey is available. The answer comes back in a callback that
 * shows a dialog. Choosing to open the wall calls showOfferWall, which registers toast-showing
 * event handlers and asks the manager to start the wall activity. The dialog, the toasts and the
 * activity launch all use the stored context field, so showOfferWall relies on TakeSurvey having
 * set it first.
 */
package plugins.twnkls.com.mynativemodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Bridge extends Application {

    /**
     * Set only by TakeSurvey and null until then. Each later call overwrites it, so every callback
     * uses the context of the most recent request.
     */
    Context context;

    public void TakeSurvey(Context ctx, String partnerId, String userID) {

        // Empty ids stop the flow before any manager state changes. For example, partnerId ""
        // shows the partner prompt and returns, and the user id is checked only once the partner
        // id passes.
        if (partnerId.length() == 0)
        {
            showalert(ctx,"Please enter Partner Id.");
            return;
        }
        if (userID.length() == 0)
        {
            showalert(ctx,"Please enter User Id.");
            return;
        }

        // Stored before the request so the asynchronous callback and showOfferWall can reach it.
        context=ctx;

        //Step 1: Init SDK with Partnerid and userid
        setSaySoIds(partnerId, userID);

        //Step 2: Check if survey is available
        RFGOfferwallManager.getInstance().isSurveyAvailable(new IRFGOfferwallSurveyAvailableCallback() {
            @Override
            public void onRequestCompleted(boolean isSurveyAvailable) {

                // Runs on the main thread, because the manager delivers the result through a
                // main-looper Handler. A host activity that is finishing or gone gets no dialog.
                if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()))
                    return;
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Survey Check");
                // Availability changes only the wording. Both buttons are added either way, so the
                // wall can still be opened when the answer is false.
                alertDialog.setMessage("Survey is " + (isSurveyAvailable ? "" : "not ") + "available");

                //Step 3: Show offerwall if available
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Open Offer Wall",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                showOfferWall();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    public void showalert(Context context, String msg)
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Alert");

        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    public void showOfferWall() {

        // Registered before the launch because the manager calls onOfferWallOpened right after
        // startActivity, so setting it later would miss the first open toast. Each call replaces
        // the previously registered handler.
        RFGOfferwallManager.getInstance().setEventsCallback( new IRFGOfferWallEventsCallback() {

            @Override
            public void onOfferWallOpened() {
                Toast.makeText(context, "Offer Wall opened", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onOfferWallClosed() {
                Toast.makeText(context, "Offer Wall closed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onOfferWallLoadError() {
                Toast.makeText(context, "Offer Wall in error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardsReceived(float payout) {
                Toast.makeText(context, "Received Payout::" + payout, Toast.LENGTH_SHORT).show();
            }
        });

        RFGOfferwallManager.getInstance().showOfferWall(context);
    }

    /**
     * Changes only the title the manager returns from getTitle. The ids are set separately.
     */
    public void initRFGSDK() {
        RFGOfferwallManager.getInstance().setTitle("Test Application");
    }

    /**
     * The manager reads these ids when isSurveyAvailable or showOfferWall is called, so they must
     * be set before either call to take effect.
     */
    public void setSaySoIds(String partnerId, String userId) {
        RFGOfferwallManager rfgManager = RFGOfferwallManager.getInstance();
        rfgManager.setUserId(userId);
        rfgManager.setPartnerId(partnerId);
    }
}
