/*
 * Shows one web page in a WebView and switches between it and a no-connection popup as
 * connectivity changes. A connectivity broadcast receiver calls isNetworkAvailable, which sets
 * isConnected, isResult and the popup reason and then calls display. onResume and the reload
 * button call display directly. display either rebuilds the WebView setup and loads the home page,
 * or shows the popup, based on isConnected and pageLoaded. The WebView callbacks write back into
 * the shared flags pageLoaded and isErrorLoad, so a failed load from the checked domain makes
 * onPageFinished show the popup instead of the page.
 */
package dicta.nakdan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
     static final String TAG = "Nakdan";

     /**
      * Set in each onCreate, so it points at the latest instance. The receiver and the WebView
      * callbacks reach this activity's methods and fields through it.
      */
     public static MainActivity me;

     LinearLayout no_internet_popup = null;
     TextView no_internet_reason = null;
     Button reloadButton = null;
     boolean pageLoaded = false;
     boolean isResult = false;
     private boolean isConnected = false;
     private boolean isErrorLoad = false;
     private boolean firstload = true;
     /**
      * Popup text, set by isNetworkAvailable and onReceivedError. While it is null, internet_popup
      * leaves the layout's own text in place.
      */
     public String no_net_reason = null;

    LinearLayout webViewLayout;



    private NetworkChangeReceiver receiver;

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        setContentView(R.layout.activity_main);

        pageLoaded = false;

        webview = findViewById(R.id.webView);

        no_internet_popup = findViewById(R.id.no_internet_popup);
        no_internet_reason = findViewById(R.id.no_internet_reason);
        reloadButton = findViewById(R.id.reload_popup_button);
        webViewLayout = findViewById(R.id.webViewLayout);


        IntentFilter intentfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();

        // Paired with the unregisterReceiver in onDestroy. Each connectivity broadcast reruns the
        // network check, and that check redraws the screen.
        registerReceiver(receiver, intentfilter);

        try {
            // The loading screen stays up until the first onPageFinished hides it. Any failure
            // while showing it is swallowed.
            findViewById(R.id.appLoading).setVisibility(View.VISIBLE);
            webViewLayout.setVisibility(View.GONE);
        } catch (Exception e){

        }

        // The spinner shows for a fixed 2000 ms, whatever the load progress. display then decides
        // from the isConnected flag as it stands, without querying the network again.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        findViewById(R.id.progressBar).setVisibility (View.GONE);
                    }
                }, 2000);

                display();
            }
        });
    }

    @Override
    protected  void onResume(){
        super.onResume();
        // Also runs right after onCreate, usually before any broadcast. In that case isConnected
        // and pageLoaded are both false, so the popup shows with a null reason (the layout text).
        // Because firstload is still true, no toast appears.
        display();
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Every load, including one after an error, starts again at the home page rather than at the
     * URL that failed.
     */
    private void loadHome() {
        webview.loadUrl("https://nakdanlive.dicta.org.il/");
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            me.isNetworkAvailable(context);
        }
    }

    /**
     * The lost-connection toast appears only on a show that comes after an earlier call of either
     * kind. firstload is cleared at the end of every call, whether it shows or hides the popup.
     */
    public void internet_popup(boolean show, String reason){

        if (show) {
            if (reason != null) {
                no_internet_reason.setText(reason);
            }
            no_internet_popup.setVisibility(View.VISIBLE);
            webViewLayout.setVisibility(View.GONE);

            if (!firstload)
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(me, R.string.connection_lost_retrying, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            no_internet_popup.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.VISIBLE);
        }
        firstload = false;
    }

    /**
     * When connected with a page already loaded, it only hides the popup. When connected without a
     * loaded page, it installs fresh clients, clears cache and history, and loads home. When
     * offline, the popup is shown unless a page is loaded and its URL was marked as a result.
     */
    public void display(){
        if (isConnected) {

            if (pageLoaded) {
                internet_popup(false, null);
            } else {
                // After an error the popup is left as it is. The flag is reset, so the next
                // onPageFinished treats this new load as clean unless another error arrives first.
                if (!isErrorLoad)
                    internet_popup(false, null);
                else
                    isErrorLoad = false;
                final ProgressBar progressBarHorizontal = findViewById(R.id.progressbarhorizontal);
                webview.setWebChromeClient(new WebChromeClient() {

                    public void onProgressChanged(WebView webview, int progress) {
                        progressBarHorizontal.setProgress(progress);
                    }
                });
                webview.setWebViewClient(new WebViewClient() {
                    
                    // Non-https links are handed to an external app
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true stops the WebView from loading the URL itself, and false
                        // lets https pages load inside it. pageLoaded is set even when no app can
                        // open the link, so later display calls do not reload home.
                        if (url != null && !url.startsWith("https://")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                pageLoaded = true;
                                isErrorLoad = false;
                            } catch (Exception e) {
                                pageLoaded = true;
                                isErrorLoad = false;
                                webViewLayout.setVisibility(View.VISIBLE);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(me, R.string.app_not_installed, Toast.LENGTH_LONG).show();
                                    }
                                });
                                return true;
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }

                    public void onPageFinished(WebView view, String url) {
                        findViewById(R.id.appLoading).setVisibility(View.GONE);

                        // pageLoaded is cleared just before the test. So a null or https URL shows
                        // the popup with the stored reason, and any other URL reloads home.
                        if (isErrorLoad) {
                            pageLoaded = false;
                            boolean secure = url == null || url.startsWith("https://");
                            if (secure && !pageLoaded) {
                                internet_popup(true, no_net_reason);
                            } else {
                                isErrorLoad = false;
                                loadHome();
                                internet_popup(false, null);
                            }
                        } else {
                            internet_popup(false, null);
                            pageLoaded = true;
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        String subDomain = request.getUrl().getHost();
                        // Only errors whose host contains the checked domain flag the load. Errors
                        // from resources on other hosts are ignored.
                        if (subDomain.contains("dicta.org.il")) {
                            isErrorLoad = true;
                            // The error text becomes the popup reason that onPageFinished shows.
                            // Only with no active network is the screen redrawn at once, with that
                            // reason in its place; display would restart the failed load.
                            me.no_net_reason = (String) error.getDescription();
                            if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork() == null)
                                me.isNetworkAvailable(getApplicationContext());
                        }
                    }
                });
                // Cache and history are wiped on each fresh load, so Back cannot return to pages
                // from before the reload.
                webview.clearCache(true);
                webview.clearHistory();

                WebSettings settings = webview.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setBuiltInZoomControls(true);
                settings.setDatabasePath(webview.getContext().getDir("databases", Context.MODE_PRIVATE).getPath());

                loadHome();
            }

        } else {
            // When offline with a page shown, a URL containing result=true keeps the page visible
            // with no popup. Any other page is hidden behind the popup.
            if (pageLoaded) {
                webViewLayout.setVisibility(View.VISIBLE);
                if (!isResult) {
                    internet_popup(true, no_net_reason);

                    // Replaces the listener set in onCreate with the same behaviour.
                    findViewById(R.id.reload_popup_button).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                                }
                            }, 2000);

                            display();
                        }
                    });
                }
            } else {
                internet_popup(true, no_net_reason);
            }
        }
    }

    public boolean isNetworkAvailable(Context context) {
        boolean access = false;
        ConnectivityManager manager;
        try {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager.getActiveNetwork() != null) {
                access = true;
            } else {
                no_net_reason = "No active network";
            }
        } catch (Exception e) {
            no_net_reason = "Cannot get CM";
        }

        // isConnected simply ends up equal to access.
        if (access) {
            if (!isConnected) {
                isConnected = true;
            }
        } else {
            isConnected = false;
        }

        // Computed before display so the offline branch can use it. Before the first load getUrl
        // is null, and this gives false.
        isResult = webview.getUrl() != null && webview.getUrl().contains("result=true");

        display();

        return access;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. When the history is empty, or the WebView
        // throws, the activity closes. Returning true consumes the key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            try {
                if (webview.canGoBack())
                    webview.goBack();
                else
                    finish();
            } catch (Exception e){

                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
