/*
 * Runs the same survey flow as the tests but prints what a user would see instead of asserting. It
 * builds a host activity, initializes the bridge, asks for a survey, and waits for the answer
 * dialog with the BridgeTest helpers. Only when that dialog offers the wall does it press the
 * button, start the requested activity, and press Back.
 */
package plugins.twnkls.com.mynativemodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, run only when named, with the stand-in survey server started:
 * mvn -q test -Dtest=BridgeExample -Dpartner=p1 -Duser=u9
 * Prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    @Test
    public void takeSurvey() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge bridge = new Bridge();
        bridge.initRFGSDK();
        // Unset properties become empty strings, which BridgeTest expects to produce a "Please
        // enter ..." alert rather than a survey check.
        bridge.TakeSurvey(host, System.getProperty("partner", ""), System.getProperty("user", ""));

        AlertDialog dialog = BridgeTest.awaitDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        // Any other dialog ends the run after printing it, because the wall steps below need this
        // button.
        if (!"Open Offer Wall".equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()))
            return;

        System.out.println("Pressed: Open Offer Wall");
        BridgeTest.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Starts the activity that was asked for, as Android would.
        Class<? extends Activity> asked = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs onCreate, so the toolbar exists and the URL is loaded before the lookups
        // below.
        Activity wall = Robolectric.buildActivity(asked, intent).setup().get();
        System.out.println("Wall title: " + ((TextView) BridgeTest.toolbar(wall).getChildAt(1)).getText());
        System.out.println("Wall loads: " + shadowOf(BridgeTest.webView(wall)).getLastLoadedUrl());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("Pressed: Back");
        // Index 0 is Back; with no page history it finishes the wall, and the toast print shows
        // the close event.
        BridgeTest.click(wall, 0);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
