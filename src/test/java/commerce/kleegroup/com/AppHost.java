package commerce.kleegroup.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import commerce.kleegroup.com.kleecommerceefcore.MainActivity;
import commerce.kleegroup.com.kleecommerceefcore.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboWebMessagePort;

/** Plays the host's part: starts the app as Android does and sends what the WebView would send. */
public final class AppHost {
    public static final String PAGE = "http://127.0.0.2/index.html";

    private AppHost() {}

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webViewG);
    }

    public static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** A request of the WebView, answered through the client that MainActivity set. */
    public static WebResourceResponse serve(WebView view, String method, String url, Map<String, String> headers) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(method, url, headers));
    }

    public static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Finishes loading the page; returns the page's end of the channel that the app hands it. */
    public static RoboWebMessagePort openChannel(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
        List<RoboWebMessagePort[]> ports = shadowOf(view).getCreatedPorts();
        return ports.get(ports.size() - 1)[1];
    }

    /** Waits for the page's port to hold count messages and returns the last of them. */
    public static String awaitMessage(RoboWebMessagePort page, int count) throws InterruptedException {
        for (int wait = 0; wait < 100 && page.getReceivedMessages().size() < count; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no answer on the page's port", page.getReceivedMessages().size() >= count);
        return page.getReceivedMessages().get(count - 1);
    }
}
