/*
 * Robolectric checks that MainActivity wires its WebView and serves local files. The serving test
 * reads index.html and KCInterface.js from the assets, then sets the static
 * KleeDisconnected.webPath to a temporary folder. After that, files come from disk, with the
 * interface script prepended to JavaScript. The @After method clears webPath again, because it is
 * shared across tests.
 */
package commerce.kleegroup.com.kleecommerceefcore;

import static commerce.kleegroup.com.AppHost.body;
import static commerce.kleegroup.com.AppHost.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import commerce.kleegroup.com.AppHost;
import commerce.kleegroup.com.KleeWbchrmClient;
import commerce.kleegroup.com.KleeWbvwClient;
import commerce.kleegroup.com.smartpocket.BarcodeJSInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * webPath is static, so leaving it set would make later tests serve from a folder that no
     * longer exists instead of the assets.
     */
    @After
    public void servesTheAssetsAgain() {
        KleeDisconnected.webPath = null;
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsTheEntryPoint() {
        MainActivity activity = AppHost.start();
        ShadowWebView webView = shadowOf(AppHost.webView(activity));

        // One chrome client serves two roles, WebChromeClient and the AndroidBypass bridge. The
        // activity itself receives downloads, and the page loaded first is AppHost.PAGE.
        assertTrue(webView.getWebViewClient() instanceof KleeWbvwClient);
        assertTrue(webView.getWebChromeClient() instanceof KleeWbchrmClient);
        assertTrue(webView.getJavascriptInterface("KleeSmartPocket") instanceof BarcodeJSInterface);
        assertSame(webView.getWebChromeClient(), webView.getJavascriptInterface("AndroidBypass"));
        assertSame(activity, webView.getDownloadListener());
        assertEquals(AppHost.PAGE, webView.getLastLoadedUrl());
    }

    @Test
    public void localFilesComeFromTheAssetsOrWebPath() throws Exception {
        MainActivity activity = AppHost.start();
        WebView view = AppHost.webView(activity);
        String entryPage = new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        String interfaceScript = new String(activity.getAssets().open("KCInterface.js").readAllBytes(), StandardCharsets.UTF_8);

        // The root path serves index.html as text/html with 200. The same host under the kchttp
        // scheme reaches the same file.
        WebResourceResponse root = serve(view, "GET", "http://127.0.0.2/", Map.of());
        assertEquals(200, root.getStatusCode());
        assertEquals("text/html", root.getMimeType());
        assertEquals(entryPage, body(root));
        assertEquals(entryPage, body(serve(view, "GET", "kchttp://127.0.0.2/index.html", Map.of())));
        assertEquals(404, serve(view, "GET", "http://127.0.0.2/missing.js", Map.of()).getStatusCode());

        // secret.txt sits beside the web folder, outside webPath, for the path check at the end.
        File web = folder.newFolder("web");
        Files.writeString(new File(web, "app.js").toPath(), "start();");
        Files.writeString(new File(web, "app.css").toPath(), "p {}");
        Files.writeString(folder.newFile("secret.txt").toPath(), "secret");
        KleeDisconnected.webPath = web.getPath();

        WebResourceResponse script = serve(view, "GET", "http://127.0.0.2/app.js", Map.of());
        assertEquals("text/javascript", script.getMimeType());
        // The first script served carries the KCInterface.js asset and a blank line before its own
        // text. A second request for the same script comes back without that prefix.
        assertEquals(interfaceScript + "\n\nstart();", body(script));
        assertEquals("start();", body(serve(view, "GET", "http://127.0.0.2/app.js", Map.of())));
        assertEquals("text/css", serve(view, "GET", "http://127.0.0.2/app.css", Map.of()).getMimeType());
        // Counts the JVM's open file descriptors through /proc. Twenty more serves must add fewer
        // than twenty, so each served stream cannot stay open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            serve(view, "GET", "http://127.0.0.2/app.css", Map.of());
        assertTrue("served files stay open", new File("/proc/self/fd").list().length < open + 20);
        // A path whose ".." segments climb out of webPath is refused with 404.
        assertEquals(404, serve(view, "GET", "http://127.0.0.2/js/../../secret.txt", Map.of()).getStatusCode());
    }
}
