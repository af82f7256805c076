/*
 * Hosts a full-screen WebView that loads the URL from the intent's "url" extra, and closes when
 * that extra is empty or when the headers from SecurityUtils fail validation. setupWebView must
 * run after ActivationManager and ResourceManager are created, because the JavaScript bridge and
 * the client capture them. Pages reach native state through the AndroidApp bridge.
 * SecurityWebViewClient re-signs same-host navigations, serves selected static paths from
 * ResourceManager and pushes activation status after each load. File-picker requests wait in
 * filePathCallback until onActivityResult answers them, and back presses walk the WebView history
 * first.
 */
package com.bellebex.sssr;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    
    private static final String TAG = "WebViewActivity";
    /**
     * Request code that links onActivityResult back to the chooser started in onShowFileChooser;
     * results with any other code are ignored there.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    
    private WebView webView;
    /**
     * Pending file-chooser callback from the WebView; it is set in onShowFileChooser and then
     * answered and cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ActivationManager activationManager;
    private ResourceManager resourceManager;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 状态栏白色、深色图标
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        setContentView(R.layout.activity_webview);
        
        // 获取传递的URL
        String url = getIntent().getStringExtra("url");
        // A missing or empty url ends the activity before any manager or WebView is set up, which
        // leaves webView null for onDestroy.
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "无效的链接", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 初始化管理器
        activationManager = new ActivationManager(this);
        Log.d(TAG, "激活状态: " + activationManager.isActivated());
        
        // 初始化资源管理器
        resourceManager = new ResourceManager(this);
        Log.d(TAG, resourceManager.getResourceStats());
        resourceManager.checkForUpdates();
        
        // 初始化WebView
        webView = findViewById(R.id.webview);
        // This must come after the manager construction above: setupWebView passes
        // activationManager to the bridge, and the client reads resourceManager on every
        // intercepted request.
        setupWebView();
        
        // 加载URL
        Log.d(TAG, "加载URL: " + url);
        // Because setupWebView has already replaced the user agent, the headers are computed for
        // the same UA string the WebView will send.
        String userAgent = webView.getSettings().getUserAgentString();
        Map<String, String> securityHeaders = 
            SecurityUtils.generateSecurityHeaders(this, url, userAgent);
        
        // Only a validated header map is ever used; on failure the activity closes instead of
        // loading the page without those headers.
        if (SecurityUtils.validateHeaders(securityHeaders)) {
            webView.loadUrl(url, securityHeaders);
        } else {
            Log.e(TAG, "安全头部无效，无法加载页面");
            Toast.makeText(this, "安全验证失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Zoom is turned off completely, both the pinch gesture and the built-in and on-screen
        // controls.
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        
        // 文件URL不可跨源访问
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        
        // 设置User-Agent - 使用自定义方法
        String customUA = SecurityUtils.buildCustomUserAgent();
        // This replaces the default UA, which is why onCreate reads the UA back only after
        // setupWebView returns.
        settings.setUserAgentString(customUA);
        Log.d(TAG, "设置User-Agent: " + customUA);
        
        // 添加JavaScript接口
        webView.addJavascriptInterface(
            new WebAppInterface(this, activationManager), 
            "AndroidApp"
        );
        // Page scripts reach the @JavascriptInterface methods of WebAppInterface as
        // window.AndroidApp; other public methods are not exposed.
        Log.d(TAG, "接口已接入: AndroidApp");
        
        // 设置WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, 
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                
                // Returning true tells the WebView that the app owns this callback, so it must
                // later receive a value, null when the pick is cancelled.
                WebViewActivity.this.filePathCallback = filePathCallback;
                // createIntent builds the picker intent from the page's accept types and
                // multiple-selection flag.
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
                return true;
            }
        });
        
        // 设置WebViewClient
        webView.setWebViewClient(new SecurityWebViewClient());
    }
    
    // JavaScript接口类
    public class WebAppInterface {
        private final Context context;
        private final ActivationManager activationManager;
        
        public WebAppInterface(Context context, ActivationManager activationManager) {
            this.context = context;
            this.activationManager = activationManager;
        }
        
        @JavascriptInterface
        public void showToast(String message) {
            // A null message from the page becomes an empty toast; msg is a separate local so the
            // lambda can capture it.
            String msg = message != null ? message : "";
            Log.d(TAG, "调用: showToast(" + msg + ")");
            // Bridge calls arrive on a WebView background thread, so the toast is posted to the UI
            // thread.
            runOnUiThread(() -> {
                Toast.makeText(WebViewActivity.this, msg, Toast.LENGTH_SHORT).show();
            });
        }
        
        @JavascriptInterface
        public boolean isAppActivated() {
            boolean activated = activationManager.isActivated();
            Log.d(TAG, "接口调用: isAppActivated() -> " + activated);
            return activated;
        }
        
        @JavascriptInterface
        public boolean verifyActivation() {
            // This returns the same flag as isAppActivated and only differs in the log text.
            boolean activated = activationManager.isActivated();
            Log.d(TAG, "接口调用: verifyActivation() -> " + activated);
            return activated;
        }
        
        @JavascriptInterface
        public String getActivationCode() {
            String code = activationManager.getCurrentActivationCode();
            // Only whether a code exists and its length are logged, never the code itself.
            Log.d(TAG, "接口调用: getActivationCode() -> " + 
                  (code != null && !code.isEmpty() ? "有值(" + code.length() + "位)" : "空"));
            // Null is mapped to an empty string so the page always receives a string.
            return code != null ? code : "";
        }
        
        @JavascriptInterface
        public String getDeviceId() {
            String deviceId = activationManager.getDeviceId();
            Log.d(TAG, "接口调用: getDeviceId() -> " + deviceId);
            return deviceId != null ? deviceId : "";
        }
        
        @JavascriptInterface
        public String getDeviceFingerprint() {
            // The fingerprint is "DEV_" plus the absolute value of the device id's String hash;
            // for example a hash of -12345 gives DEV_12345.
            String fingerprint = "DEV_" + Math.abs(activationManager.getDeviceId().hashCode());
            Log.d(TAG, "接口调用: getDeviceFingerprint() -> " + fingerprint);
            return fingerprint;
        }
        
        @JavascriptInterface
        public String getActivationStatus() {
            String status;
            // Detailed info is asked for only when activated; if that info is null, the return
            // line falls back to the inactive text.
            if (activationManager.isActivated()) {
                status = activationManager.getActivationInfo();
            } else {
                status = "未激活";
            }
            Log.d(TAG, "接口调用: getActivationStatus() -> " + status);
            return status != null ? status : "未激活";
        }
        
        @JavascriptInterface
        public String getVerificationInfo() {
            // The whole payload is built in one JSONObject, and any exception produces the fixed
            // error JSON below instead.
            try {
                JSONObject result = new JSONObject();
                
                boolean activated = activationManager.isActivated();
                String activationCode = activationManager.getCurrentActivationCode();
                String deviceId = activationManager.getDeviceId();
                
                result.put("activated", activated);
                result.put("activationCode", activationCode != null ? activationCode : "");
                result.put("deviceId", deviceId != null ? deviceId : "");
                
                // This uses the same DEV_ scheme as getDeviceFingerprint, with a null id hashed as
                // 0, which gives DEV_0.
                String deviceFingerprint = "DEV_" + Math.abs(deviceId != null ? deviceId.hashCode() : 0);
                result.put("deviceFingerprint", deviceFingerprint);
                
                String status;
                if (activated) {
                    status = activationManager.getActivationInfo();
                } else {
                    status = "未激活";
                }
                result.put("status", status);
                
                JSONObject appSignature = new JSONObject();
                // Both signature fields here are fixed literals, not computed; getAppSignature is
                // the method that hashes the real signing certificate.
                appSignature.put("sha1", "从签名获取");
                appSignature.put("sha256", "离线模式");
                result.put("appSignature", appSignature);
                
                String resultStr = result.toString();
                // Only the first 50 characters of the JSON are logged.
                Log.d(TAG, "JavaScript调用: getVerificationInfo() -> " + 
                      resultStr.substring(0, Math.min(50, resultStr.length())) + "...");
                return resultStr;
                
            } catch (Exception e) {
                Log.e(TAG, "验证信息失败", e);
                return "{\"error\":\"信息错误\"}";
            }
        }
        
        @JavascriptInterface
        public void debugLog(String message) {
            Log.d(TAG, "网页调试: " + (message != null ? message : ""));
        }
        
        @JavascriptInterface
        public String getAppSignature() {
            try {
                android.content.pm.PackageInfo packageInfo = 
                    context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 
                        android.content.pm.PackageManager.GET_SIGNATURES
                    );
                
                // Only the first signer certificate is hashed; with no signatures the method falls
                // through to the failure JSON.
                if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                    android.content.pm.Signature sig = packageInfo.signatures[0];
                    java.security.MessageDigest sha1 = 
                        java.security.MessageDigest.getInstance("SHA-1");
                    sha1.update(sig.toByteArray());
                    byte[] sha1Bytes = sha1.digest();
                    StringBuilder sb = new StringBuilder();
                    for (byte b : sha1Bytes) {
                        // The mask 0xFF & b turns the signed byte into 0–255, and single-digit
                        // values get a leading zero so each byte gives two hex characters: 0x0A
                        // becomes "0a", and the 20-byte digest yields 40 characters.
                        String hex = Integer.toHexString(0xFF & b);
                        if (hex.length() == 1) sb.append('0');
                        sb.append(hex);
                    }
                    String sha1Str = sb.toString();
                    // The hex string is always 40 characters long, so the first 8 always exist for
                    // the log.
                    Log.d(TAG, "接口调用: getAppSignature() -> SHA1: " + sha1Str.substring(0, 8) + "...");
                    // The JSON is built by concatenation; hex digits need no escaping.
                    return "{\"sha1\":\"" + sha1Str + "\",\"sha256\":\"离线模式\"}";
                }
            } catch (Exception e) {
                Log.e(TAG, "获取签名失败", e);
            }
            return "{\"sha1\":\"获取失败\",\"sha256\":\"获取失败\"}";
        }
        
        @JavascriptInterface
        public void checkUpdates() {
            Log.d(TAG, "接口调用: checkUpdates()");
            // Both the toast and the update check run on the UI thread, not on the bridge thread.
            runOnUiThread(() -> {
                Toast.makeText(WebViewActivity.this, "检查资源更新...", Toast.LENGTH_SHORT).show();
                resourceManager.checkForUpdates();
            });
        }
        
        @JavascriptInterface
        public String getResourceStats() {
            return resourceManager.getResourceStats();
        }
        
        @JavascriptInterface
        public boolean hasResource(String resourcePath) {
            return resourceManager.hasResource(resourcePath);
        }
        
        @JavascriptInterface
        public void backToApp() {
            Log.d(TAG, "接口调用: backToApp()");
            // finish is posted to the UI thread because bridge calls arrive on a background
            // thread.
            runOnUiThread(() -> finish());
        }
        
        @JavascriptInterface
        public void log(String message) {
            Log.d(TAG, "网页日志: " + (message != null ? message : ""));
        }
    }
    
    private void executeJavaScript(String script) {
        // The null callback means the script's return value is discarded.
        webView.evaluateJavascript(script, null);
    }
    
    private void injectActivationStatus() {
        // 激活码作为转义后的JS字符串字面量写入
        String script = "if (typeof window.onActivationStatusUpdate === 'function') { "
                + " window.onActivationStatusUpdate({activated: true, code: " 
                + JSONObject.quote(String.valueOf(activationManager.getCurrentActivationCode())) 
                + "});}";
        
        // Posting to the WebView queue runs evaluateJavascript on the UI thread. activated is
        // hard-coded to true, and a null code goes through String.valueOf and arrives as the
        // string "null".
        webView.post(() -> executeJavaScript(script));
    }
    
    public class SecurityWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "加载URL: " + url);
            
            // Only this exact host gets regenerated headers, rebuilt per URL because they are
            // computed from it. A navigation whose headers fail validation is dropped, since true
            // is still returned.
            if ("app-server.example".equals(Uri.parse(url).getHost())) {
                String userAgent = view.getSettings().getUserAgentString();
                Map<String, String> securityHeaders = 
                    SecurityUtils.generateSecurityHeaders(WebViewActivity.this, url, userAgent);
                
                if (SecurityUtils.validateHeaders(securityHeaders)) {
                    view.loadUrl(url, securityHeaders);
                } else {
                    Log.e(TAG, "安全头部无效，无法跳转");
                }
                return true;
            }
            
            // Other hosts are also loaded inside this WebView, but without the extra headers.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "页面加载完成: " + url);
            // The injected script always reports activated: true, so it runs only when the manager
            // confirms activation.
            if (activationManager.isActivated()) {
                injectActivationStatus();
            }
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, 
                WebResourceRequest request) {
            String url = request.getUrl().toString();
            return handleResourceRequest(url);
        }
        
        /**
         * This string-based overload routes to the same handler, so interception behaves the same
         * whichever callback the platform uses.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return handleResourceRequest(url);
        }
        
        private WebResourceResponse handleResourceRequest(String url) {
            // A null result lets the WebView fetch the resource from the network as usual.
            if (url == null) return null;
            if (isCCStaticResource(url)) {
                WebResourceResponse localResponse = getLocalResourceResponse(url);
                if (localResponse != null) {
                    return localResponse;
                }
            }
            return null;
        }
        
        private boolean isCCStaticResource(String url) {
            if (url == null) return false;
            String host = "https://app-server.example/";
            if (url.contains(host)) {
                String path = extractPath(url);
                if (path == null) return false;
                return path.startsWith("css/") || path.startsWith("js/") || 
                       path.startsWith("igs/") || path.startsWith("igas/") ||
                       path.startsWith("zzt/") || path.startsWith("config/");
            }
            return false;
        }
        
        private String extractPath(String url) {
            if (url == null) return null;
            String host = "https://app-server.example/cc/";
            if (url.startsWith(host)) {
                // Everything after the prefix is returned, including any query string.
                return url.substring(host.length());
            }
            return null;
        }
        
        private WebResourceResponse getLocalResourceResponse(String url) {
            try {
                // ResourceManager receives the full URL; a null stream means no local copy, and
                // the request goes to the network.
                InputStream inputStream = resourceManager.getResource(url);
                if (inputStream != null) {
                    String mimeType = getMimeType(url);
                    String path = extractPath(url);
                    if (path != null) {
                        Log.d(TAG, "本地加载: " + path + " (" + mimeType + ")");
                    }
                    // Every local response is labelled UTF-8, images and fonts included; the
                    // WebView takes over and reads the stream.
                    return new WebResourceResponse(
                        mimeType,
                        "UTF-8",
                        inputStream
                    );
                }
            } catch (Exception e) {
                Log.e(TAG, "资源加载失败: " + url, e);
            }
            return null;
        }
        
        private String getMimeType(String url) {
            if (url == null) return "text/plain";
            // The URL is lowercased so that the suffix check ignores case, for example "APP.JS"
            // maps to application/javascript. Anything unmatched is served as text/plain.
            url = url.toLowerCase();
            if (url.endsWith(".css")) return "text/css";
            if (url.endsWith(".js")) return "application/javascript";
            if (url.endsWith(".jpg") || url.endsWith(".jpeg")) return "image/jpeg";
            if (url.endsWith(".png")) return "image/png";
            if (url.endsWith(".gif")) return "image/gif";
            // All three font extensions are reported as font/ttf.
            if (url.endsWith(".ttf") || url.endsWith(".woff") || url.endsWith(".woff2")) 
                return "font/ttf";
            if (url.endsWith(".html") || url.endsWith(".php")) return "text/html";
            return "text/plain";
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, 
                String description, String failingUrl) {
            // This four-argument callback receives main-frame load failures and replaces the page
            // with an inline error view.
            Log.e(TAG, "页面加载错误: " + errorCode + " - " + description + " - " + failingUrl);
            // failingUrl is first quoted as a JS string and then HTML-encoded, so it can sit
            // inside the single-quoted onclick attribute that reloads it.
            String errorHtml = "<html><body style='padding:40px;text-align:center;background:#f5f5f5;'>" +
                    "<h3 style='color:#333;'>页面加载失败</h3>" +
                    "<p style='color:#666;margin:20px 0;'>" + description + "</p>" +
                    "<button onclick='location.href=" + TextUtils.htmlEncode(JSONObject.quote(failingUrl)) + "' style='padding:10px 25px;background:#07C160;color:white;border:none;border-radius:6px;font-size:16px;'>重新加载</button>" +
                    "</body></html>";
            // A null base URL loads the error markup without an origin of its own.
            view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is still null when onCreate ended early on a missing url.
        if (webView != null) {
            webView.destroy();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the file chooser are handled, and only while a callback is pending.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && filePathCallback != null) {
            // The result stays null when the user cancels or no data comes back, which the WebView
            // treats as no selection.
            Uri[] result = null;
            if (resultCode == RESULT_OK && data != null) {
                // 多选时文件在ClipData里，getData()为空
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // With multiple selection each ClipData item becomes one entry; three picked
                    // files give an array of three URIs.
                    result = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = clipData.getItemAt(i).getUri();
                    }
                } else {
                    result = new Uri[]{data.getData()};
                }
            }
            filePathCallback.onReceiveValue(result);
            // Clearing the callback keeps a later result from answering a callback that has
            // already been completed.
            filePathCallback = null;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back first steps through the page history and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
