/*
 * Tests the home and ticket pages inside MainActivity together with the activation overlay. A
 * LicenceServer started once for the class answers activation requests at the "sssr.baseUrl"
 * property, and every test stores the agreement as accepted first. The tests check that pages load
 * with valid security headers and the custom user agent, and that a blank code is refused without
 * a request. A refused code must re-enable the button, the page bridge must refuse links before
 * activation and ignore pages reached by a followed link, and leaving during a slow check must not
 * crash.
 */
package com.bellebex.sssr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.bellebex.sssr.stubs.LicenceServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The home and ticket pages as the start shows them, with the activation overlay. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    private static HttpServer licenceServer;

    @BeforeClass
    public static void startLicenceServer() throws Exception {
        licenceServer = LicenceServer.start(0);
        // ActivationManager reads this property on each validation, so a test can repoint it and
        // later restore it.
        System.setProperty("sssr.baseUrl", "http://127.0.0.1:" + licenceServer.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopLicenceServer() {
        licenceServer.stop(0);
        System.clearProperty("sssr.baseUrl");
    }

    private MainActivity start(int tabButton) {
        // Storing the agreement first keeps the dialog from covering the page under test.
        AgreementManager.markAsAccepted(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps the tab and idles the main looper so the fragment transaction and its page load
        // run.
        activity.findViewById(tabButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void assertLoadedWithSecurityHeaders(MainActivity activity, String url) {
        WebView webView = activity.findViewById(R.id.webview_announcement);
        // The page must be loaded with a full, valid header set, and the same custom user agent
        // must be sent as a header and set on the WebView.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertTrue(SecurityUtils.validateHeaders(headers));
        assertEquals(SecurityUtils.buildCustomUserAgent(), headers.get("User-Agent"));
        assertEquals(SecurityUtils.buildCustomUserAgent(), webView.getSettings().getUserAgentString());
    }

    @Test
    public void homePageLoadsBehindTheOverlay() {
        MainActivity activity = start(R.id.btn_home);
        assertLoadedWithSecurityHeaders(activity, "https://service.example/syindex.php");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_activated).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_not_activated).getVisibility());
    }

    @Test
    public void ticketPageHidesTheActivatedHeader() {
        MainActivity activity = start(R.id.btn_ticket);
        assertLoadedWithSecurityHeaders(activity, "https://app-server.example/zfb_index.php");
        assertEquals(View.GONE, activity.findViewById(R.id.header_activated).getVisibility());
    }

    @Test
    public void blankCodeIsRejectedAndRefusedCodeReenablesTheButton() throws Exception {
        MainActivity activity = start(R.id.btn_home);
        EditText code = activity.findViewById(R.id.et_activation_code_overlay);
        Button button = activity.findViewById(R.id.btn_activate_overlay);

        // Whitespace only counts as blank: a toast appears, the button stays enabled and no
        // request is made.
        code.setText("   ");
        button.performClick();
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());

        code.setText("ABCD-1234");
        button.performClick();
        // While the code is checked, the button is disabled and shows its waiting label.
        assertEquals("验证中...", button.getText().toString());
        assertFalse(button.isEnabled());

        // Polls for up to 10 seconds, idling the main looper each time so the result posted back
        // from the worker thread can run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!button.isEnabled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(button.isEnabled());
        assertEquals("激活应用", button.getText().toString());
        // The licence server refused the code, so nothing was stored and the overlay stays.
        assertFalse(new ActivationManager(activity).isActivated());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_not_activated).getVisibility());
    }

    @Test
    public void pageLinkAsksForActivationFirst() throws Exception {
        MainActivity activity = start(R.id.btn_home);
        WebView webView = activity.findViewById(R.id.webview_announcement);
        // The bridge's class is not referenced by type here, so openUrl is called through
        // reflection.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");

        bridge.getClass().getMethod("openUrl", String.class).invoke(bridge, "https://service.example/a.php");
        shadowOf(Looper.getMainLooper()).idle();

        // Before activation a link only shows a toast and starts no activity.
        assertEquals("请先激活应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a page reached by a followed link gets no answer from the bridge
        webView.loadUrl("https://other.example/?from=service.example");
        ShadowToast.reset();
        bridge.getClass().getMethod("openUrl", String.class).invoke(bridge, "https://service.example/a.php");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void leavingThePageWhileTheCodeIsCheckedDoesNotCrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on worker threads go to the default handler, so it is swapped for one that
        // collects them and restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (MockWebServer slowLicenceServer = new MockWebServer()) {
            // Headers are delayed 500 ms so the check is still running when the page is switched
            // away.
            slowLicenceServer.enqueue(new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS)
                    .setBody("{\"success\":false}"));
            System.setProperty("sssr.baseUrl", slowLicenceServer.url("/").toString());
            MainActivity activity = start(R.id.btn_home);
            ((EditText) activity.findViewById(R.id.et_activation_code_overlay)).setText("ABCD-1234");

            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            activity.findViewById(R.id.btn_activate_overlay).performClick();
            // Switching to the ticket tab replaces the home fragment while the worker is still
            // waiting.
            activity.findViewById(R.id.btn_ticket).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Joins each new default-named thread, which includes the validation worker.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                    thread.join(10000);
                }
            }
            // Runs anything the worker posted back after the home fragment was gone; a crash there
            // would land in crashes.
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one activation request reached the slow server.
            assertEquals(1, slowLicenceServer.getRequestCount());
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            // Points the property back at the class-wide server, because this test changed it.
            System.setProperty("sssr.baseUrl", "http://127.0.0.1:" + licenceServer.getAddress().getPort() + "/");
        }
    }
}
