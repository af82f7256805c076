/*
 * Robolectric tests drive WebViewActivity through its real lifecycle and inspect its WebView
 * through shadows instead of a device. Each test opens the activity with a "url" extra, then reads
 * what the WebView loaded, which headers went with the load, and which clients and JavaScript
 * interface the activity installed. Within a test, steps run one after another, so later
 * assertions depend on the state that earlier steps left behind.
 */
package com.bellebex.sssr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The web screen that a page's link opens, with its AndroidApp bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Passes the address as the "url" extra and runs setup, which takes the activity through
     * create, start and resume, so the page has already been loaded when the helper returns.
     */
    private WebViewActivity open(String url) {
        Intent intent = new Intent().putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void loadsTheUrlAndGoesBackInHistory() {
        WebViewActivity activity = open("https://app-server.example/page.php");
        WebView webView = webView(activity);
        assertEquals("https://app-server.example/page.php", shadowOf(webView).getLastLoadedUrl());
        // The headers sent with the first load must pass SecurityUtils.validateHeaders, so the
        // activity and SecurityUtils have to stay in step.
        assertTrue(SecurityUtils.validateHeaders(shadowOf(webView).getLastAdditionalHttpHeaders()));

        // When the WebView has history, back goes back one page and the activity stays open; when
        // it has none, back closes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingUrlFinishesWithAToast() {
        // The activity is built without an intent extra, so it has no address and is expected to
        // show the invalid-link toast and finish during setup.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals("无效的链接", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followedLinksAndLoadErrors() {
        WebView webView = webView(open("https://app-server.example/page.php"));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A return of true means the activity takes over the navigation and loads the URL itself,
        // here again with the checked headers.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app-server.example/next.php"));
        assertEquals("https://app-server.example/next.php", shadowOf(webView).getLastLoadedUrl());
        assertTrue(SecurityUtils.validateHeaders(shadowOf(webView).getLastAdditionalHttpHeaders()));

        // The host name appears only in the query. The null headers that are expected show that
        // the headers go only to that host, not to a URL that merely mentions it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/?from=app-server.example"));
        assertEquals("https://other.example/?from=app-server.example", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());

        client.onPageFinished(webView, "https://other.example/");
        // Idling the looper runs any work posted from onPageFinished before the test checks that
        // no script was evaluated on the foreign page.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The activity is expected to replace the page with
        // its own failure page, loaded as data.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://other.example/");
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("页面加载失败"));
    }

    @Test
    public void bridgeAnswersFromRealState() throws Exception {
        WebViewActivity activity = open("https://app-server.example/page.php");
        WebViewActivity.WebAppInterface app = (WebViewActivity.WebAppInterface)
                shadowOf(webView(activity)).getJavascriptInterface("AndroidApp");
        // A second ActivationManager on the same activity reads the same stored state, so the
        // device ID is compared with a real value.
        ActivationManager activationManager = new ActivationManager(activity);

        app.showToast("你好");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // On a fresh install nothing is activated, so both checks are false and the activation
        // code is empty.
        assertFalse(app.isAppActivated());
        assertFalse(app.verifyActivation());
        assertEquals("", app.getActivationCode());
        assertEquals(activationManager.getDeviceId(), app.getDeviceId());
        assertFalse(app.getDeviceId().isEmpty());
        // For a device ID whose hashCode is -123, the expected fingerprint is DEV_123.
        assertEquals("DEV_" + Math.abs(app.getDeviceId().hashCode()), app.getDeviceFingerprint());
        assertEquals("未激活", app.getActivationStatus());

        JSONObject info = new JSONObject(app.getVerificationInfo());
        assertFalse(info.getBoolean("activated"));
        assertEquals(app.getDeviceId(), info.getString("deviceId"));
        assertEquals("未激活", info.getString("status"));
        // This only checks that the signature is JSON; a parse failure throws and fails the test.
        new JSONObject(app.getAppSignature());

        app.backToApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNullBack() {
        WebViewActivity activity = open("https://app-server.example/page.php");
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Each delivery is appended, so answers.get(0), get(1) and get(2) are the results of the
        // three chooser rounds, in order.
        ValueCallback<Uri[]> callback = answers::add;
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // createIntent returns this exact chooser instance, and Intent does not override equals,
        // so the later comparison is an identity check.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        };

        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        // The request code from this first launch is reused for all three results, so the activity
        // is expected to use one code for every chooser.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(chooser, started.intent);
        Uri picked = Uri.parse("content://files/1");
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(webView, callback, params);
        // A cancelled pick with no data must still answer the callback, with null.
        activity.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));

        chrome.onShowFileChooser(webView, callback, params);
        Uri second = Uri.parse("content://files/2");
        Intent several = new Intent();
        // Several picked files arrive as ClipData with no single data URI; the expected array
        // keeps the items in the order they were added.
        several.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(picked)));
        several.getClipData().addItem(new ClipData.Item(second));
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{picked, second}, answers.get(2));
    }
}
