package plugins.twnkls.com.mynativemodule;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the offer wall: a toolbar with Back, the manager's title and Refresh, over a WebView that
 * loads the manager's offer-wall URL. Events go to the manager's events callback, when one is set.
 */
public class RFGOfferwallActivity extends Activity implements IToolbarEventsCallback {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RFGOfferwallManager rfgManager = RFGOfferwallManager.getInstance();

        LinearLayout toolbar = new LinearLayout(this);
        Button back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = new TextView(this);
        title.setText(rfgManager.getTitle());
        Button refresh = new Button(this);
        refresh.setText("Refresh");
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRefreshPressed();
            }
        });
        toolbar.addView(back);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        toolbar.addView(refresh);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                IRFGOfferWallEventsCallback callback = RFGOfferwallManager.getInstance().getEventsCallback();
                if (callback != null)
                    callback.onOfferWallLoadError();
            }
        });
        // The page reports rewards through window.RFGOfferwall.onRewardsReceived(payout).
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onRewardsReceived(final float payout) {
                // The WebView calls this on its own thread; the callback gets it on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        IRFGOfferWallEventsCallback callback = RFGOfferwallManager.getInstance().getEventsCallback();
                        if (callback != null)
                            callback.onRewardsReceived(payout);
                    }
                });
            }
        }, "RFGOfferwall");

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(toolbar);
        screen.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);

        webView.loadUrl(rfgManager.getOfferWallURL());
    }

    /**
     * Goes back in the page's history, or closes the wall when there is none.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        finish();
        IRFGOfferWallEventsCallback callback = RFGOfferwallManager.getInstance().getEventsCallback();
        if (callback != null)
            callback.onOfferWallClosed();
    }

    @Override
    public void onRefreshPressed() {
        webView.reload();
    }
}
