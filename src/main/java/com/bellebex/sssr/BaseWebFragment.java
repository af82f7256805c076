/*
 * Hosts a WebView page behind an activation overlay that subclasses reuse. onCreateView creates
 * the ActivationManager, binds the views, configures and loads the WebView, shows or hides the
 * overlay from the stored activation status, and wires the activate button. loadWebPage attaches
 * security headers to each load and records the page's host. The JavaScript bridge uses that host
 * to accept only calls from that page, and then opens the subclass's target activity with the
 * requested URL. After a successful online activation, the page is reloaded and the overlay is
 * hidden.
 */
package com.bellebex.sssr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseWebFragment extends Fragment {
    private static final String TAG = "BaseWebFragment";

    /**
     * Created in onCreateView before any method that reads activation status.
     */
    protected ActivationManager activationManager;
    protected WebView webViewAnnouncement;
    protected ViewGroup overlayNotActivated;
    protected EditText etActivationCodeOverlay;
    protected Button btnActivateOverlay;

    private Map<String, String> currentSecurityHeaders = new HashMap<>();
    /**
     * Host of the last URL loaded through loadWebPage; it stays null until a load passes header
     * validation.
     */
    private String pageHost;

    public int getLayoutResourceId() {
        return R.layout.web_fragment;
    }

    public void initViews(View view) {
        webViewAnnouncement = view.findViewById(R.id.webview_announcement);
        overlayNotActivated = view.findViewById(R.id.overlay_not_activated);
        etActivationCodeOverlay = view.findViewById(R.id.et_activation_code_overlay);
        btnActivateOverlay = view.findViewById(R.id.btn_activate_overlay);

        View headerActivated = view.findViewById(R.id.header_activated);
        // The activated header stays visible only in HomeFragment; every other subclass hides it.
        if (headerActivated != null && !(this instanceof HomeFragment)) {
            headerActivated.setVisibility(View.GONE);
        }
    }

    public void onActivationSuccess() {
        if (webViewAnnouncement != null) {
            // Reloading through loadWebPage regenerates the security headers for the now-activated
            // state.
            loadWebPage();
        }
    }

    /**
     * Runs after each finished page, including the error page. The script defines a
     * window.AndroidBridge object only when none exists, so an AndroidBridge already present is
     * left untouched.
     */
    private void injectJavaScriptBridge() {
        webViewAnnouncement.evaluateJavascript(
                "(function() {" +
                        "if (typeof AndroidBridge === 'undefined') {" +
                        "  window.AndroidBridge = {" +
                        "    openUrl: function(url) {" +
                        "      if (window.AndroidBridge && window.AndroidBridge.openUrl) {" +
                        "        return window.AndroidBridge.openUrl(url);" +
                        "      }" +
                        "    }" +
                        "  };" +
                        "}" +
                        "console.log('AndroidBridge已注入');" +
                        "})();",
                null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);

        // Order matters: setupWebView needs the views bound by initViews, and
        // updateUIByActivationStatus needs activationManager.
        activationManager = new ActivationManager(requireActivity());
        initViews(view);
        // setupWebView also starts loading the page, so the page loads whether or not the app is
        // activated; the overlay only covers it.
        setupWebView();
        updateUIByActivationStatus();
        setupActivationButtonListener();
        return view;
    }

    public void loadWebPage() {
        loadWebPage("https://service.example/syindex.php");
    }

    public void loadWebPage(String url) {
        Log.d(TAG, "BaseWebFragment.loadWebPage: " + url);
        // A destroyed WebView or a null or empty url makes this a no-op.
        if (webViewAnnouncement != null && url != null && !url.isEmpty()) {
            String userAgent = webViewAnnouncement.getSettings().getUserAgentString();
            // The headers are built from the target URL and the custom user agent set in
            // setupWebView, so they are regenerated for every load.
            currentSecurityHeaders = SecurityUtils.generateSecurityHeaders(
                    requireContext(), url, userAgent);

            if (SecurityUtils.validateHeaders(currentSecurityHeaders)) {
                // For the default URL this stores service.example, which WebAppInterface compares
                // against the current page's host.
                pageHost = Uri.parse(url).getHost();
                webViewAnnouncement.loadUrl(url, currentSecurityHeaders);
            } else {
                Log.e(TAG, "安全头部无效，无法加载页面");
                // A failed validation leaves the previous page in place and pageHost unchanged.
                Toast.makeText(requireContext(), "安全验证失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webViewAnnouncement != null) {
            webViewAnnouncement.destroy();
            // Setting the field to null makes loadWebPage, onPause, onResume and the bridge skip
            // the destroyed view.
            webViewAnnouncement = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webViewAnnouncement != null) {
            webViewAnnouncement.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webViewAnnouncement != null) {
            webViewAnnouncement.onResume();
        }
    }

    public void setupActivationButtonListener() {
        // This assumes that a layout with the button also has the code field.
        if (btnActivateOverlay == null) return;
        btnActivateOverlay.setOnClickListener(v -> {
            String code = etActivationCodeOverlay.getText().toString().trim();

            // The code is trimmed first, so input made only of spaces counts as empty and never
            // reaches the network.
            if (code.isEmpty()) {
                Toast.makeText(getActivity(), "请输入激活码", Toast.LENGTH_SHORT).show();
                return;
            }

            btnActivateOverlay.setText("验证中...");
            // The button is disabled so a second tap cannot start a parallel validation while this
            // one is pending.
            btnActivateOverlay.setEnabled(false);

            activationManager.validateCodeOnline(code, new ActivationManager.ActivationCallback() {
                @Override
                public void onResult(boolean success, String message, String type) {
                    // The callback may arrive off the main thread, so UI changes are posted to it,
                    // and dropped if the user has left the page meanwhile. On success the button is
                    // left disabled and the UI is refreshed from the stored status.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!isAdded()) return;
                        if (success) {
                            Toast.makeText(getActivity(), "激活成功", Toast.LENGTH_SHORT).show();
                            onActivationSuccess();
                            updateUIByActivationStatus();
                        } else {
                            btnActivateOverlay.setText("激活应用");
                            btnActivateOverlay.setEnabled(true);
                        }
                    });
                }
            });
        });
    }

    public void setupWebView() {
        WebSettings settings = webViewAnnouncement.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        // File access is off while content access stays on; JavaScript and DOM storage are on for
        // the remote page.
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(false);

        String customUA = SecurityUtils.buildCustomUserAgent();
        // loadWebPage reads this user agent back to build its headers, so it must be set before
        // the first load.
        settings.setUserAgentString(customUA);
        Log.d(TAG, "设置User-Agent: " + customUA);

        webViewAnnouncement.setWebViewClient(new SecurityWebViewClient());
        webViewAnnouncement.setWebChromeClient(new WebChromeClient());
        // A Java object added with addJavascriptInterface shows up only on the next page load, so
        // it is registered before loadWebPage.
        webViewAnnouncement.addJavascriptInterface(new WebAppInterface(), "AndroidBridge");

        loadWebPage();
    }

    public void showActivatedUI() {
        if (overlayNotActivated != null) {
            overlayNotActivated.setVisibility(View.GONE);
        }
    }

    public void showNotActivatedUI() {
        if (overlayNotActivated != null) {
            overlayNotActivated.setVisibility(View.VISIBLE);
        }

        if (etActivationCodeOverlay != null) {
            // Clearing the field and resetting the button undoes any earlier failed or pending
            // attempt.
            etActivationCodeOverlay.setText("");
        }

        if (btnActivateOverlay != null) {
            btnActivateOverlay.setText("激活应用");
            btnActivateOverlay.setEnabled(true);
        }
    }

    public void updateUIByActivationStatus() {
        // Reads the status stored by ActivationManager, so it gives the same result after the
        // fragment's views are rebuilt.
        if (activationManager.isActivated()) {
            showActivatedUI();
        } else {
            showNotActivatedUI();
        }
    }

    public class SecurityWebViewClient extends WebViewClient {
        /**
         * The private constructor means only the enclosing fragment creates this client.
         */
        private SecurityWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false makes the WebView load every navigation itself instead of handing it
            // to another app. Such loads do not pass through loadWebPage.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Matching requests are only logged; returning the default response lets the WebView
            // fetch every request as usual.
            if (url.contains("service.example")) {
                Log.d(TAG, "拦截请求: " + url);
            }

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "开始加载页面: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "页面加载完成: " + url);
            injectJavaScriptBridge();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "页面加载错误: " + errorCode + " - " + description + " - " + failingUrl);

            String errorHtml = "<html><body style='" +
                    "padding:40px;" +
                    "text-align:center;" +
                    "background:#f5f5f5;" +
                    "'>" +
                    "<h3 style='color:#333;'>页面加载失败</h3>" +
                    "<p style='color:#666;margin:20px 0;'>" + description + "</p>" +
                    "<button onclick='location.href=" + TextUtils.htmlEncode(JSONObject.quote(failingUrl)) + "' style='" +
                    "padding:10px 25px;" +
                    "background:#07C160;" +
                    "color:white;" +
                    "border:none;" +
                    "border-radius:6px;" +
                    "font-size:16px;" +
                    "'>重新加载</button>" +
                    "</body></html>";

            // With a null base URL the error page has no host equal to pageHost, so bridge calls
            // from it are ignored.
            view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so starting the activity is posted to the
     * UI thread. Calls from a page of another host than the one loadWebPage loaded are ignored.
     * Without activation the URL is dropped after a toast.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void openUrl(String url) {
            requireActivity().runOnUiThread(() -> {
                String page = webViewAnnouncement != null ? webViewAnnouncement.getUrl() : null;
                if (page == null || pageHost == null || !pageHost.equals(Uri.parse(page).getHost())) {
                    return;
                }
                if (!activationManager.isActivated()) {
                    Toast.makeText(getActivity(), "请先激活应用", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d(TAG, "WebAppInterface.openUrl: " + url);
                // The subclass chooses the activity, which receives the requested URL under the
                // "url" extra.
                Intent intent = new Intent(getActivity(), getTargetActivityClass());
                intent.putExtra("url", url);
                startActivity(intent);
            });
        }
    }

    /**
     * Each subclass names the activity that the bridge's openUrl starts.
     */
    @NonNull
    public abstract Class<?> getTargetActivityClass();

}
