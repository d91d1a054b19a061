/*
 * Connects page JavaScript in a WebView to the barcode scanner. The page calls StartBarCode with
 * the source text of two JS functions, which are stored and later invoked by building
 * "javascript:(fn)(arg)" strings for evaluateJavascript. Scanner start and stop are posted to the
 * WebView's thread rather than run on the bridge thread. The isScannerLoaded flag ignores repeated
 * start or stop calls and makes both inner callbacks drop events that arrive after stop.
 */
package commerce.kleegroup.com.smartpocket;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class BarcodeJSInterface {
    private WebView webView;
    /**
     * Source text of a JS function from the page; empty until StartBarCode runs, and while empty
     * no result is sent to the page.
     */
    private String currentResultCallBack = "";
    private String currentErrorCallBack = "";
    private boolean isScannerLoaded = false;

    public BarcodeJSInterface(WebView webView){
        this.webView = webView;
    }

    @JavascriptInterface
    public void StartBarCode(String onSuccess, String onError) {
        // A second start while loaded is ignored, so the callbacks stored by the first call stay
        // in effect.
        if(isScannerLoaded)
            return;

        try
        {
            this.currentResultCallBack = onSuccess;
            this.currentErrorCallBack = onError;
            isScannerLoaded = true;

            webView.post(() -> {
                BarcodeScanner.setAppContext(webView.getContext());
                BarcodeScanner.setCallbacks(new BarcodeResultCallback(), new BarcodeErrorCallback());
                BarcodeScanner.start();
            });

        }
        catch(Exception e)
        {
            webView.post(() -> {
                // Reached only if storing state or posting throws; the page's error function is
                // then called with the fixed string "4".
                String js ="javascript:(" + currentErrorCallBack + ")(\"" + 4 + "\");";
                webView.evaluateJavascript(js, null);
            });
        }
    }

    @JavascriptInterface
    public void StopBarCode() {
        if(!isScannerLoaded)
            return;
        try
        {
            // Cleared before stop is posted, so barcodes delivered in between are dropped by the
            // callbacks.
            isScannerLoaded = false;
            webView.post(() -> {
                BarcodeScanner.stop();
            });
        }
        catch (Exception e)
        {
            webView.post(() -> {
                String js ="javascript:(" + currentErrorCallBack + ")(\"" + 4 + "\");";
                webView.evaluateJavascript(js, null);
            });
        }
    }

    private class BarcodeResultCallback implements  ScanCallback<String>
    {
        @Override
        public void execute(String barcode) {
            if(!isScannerLoaded)
                return;
            if(!currentResultCallBack.isEmpty()) {
                // The scanned value is quoted as a JS string literal so it cannot alter the script
                String js = "javascript:(" + currentResultCallBack + ")(" + JSONObject.quote(barcode) + ");";
                // For callback text f and barcode ab"c this evaluates javascript:(f)("ab\"c");.
                webView.evaluateJavascript(js, null);
            }
        }
    }

    private class BarcodeErrorCallback implements  ScanCallback<String>
    {
        @Override
        public void execute(String barcode) {
            if(!isScannerLoaded)
                return;
            if(!currentErrorCallBack.isEmpty()) {
                String js = "javascript:(" + currentErrorCallBack + ")(" + JSONObject.quote(barcode) + ");";
                webView.evaluateJavascript(js, null);
            }
        }
    }
}
