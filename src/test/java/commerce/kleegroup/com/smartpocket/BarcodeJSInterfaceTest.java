/*
 * Checks the barcode bridge that the page reaches as KleeSmartPocket. StartBarCode must open the
 * scanner by broadcast, and decoded data and failures from the scanner must reach the page's named
 * callbacks until StopBarCode closes it. The test plays the scanner: it sends the scanner's
 * broadcasts to the application and reads back the actions the bridge broadcast.
 */
package commerce.kleegroup.com.smartpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import commerce.kleegroup.com.AppHost;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The barcode scanner, a device whose broadcasts the test sends. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeJSInterfaceTest {
    /**
     * Prefix of every action sent to or from the scanner.
     */
    private static final String ACTIONS = "kr.co.bluebird.android.bbapi.action.";

    /**
     * Idling the looper delivers the broadcast, so the bridge has reacted before the next
     * assertion.
     */
    private static void scannerSends(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists the action of every broadcast sent so far, in order.
     */
    private static List<String> sentToTheScanner() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void scannedCodesAndTimeoutsReachThePageUntilStopped() {
        ShadowWebView view = shadowOf(AppHost.webView(AppHost.start()));
        BarcodeJSInterface smartPocket = (BarcodeJSInterface) view.getJavascriptInterface("KleeSmartPocket");

        // Callbacks are passed by name, and the open broadcast goes out only once the looper runs.
        smartPocket.StartBarCode("onScan", "onScanError");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sentToTheScanner().contains(ACTIONS + "BARCODE_OPEN"));

        // The trailing space is trimmed and the quote escaped before onScan is called with the
        // code as a JavaScript string.
        scannerSends(new Intent(ACTIONS + "BARCODE_CALLBACK_DECODING_DATA")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", "12\"34 ".getBytes(StandardCharsets.UTF_8)));
        assertEquals("javascript:(onScan)(\"12\\\"34\");", view.getLastEvaluatedJavascript());

        // A failed request whose EXTRA_INT_DATA2 is -6 reaches the error callback as "Timeout".
        scannerSends(new Intent(ACTIONS + "BARCODE_CALLBACK_REQUEST_FAILED").putExtra("EXTRA_INT_DATA2", -6));
        assertEquals("javascript:(onScanError)(\"Timeout\");", view.getLastEvaluatedJavascript());

        // After stopping, BARCODE_CLOSE is broadcast and further data no longer reaches the page,
        // so the last evaluated script is still the Timeout one.
        smartPocket.StopBarCode();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sentToTheScanner().contains(ACTIONS + "BARCODE_CLOSE"));
        scannerSends(new Intent(ACTIONS + "BARCODE_CALLBACK_DECODING_DATA")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", "999".getBytes(StandardCharsets.UTF_8)));
        assertEquals("javascript:(onScanError)(\"Timeout\");", view.getLastEvaluatedJavascript());
    }
}
