/*
 * Bridges the WebView's browser-side requests to the hosting activity. File choosers and camera
 * captures are launched for an activity result, and the activity hands the outcome back through
 * the callback stored with SetFilepathCallback. Location and camera prompts are answered after
 * asking for the matching Android permission. The same object is exposed to page script, where
 * SaveBinaryFile opens a document-creation screen and writes base64-decoded bytes into the target
 * the user picks. The chooser and the save path both use request code 1 and share the activity's
 * single pending callback, so a newer request replaces one not yet answered.
 */
package commerce.kleegroup.com;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

public class KleeWbchrmClient extends WebChromeClient{
    /**
     * The activity that launches the chooser intents, holds the pending result callback and is
     * used for permission checks and requests.
     */
    private final MainEFCoreActivity currentActivity;

    public KleeWbchrmClient(MainEFCoreActivity Activity){
        currentActivity = Activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams){

        Intent Selector=null;

        // Capture mode takes a camera photo instead of picking a file. The camera writes into a
        // temp file whose content Uri is stored on the activity, because the capture result can
        // carry no data Uri, and onActivityResult then falls back to that stored Uri.
        if(fileChooserParams.isCaptureEnabled()){
            Selector =  new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // createTempFile puts a generated part between prefix and suffix, so each capture
                // gets a new file under the app's external Pictures folder.
                File PhotoFile = File.createTempFile("KLEELastPhoto", ".jpg", currentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                // The authority is the package name plus ".fileprovider" and must match a
                // FileProvider declared for the app; otherwise getUriForFile throws, and the catch
                // leaves the intent without EXTRA_OUTPUT.
                Uri PhotoURI = FileProvider.getUriForFile(currentActivity, currentActivity.getPackageName() + ".fileprovider", PhotoFile);
                currentActivity.SetFilepathUri(PhotoURI);
                Selector.putExtra(MediaStore.EXTRA_OUTPUT, PhotoURI);
            }catch(Exception sFile){
            }
        }else{
            // createIntent builds the picker from the page's accept attribute, and
            // EXTRA_MIME_TYPES also passes the whole accept list, e.g.
            // {"image/png","application/pdf"}.
            Selector = fileChooserParams.createIntent();
            Selector.putExtra(Intent.EXTRA_MIME_TYPES,fileChooserParams.getAcceptTypes());
        }

        // Stored before launching so that onActivityResult can answer the page with the chosen Uri
        // or an empty array.
        currentActivity.SetFilepathCallback(filePathCallback);

        // Returning true tells WebView that the callback will be called later; false, when no
        // activity can take the intent, leaves the chooser to WebView.
        try {
            currentActivity.startActivityForResult(Selector, 1);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The permission request is asynchronous, and the prompt below is answered at once without
        // waiting for the user's choice.
        if(currentActivity.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] GPermisions = new String[1];
            GPermisions[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;
            ActivityCompat.requestPermissions(currentActivity, GPermisions, 2);
        }

        /* The second parameter should be true most of the time. Set it to false to disable GeoLocation. */
        callback.invoke(origin, true, false);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only a request for exactly one resource, video capture, is handled; any other request,
        // such as audio or video plus audio, is neither granted nor denied here.
        if(request.getResources().length == 1 && request.getResources()[0].equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)){
            if(currentActivity.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[1];
                permissions[0] = android.Manifest.permission.CAMERA;
                ActivityCompat.requestPermissions(currentActivity,permissions,2);
                // Polls the camera permission up to 20 times, each time waiting up to one second
                // on the activity's monitor, so the request is settled within about 20 seconds; a
                // notify on the activity ends a wait early.
                for(int i=0;i<20;i++){
                    try {
                        synchronized (currentActivity) {
                            currentActivity.wait(1000);
                        }
                    }catch(Exception execption){
                    }
                    if(currentActivity.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED){
                        break;
                    }
                }
                if(currentActivity.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
                    request.deny();
                    return;
                }
            }
            // Grants only video capture, the one resource that was asked for.
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        }
    }

    /**
     * dataString must be plain standard base64 without a data-URL prefix, fileName is the
     * suggested title and mimeType sets the type of the created document.
     */
    @JavascriptInterface
    public void SaveBinaryFile(String dataString,String fileName,String mimeType){
        try {
            Intent sfile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            sfile.addCategory(Intent.CATEGORY_OPENABLE);
            sfile.setType(mimeType);
            sfile.putExtra(Intent.EXTRA_TITLE,fileName);
            // Replaces the activity's pending callback; on cancel onActivityResult passes an empty
            // array, so nothing is written.
            currentActivity.SetFilepathCallback(uris -> {
                try {
                    if(uris.length>0) {
                        // Decoding happens only after the user picked a target, so invalid base64
                        // throws here, after the document already exists, and is only printed.
                        ParcelFileDescriptor ressourceToWrite = currentActivity.getContentResolver().openFileDescriptor(uris[0], "w");
                        FileOutputStream fOutputStream = new FileOutputStream(ressourceToWrite.getFileDescriptor());
                        fOutputStream.write(Base64.getDecoder().decode(dataString));
                        fOutputStream.close();
                        ressourceToWrite.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            currentActivity.startActivityForResult(sfile, 1);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
