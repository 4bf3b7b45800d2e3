/*
 * Drives Bridge under Robolectric the way a host does. TakeSurvey's answer reaches the main looper
 * and shows an AlertDialog whose buttons either dismiss it or start RFGOfferwallActivity. A survey
 * server process is started once for the class and polled until its port accepts connections, and
 * each test gets a fresh host activity. The static helpers find the wall's views by position in
 * the layout built in onCreate: the screen holds the toolbar then the WebView, and the toolbar
 * holds Back, title, Refresh. They break if that order changes, and BridgeExample reuses them.
 */
package plugins.twnkls.com.mynativemodule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives Bridge as a host does, against the stand-in survey server in stubs/ that serves partners "p1" and "p 1". */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Shared by every test in the class; started before all of them and destroyed after them.
     */
    private static Process server;

    private Activity host;
    private final Bridge bridge = new Bridge();

    @BeforeClass
    public static void startServer() throws Exception {
        // The arguments are the partners the server reports as having surveys; "p 1" checks that
        // an id with a space still matches after URL decoding.
        server = new ProcessBuilder("java", "stubs/SurveyServer.java", "p1", "p 1")
                .redirectErrorStream(true).redirectOutput(new File("target/survey-server.log")).start();
        // Up to 300 tries at 100 ms, about 30 s. The first connection that succeeds returns, so
        // fail runs only if every try throws.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        fail("the stand-in survey server did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        // A new resumed host for each test keeps started intents from one test out of the next.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Calls TakeSurvey and waits on the main looper for the dialog that it shows. */
    private AlertDialog takeSurvey(String partnerId, String userId) throws InterruptedException {
        // Without this, an earlier test's dialog would end the wait at once and be returned.
        ShadowAlertDialog.reset();
        bridge.TakeSurvey(host, partnerId, userId);
        return awaitDialog();
    }

    /** Runs the main looper until a dialog shows, for up to 10 s. */
    static AlertDialog awaitDialog() throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit. Each round idles the main looper so an answer
        // posted from the request thread can run and show the dialog. A timeout returns null.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's button; the dialog handles it through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the wall from the survey dialog and starts the activity that was asked for. */
    private RFGOfferwallActivity openWall() throws InterruptedException {
        // p1 is served, so the dialog offers the wall on its positive button.
        press(takeSurvey("p1", "u9"), AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // setup runs onCreate, which reads the title and URL from the manager singleton that
        // TakeSurvey filled in.
        return Robolectric.buildActivity(RFGOfferwallActivity.class, intent).setup().get();
    }

    static ViewGroup screen(Activity wall) {
        // The first child of the content frame is the view passed to setContentView, the vertical
        // screen layout.
        return (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ViewGroup toolbar(Activity wall) {
        return (ViewGroup) screen(wall).getChildAt(0);
    }

    static WebView webView(Activity wall) {
        return (WebView) screen(wall).getChildAt(1);
    }

    static void click(Activity wall, int toolbarIndex) {
        toolbar(wall).getChildAt(toolbarIndex).performClick();
    }

    @Test
    public void emptyIdsShowAnAlertAndSendNothing() throws Exception {
        // A known value lets the last assert show that empty input leaves the manager's partner id
        // unchanged.
        RFGOfferwallManager.getInstance().setPartnerId("before");

        assertEquals("Please enter Partner Id.", shadowOf(takeSurvey("", "u9")).getMessage());
        assertEquals("Please enter User Id.", shadowOf(takeSurvey("p1", "")).getMessage());
        assertEquals("before", RFGOfferwallManager.getInstance().getPartnerId());
    }

    @Test
    public void servedPartnerHasSurveys() throws Exception {
        AlertDialog dialog = takeSurvey("p1", "u9");

        assertEquals("Survey Check", shadowOf(dialog).getTitle());
        assertEquals("Survey is available", shadowOf(dialog).getMessage());
        // TakeSurvey stores the user id in the manager singleton.
        assertEquals("u9", RFGOfferwallManager.getInstance().getUserId());
        assertEquals("Survey is available", shadowOf(takeSurvey("p 1", "u9")).getMessage());
    }

    @Test
    public void answerAfterTheHostIsGoneShowsNoDialog() throws Exception {
        ShadowAlertDialog.reset();
        // The controller is kept so the lifecycle can be driven after the call.
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        bridge.TakeSurvey(gone.get(), "p1", "u9");
        // The host is destroyed while the check is still in flight.
        gone.pause().stop().destroy();

        // The request thread ends once it has posted its answer to the main looper.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getName().startsWith(RFGOfferwallManager.class.getName()))) {
            Thread.sleep(50);
        }
        // This runs the posted answer, and the assert shows that it shows no dialog for a
        // destroyed host.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherPartnerHasNoSurveysAndCloseDismisses() throws Exception {
        // p2 is not among the server's partners.
        AlertDialog dialog = takeSurvey("p2", "u9");
        assertEquals("Survey is not available", shadowOf(dialog).getMessage());

        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openOfferWallStartsTheWall() throws Exception {
        // A user id with a space checks that the manager's URL encodes it as %20.
        AlertDialog dialog = takeSurvey("p1", "u 9");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(RFGOfferwallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://survey.rewards.example/trop/survey/p1?rid=u%209", RFGOfferwallManager.getInstance().getOfferWallURL());
        assertEquals("Offer Wall opened", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wallShowsTitleAndLoadsTheOfferWallUrl() throws Exception {
        // Only this test calls initRFGSDK first, so the title it sets is the one expected below.
        bridge.initRFGSDK();
        RFGOfferwallActivity wall = openWall();

        assertEquals("Test Application", ((TextView) toolbar(wall).getChildAt(1)).getText().toString());
        assertEquals("https://survey.rewards.example/trop/survey/p1?rid=u9", shadowOf(webView(wall)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryElseClosesTheWall() throws Exception {
        RFGOfferwallActivity wall = openWall();
        // Two entries make canGoBack true for the first Back; after one goBack the index is at the
        // start, so the second Back finishes.
        shadowOf(webView(wall)).pushEntryToHistory(RFGOfferwallManager.getInstance().getOfferWallURL());
        shadowOf(webView(wall)).pushEntryToHistory("https://survey.rewards.example/trop/survey/next");

        click(wall, 0);
        assertEquals(1, shadowOf(webView(wall)).getGoBackInvocations());
        assertFalse(wall.isFinishing());

        click(wall, 0);
        assertTrue(wall.isFinishing());
        assertEquals("Offer Wall closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsThePage() throws Exception {
        RFGOfferwallActivity wall = openWall();

        // Index 2 is Refresh.
        click(wall, 2);
        assertEquals(1, shadowOf(webView(wall)).getReloadInvocations());
    }

    @Test
    public void loadErrorAndRewardReachTheEventsCallback() throws Exception {
        RFGOfferwallActivity wall = openWall();
        WebView webView = webView(wall);

        // The client's error hook is called directly, because no real page loads here.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://x");
        assertEquals("Offer Wall in error", ShadowToast.getTextOfLatestToast());

        Object page = shadowOf(webView).getJavascriptInterface("RFGOfferwall");
        Method onRewardsReceived = page.getClass().getMethod("onRewardsReceived", float.class);
        onRewardsReceived.setAccessible(true);
        // The call comes from another thread, as the WebView's would, to show that delivery waits
        // for the main looper.
        Thread pageThread = new Thread(() -> {
            try {
                onRewardsReceived.invoke(page, 1.5f);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        pageThread.start();
        pageThread.join();
        // This is still the error toast, because runOnUiThread from a non-main thread posts the
        // work instead of running it.
        assertEquals("Offer Wall in error", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // The payout 1.5f reaches the callback unchanged and prints as 1.5.
        assertEquals("Received Payout::1.5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventsAreSkippedWithoutCallback() throws Exception {
        RFGOfferwallActivity wall = openWall();
        // The callback is cleared after the wall opens, and resetting toasts drops the open toast,
        // so the null assert covers only the events that follow.
        RFGOfferwallManager.getInstance().setEventsCallback(null);
        ShadowToast.reset();

        shadowOf(webView(wall)).getWebViewClient().onReceivedError(webView(wall), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://x");
        // With no history, Back finishes the wall and skips the missing callback.
        click(wall, 0);
        assertTrue(wall.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
