/*
 * Tests ResourceManager as WebViewActivity uses it. ResourceServer or MockWebServer answers at the
 * "sssr.resourceBaseUrl" property, and downloads land in files/updated with versions in the
 * "resource_versions" preferences. The tests cover skipping unchanged files, answering intercepted
 * requests from downloads and then assets, and lookups and stats through the JavaScript bridge.
 * They also check that a wrong size or md5 is rejected and retried, that a partial download is
 * never served, and that overlapping checks fetch each file once. Updates run on plain threads, so
 * awaitUpdate joins any new thread with a default "Thread-N" name.
 */
package com.bellebex.sssr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellebex.sssr.stubs.ResourceServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** Resource updates, local web resources and their stats, as WebViewActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Where downloaded copies are expected; tests read, age and delete files here.
     */
    private final File updated = new File(context.getFilesDir(), "updated");
    private Path served;
    private HttpServer server;

    @Before
    public void startResourceServer() throws Exception {
        // A fresh directory per test holds the served files, and tests rewrite them to change what
        // the server offers.
        served = Files.createTempDirectory("served");
        Files.createDirectories(served.resolve("css"));
        Files.write(served.resolve("css/style.css"), "body{color:red}".getBytes(StandardCharsets.UTF_8));
        Files.write(served.resolve("app.js"), "var a=1;".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = ResourceServer.start(0, served);
        System.setProperty("sssr.resourceBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopResourceServer() {
        server.stop(0);
        // Clearing the property stops this test's server address from leaking into other test
        // classes.
        System.clearProperty("sssr.resourceBaseUrl");
    }

    /** Runs the start of the update and waits for the threads that it starts to end. */
    private static void awaitUpdate(Runnable start) throws InterruptedException {
        // Snapshots the live threads so that any thread the start creates can be told apart; each
        // one waits at most 10 seconds.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        start.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                thread.join(10000);
            }
        }
    }

    private WebViewActivity openWebScreen() throws InterruptedException {
        WebViewActivity[] activity = new WebViewActivity[1];
        Intent intent = new Intent().putExtra("url", "https://app-server.example/page.php");
        // A one-element array, because the lambda cannot assign a local variable.
        awaitUpdate(() -> activity[0] = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get());
        return activity[0];
    }

    private WebViewActivity.WebAppInterface bridge(WebViewActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // The object registered under "AndroidApp"; the cast fails if it is not a WebAppInterface.
        return (WebViewActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidApp");
    }

    private Map<String, ?> recordedVersions() {
        return context.getSharedPreferences("resource_versions", Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void startDownloadsChangedFilesAndSkipsUnchanged() throws Exception {
        WebViewActivity activity = openWebScreen();
        File css = new File(updated, "css/style.css");
        assertEquals("body{color:red}", new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(updated, "app.js").exists());
        // Both served files were downloaded at start and each got a version record.
        assertEquals(2, recordedVersions().size());

        // The modification time is zeroed; it is still 0 after an unchanged check, which shows the
        // file was not written again.
        css.setLastModified(0);
        awaitUpdate(() -> bridge(activity).checkUpdates());
        assertEquals(0, css.lastModified());

        // Changing the served content makes the next check download it again.
        Files.write(served.resolve("css/style.css"), "body{color:blue}".getBytes(StandardCharsets.UTF_8));
        awaitUpdate(() -> bridge(activity).checkUpdates());
        assertEquals("body{color:blue}", new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void localResourcesComeFromDownloadsThenAssets() throws Exception {
        WebView webView = openWebScreen().findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A request under /cc/ is answered from the downloaded copy with a text/css MIME type.
        WebResourceResponse css = client.shouldInterceptRequest(webView, "https://app-server.example/cc/css/style.css");
        assertEquals("text/css", css.getMimeType());
        assertArrayEquals("body{color:red}".getBytes(StandardCharsets.UTF_8), css.getData().readAllBytes());

        // With the download deleted, the same request falls back to the bundled asset, whose
        // content starts with "body { margin: 0;".
        new File(updated, "css/style.css").delete();
        css = client.shouldInterceptRequest(webView, "https://app-server.example/cc/css/style.css");
        assertTrue(new String(css.getData().readAllBytes(), StandardCharsets.UTF_8).startsWith("body { margin: 0;"));

        // Null when neither a download nor an asset exists, and for paths outside /cc/, so the
        // WebView loads those itself.
        assertNull(client.shouldInterceptRequest(webView, "https://app-server.example/cc/js/missing.js"));
        assertNull(client.shouldInterceptRequest(webView, "https://app-server.example/index.php"));
    }

    @Test
    public void resourceQueryAndStats() throws Exception {
        WebViewActivity.WebAppInterface app = bridge(openWebScreen());
        // A file beside the updated directory, used to check that ".." in a path cannot reach it.
        Files.write(new File(context.getFilesDir(), "secret.txt").toPath(), new byte[]{1});

        // app.js is found among the downloads and agreement.html among the bundled assets.
        assertTrue(app.hasResource("https://app-server.example/cc/app.js"));
        assertTrue(app.hasResource("https://app-server.example/cc/agreement.html"));
        assertFalse(app.hasResource("https://app-server.example/cc/js/missing.js"));
        // The ".." path points at the secret file but is still reported as absent.
        assertFalse(app.hasResource("https://app-server.example/cc/../secret.txt"));

        String stats = app.getResourceStats();
        // The stats text is used as the failure message; it must show two updated files including
        // app.js, two local records and two server versions.
        assertTrue(stats, stats.contains("更新资源: 2 个") && stats.contains("app.js"));
        assertTrue(stats, stats.contains("本地版本记录: 2 个") && stats.contains("服务器版本: 2 个"));
    }

    @Test
    public void badSizeOrMd5IsDeletedAndRetried() throws Exception {
        try (MockWebServer mock = new MockWebServer()) {
            // a.css claims 99 bytes while its body has 3; b.css has the right size but an md5 that
            // does not match its body.
            String bad = "{\"resources\":{"
                    + "\"css/a.css\":{\"version\":\"1\",\"url\":\"" + mock.url("/cc/css/a.css") + "\",\"size\":99},"
                    + "\"css/b.css\":{\"version\":\"1\",\"url\":\"" + mock.url("/cc/css/b.css") + "\",\"size\":3,"
                    + "\"md5\":\"00000000000000000000000000000000\"}}}";
            // Two rounds of responses, each a version list plus the two file bodies: six responses
            // in all.
            for (int i = 0; i < 2; i++) {
                mock.enqueue(new MockResponse().setBody(bad));
                mock.enqueue(new MockResponse().setBody("abc"));
                mock.enqueue(new MockResponse().setBody("abc"));
            }
            System.setProperty("sssr.resourceBaseUrl", mock.url("/").toString());

            ResourceManager resourceManager = new ResourceManager(context);
            awaitUpdate(resourceManager::checkForUpdates);
            assertFalse(new File(updated, "css/a.css").exists());
            assertFalse(new File(updated, "css/b.css").exists());
            // Both bad files are deleted and neither version is recorded, so the next check tries
            // them again.
            assertTrue(recordedVersions().isEmpty());

            awaitUpdate(resourceManager::checkForUpdates);
            // Six requests: each of the two checks fetched the version list and both files.
            assertEquals(6, mock.getRequestCount());
        }
    }

    /**
     * A one-file version list with size 3, matching the three-letter bodies these tests serve.
     */
    private static String versions(MockWebServer mock, String version) {
        return "{\"resources\":{\"css/a.css\":{\"version\":\"" + version + "\",\"url\":\""
                + mock.url("/cc/css/a.css") + "\",\"size\":3}}}";
    }

    private String read(InputStream in) throws Exception {
        // Closes the stream after reading it, so each getResource result is released.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void downloadsNeverServeAPartialFile() throws Exception {
        try (MockWebServer mock = new MockWebServer()) {
            System.setProperty("sssr.resourceBaseUrl", mock.url("/").toString());
            ResourceManager resourceManager = new ResourceManager(context);
            String url = "https://app-server.example/cc/css/a.css";
            // The first check installs "old" as version 1.
            mock.enqueue(new MockResponse().setBody(versions(mock, "1")));
            mock.enqueue(new MockResponse().setBody("old"));
            awaitUpdate(resourceManager::checkForUpdates);

            // while version 2 comes in slowly, the whole version 1 is served
            mock.enqueue(new MockResponse().setBody(versions(mock, "2")));
            // One byte per 300 ms, so the three-byte body takes about 900 ms to arrive.
            mock.enqueue(new MockResponse().setBody("new").throttleBody(1, 300, TimeUnit.MILLISECONDS));
            awaitUpdate(() -> {
                resourceManager.checkForUpdates();
                try {
                    // Waits for the version list and the file request; 150 ms later the body is
                    // only partly in, yet the whole old content must still be served.
                    mock.takeRequest();
                    mock.takeRequest();
                    Thread.sleep(150);
                    assertEquals("old", read(resourceManager.getResource(url)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // awaitUpdate has joined the download, so the new content is now served.
            assertEquals("new", read(resourceManager.getResource(url)));

            // a download cut off partway leaves the served file as it was
            mock.enqueue(new MockResponse().setBody(versions(mock, "3")));
            // The connection drops during the body, so version 3 never completes and the served
            // file and recorded version must stay at 2.
            mock.enqueue(new MockResponse().setBody("cut")
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            awaitUpdate(resourceManager::checkForUpdates);
            assertEquals("new", read(resourceManager.getResource(url)));
            assertEquals("2", recordedVersions().get("css/a.css"));
        }
    }

    @Test
    public void checksAtOnceDownloadEachFileOnce() throws Exception {
        try (MockWebServer mock = new MockWebServer()) {
            // A dispatcher answers any number of requests: versions.json always gets the version
            // list, and anything else gets a throttled "abc", slow enough for two checks to
            // overlap.
            mock.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return request.getPath().startsWith("/cc/versions.json")
                            ? new MockResponse().setBody(versions(mock, "1"))
                            : new MockResponse().setBody("abc").throttleBody(1, 100, TimeUnit.MILLISECONDS);
                }
            });
            System.setProperty("sssr.resourceBaseUrl", mock.url("/").toString());
            // the web screen's start check and the page's check run at the same time
            Intent intent = new Intent().putExtra("url", "https://app-server.example/page.php");
            // Starting the activity begins one check, and the bridge's checkUpdates starts another
            // while the first is still running.
            awaitUpdate(() -> bridge(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get()).checkUpdates());

            // Three requests: two version lists and a single file download.
            assertEquals(3, mock.getRequestCount());
            assertEquals("abc", new String(Files.readAllBytes(new File(updated, "css/a.css").toPath()), StandardCharsets.UTF_8));
        }
    }
}
