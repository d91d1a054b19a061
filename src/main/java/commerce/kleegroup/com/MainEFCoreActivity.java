/*
 * Hosts the app's single WebView and wires it up. The WebView client serves the local host, and
 * the chrome client handles choosers and permissions; the chrome client is also exposed to script
 * as AndroidBypass, beside the KleeSmartPocket barcode interface. The activity keeps the one
 * pending file callback and the optional camera Uri that the chrome client sets before launching,
 * and onActivityResult delivers each outcome to that callback. Downloads of blob: URLs are read
 * back by injected script and saved through SaveBinaryFile, while other URLs go to the system
 * DownloadManager.
 */
package commerce.kleegroup.com;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import commerce.kleegroup.com.iklib.systemInteraction;
import commerce.kleegroup.com.kleecommerceefcore.R;
import commerce.kleegroup.com.smartpocket.BarcodeJSInterface;

public class MainEFCoreActivity extends Activity implements DownloadListener{

    /**
     * Set by the chrome client before each chooser or save screen and called by onActivityResult
     * for every result, so it has to be set before a result arrives.
     */
    private ValueCallback<Uri[]> pFilePathCallback;
    /**
     * Content Uri of the temp file a camera capture writes into; used only when the result carries
     * no data Uri, then cleared.
     */
    private Uri pFilePathUri;

    protected void LoadEntryPoint(String MainEP){
        WebView iKleeWbVw = findViewById(R.id.webViewG);
        iKleeWbVw.loadUrl("http://127.0.0.2/" + MainEP);
    }

    @Override
    protected void onCreate(Bundle savedInstancesStates){
        super.onCreate(savedInstancesStates);
        setContentView(R.layout.activity_main);
        final WebView KWebView = findViewById(R.id.webViewG);
        BarcodeJSInterface bjsi = new BarcodeJSInterface(KWebView);
        systemInteraction.appContext = getApplicationContext();
        KWebView.setWebViewClient(new KleeWbvwClient());
        KleeWbchrmClient KWebChrome = new KleeWbchrmClient(this);
        KWebView.setWebChromeClient(KWebChrome);
        KWebView.getSettings().setJavaScriptEnabled(true);
        KWebView.getSettings().setDomStorageEnabled(true);
        KWebView.getSettings().setAllowContentAccess(true);
        KWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        KWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        KWebView.addJavascriptInterface(bjsi, "KleeSmartPocket");
        // The same chrome client instance gets browser callbacks and SaveBinaryFile calls from
        // script, so both reach this activity.
        KWebView.addJavascriptInterface(KWebChrome, "AndroidBypass");
        KWebView.setDownloadListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if((keyCode == KeyEvent.KEYCODE_BACK)){
            final WebView KWebView = findViewById(R.id.webViewG);
            // Back steps through the page's history in script and is always consumed, so the key
            // never closes the activity through the default handler.
            KWebView.post(() -> KWebView.evaluateJavascript("history.back(-1);",null));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void SetFilepathCallback(ValueCallback<Uri[]> FPCallBack){
        pFilePathCallback=FPCallBack;
    }

    public void SetFilepathUri(Uri uri){
        pFilePathUri=uri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // An empty array reports a cancel or a result without a Uri.
        Uri[] uris = new Uri[0];
        if(resultCode==RESULT_OK) {
            Uri ReturnUri;
            ReturnUri = (data != null ? data.getData() : null);
            // Example: a camera capture returns RESULT_OK with no data Uri, so the stored photo
            // Uri is used once and then cleared.
            if(ReturnUri==null && pFilePathUri != null){
                ReturnUri = pFilePathUri;
                pFilePathUri = null;
            }
            uris=ReturnUri==null?uris:new Uri[]{ReturnUri};
        }
        // One callback answers both WebView choosers and SaveBinaryFile saves, and requestCode is
        // not checked.
        pFilePathCallback.onReceiveValue(uris);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* Escapes a value placed inside a single-quoted JavaScript string */
    private static String escapeJs(String value){
        if(value == null){
            return null;
        }
        // Backslashes are escaped first so the ones added before quotes are not doubled; e.g.
        // a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void onDownloadStart(String Url,String userAgent,String contentDisposition,String mimetype,long contentLength){
        // The storage permission is only requested, and the download goes on without waiting for
        // the answer.
        if(checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            String[] GPermisions = new String[1];
            GPermisions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(this, GPermisions, 2);
        }
        // guessFileName derives a name from Content-Disposition, the URL and the MIME type; it is
        // used both as the title and as the saved file name.
        String fileNameSuggest = URLUtil.guessFileName(Url,contentDisposition,mimetype);
        // A blob URL exists only inside the page, so the injected script fetches the blob and
        // reads it as a data URL. It keeps only the part after the first comma, the base64
        // payload, and passes that to SaveBinaryFile.
        if(Url.startsWith("blob:")){
            final WebView KWebView = findViewById(R.id.webViewG);
            // post runs the script on the WebView's own thread.
            KWebView.post(() -> {
                String jsFilePickerJS = "javascript: (function() {"
                        + "let xhr = new XMLHttpRequest();"
                        + "xhr.open('GET', '" + escapeJs(Url) + "', true);"
                        + "xhr.onload = (e) => {"
                        + "var reader = new FileReader();"
                        + "var stringBlob = reader.readAsDataURL(xhr.response);"
                        + "reader.onloadend = function () {"
                        + "var base64String = reader.result;"
                        + "AndroidBypass.SaveBinaryFile(base64String.substr(base64String.indexOf(',') + 1), '"+escapeJs(fileNameSuggest)+"', '"+escapeJs(mimetype)+"');"
                        + "}"
                        + "};"
                        + "xhr.responseType = 'blob';"
                        + "xhr.send();"
                        + "})();";
                KWebView.evaluateJavascript(jsFilePickerJS, null);
            });
            return;
        }
        DownloadManager.Request dRequest = new DownloadManager.Request(Uri.parse(Url));
        dRequest.setTitle(fileNameSuggest);
        dRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved under the public Downloads folder with the suggested name, and the notification
        // stays after the download completes.
        dRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileNameSuggest);
        ((DownloadManager)(getSystemService(DOWNLOAD_SERVICE))).enqueue(dRequest);
    }
}
