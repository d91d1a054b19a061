/*
 * Robolectric checks of how MainActivity and its WebView client handle link navigation, downloads
 * and key presses. Each test starts a fresh app through AppHost and inspects the shadows of the
 * activity, the WebView and the DownloadManager.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import commerce.kleegroup.com.kleecommerceefcore.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/** Links, downloads and the back key. */
@RunWith(RobolectricTestRunner.class)
public class MainEFCoreActivityTest {

    @Test
    public void linksOpenInAnotherAppAndLocalPagesStay() {
        MainActivity activity = AppHost.start();
        WebView view = AppHost.webView(activity);

        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                AppHost.request("GET", "http://127.0.0.2/orders.html", Map.of())));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A page on another host is handed off as ACTION_VIEW on the same URI, and true stops the
        // WebView from loading it itself.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                AppHost.request("GET", "https://shop.example/catalogue", Map.of())));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.example/catalogue"), opened.getData());
    }

    @Test
    public void blobDownloadsGoBackToThePageAndOthersAreQueued() {
        MainActivity activity = AppHost.start();
        ShadowWebView view = shadowOf(AppHost.webView(activity));

        // A blob URL exists only inside the page, so it cannot be queued. The listener instead
        // injects a script that fetches the blob by XHR and passes its base64 to
        // AndroidBypass.SaveBinaryFile, named after the filename in the content disposition.
        view.getDownloadListener().onDownloadStart("blob:http://127.0.0.2/5c1d", "agent",
                "attachment; filename=\"orders.csv\"", "text/csv", 12);
        // The script is evaluated only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        String script = view.getLastEvaluatedJavascript();
        assertTrue(script.contains("xhr.open('GET', 'blob:http://127.0.0.2/5c1d', true);"));
        // The substr after the first comma drops the header part before the payload, so the bridge
        // receives only base64.
        assertTrue(script.contains("AndroidBypass.SaveBinaryFile(base64String.substr(base64String.indexOf(',') + 1), 'orders.csv', 'text/csv');"));

        // An ordinary URL with an empty content disposition is queued once with DownloadManager,
        // titled with the last path segment.
        activity.onDownloadStart("http://127.0.0.2/files/report.pdf", "agent", "", "application/pdf", 100);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request queued = downloads.getRequest(0);
        assertEquals("report.pdf", shadowOf(queued).getTitle());
        assertEquals(Uri.parse("http://127.0.0.2/files/report.pdf"), shadowOf(queued).getUri());
    }

    @Test
    public void backKeyGoesBackInThePage() {
        MainActivity activity = AppHost.start();
        ShadowWebView view = shadowOf(AppHost.webView(activity));

        // Any key other than back returns false and sends nothing to the page.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getLastEvaluatedJavascript());

        // Back is consumed and the page steps back through its own history.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("history.back(-1);", view.getLastEvaluatedJavascript());
    }
}
