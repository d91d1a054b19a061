/*
 * Robolectric checks of the chrome client that the activity installs on its WebView: the page's
 * file chooser, the location and camera prompts, and the AndroidBypass bridge that saves files.
 * startTheApp starts the app through AppHost and reads back the installed client. Each test then
 * calls one callback and checks the intent or permission request on the activity's shadow. It
 * feeds the user's answer back with receiveResult or a granted permission. Chooser answers reach
 * the chosen list through the page callback, one array per answer, in order.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import commerce.kleegroup.com.kleecommerceefcore.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file chooser, location, camera for the page and saving from the page. */
@RunWith(RobolectricTestRunner.class)
public class KleeWbchrmClientTest {
    /**
     * The save test creates its target file here, so the result URI points at a real file that can
     * be read back afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private WebView view;
    private KleeWbchrmClient chrome;
    /**
     * The first chooser answer is chosen.get(0) and the second is get(1); a test that opens the
     * chooser twice relies on this order.
     */
    private final List<Uri[]> chosen = new ArrayList<>();
    /**
     * Passed as the page's callback to onShowFileChooser; it only records the array it receives.
     */
    private final ValueCallback<Uri[]> page = chosen::add;

    @Before
    public void startTheApp() {
        activity = AppHost.start();
        view = AppHost.webView(activity);
        // The client is read from the view's shadow, so the tests drive the instance the activity
        // wired up rather than a fresh one.
        chrome = (KleeWbchrmClient) shadowOf(view).getWebChromeClient();
    }

    private static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/png", "application/pdf"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    public void captureTakesAPhotoThroughTheFileProvider() {
        assertTrue(chrome.onShowFileChooser(view, page, params(true)));
        // The camera must write to a content URI under the package name plus ".fileprovider", not
        // to a file URI.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", photo.getAuthority());

        // The camera answers with no data intent, so the URI handed to the page can only be the
        // one the client put in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, chosen.get(0));
    }

    @Test
    public void thePagesPickerHandsBackTheChosenFileOrNothing() {
        Uri file = Uri.parse("content://media/external/file/12");
        assertTrue(chrome.onShowFileChooser(view, page, params(false)));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[] {"image/png", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen.get(0));

        // A cancelled pick with null data still calls the page back, with an empty array rather
        // than null, so chosen.get(1).length is 0.
        chrome.onShowFileChooser(view, page, params(false));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, chosen.get(1).length);
    }

    @Test
    public void locationIsAskedForWhenNotGrantedAndTheOriginAllowed() {
        List<String> allowed = new ArrayList<>();
        // The page's callback records "origin allow"; it must be called with true even while the
        // permission is only being asked for.
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.2", (origin, allow, retain) -> allowed.add(origin + " " + allow));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("http://127.0.0.2 true", allowed.get(0));

        // The grant is made at application level, so a freshly started activity sees it, asks for
        // nothing, and still answers the page. That gives the second entry in allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity granted = AppHost.start();
        ((KleeWbchrmClient) shadowOf(AppHost.webView(granted)).getWebChromeClient())
                .onGeolocationPermissionsShowPrompt("http://127.0.0.2", (origin, allow, retain) -> allowed.add(origin));
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(2, allowed.size());
    }

    /**
     * settled records every outcome in order: grant adds the granted resource names and deny adds
     * "denied".
     */
    private static PermissionRequest permission(String resource, List<String> settled) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://127.0.0.2"); }
            public String[] getResources() { return new String[] {resource}; }
            public void grant(String[] resources) { settled.addAll(List.of(resources)); }
            public void deny() { settled.add("denied"); }
        };
    }

    /** Plays the user at the permission dialog: answers once the app waits, and wakes it until the request is settled. */
    private void userAnswers(boolean allows, List<String> settled) {
        Thread app = Thread.currentThread();
        // The number of outcomes before this request; the helper stops polling as soon as one more
        // outcome has been recorded.
        int answers = settled.size();
        new Thread(() -> {
            while (settled.size() == answers) {
                // The helper acts only while the test thread is in TIMED_WAITING. It grants CAMERA
                // first when allows is true, then wakes whatever waits on the activity's monitor
                // so it can look at the permission again.
                if (app.getState() == Thread.State.TIMED_WAITING) {
                    if (allows)
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
                    synchronized (activity) { activity.notifyAll(); }
                }
                // Polls every 5 ms, and quits if it is interrupted.
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            }
        }).start();
    }

    @Test
    public void cameraIsAskedForAndVideoCaptureGrantedOnlyWhenAllowed() {
        // This must be a copy-on-write list, because the helper reads its size while the client
        // thread adds to it.
        List<String> settled = new CopyOnWriteArrayList<>();
        // Audio capture is neither asked of the system nor answered, so no permission request is
        // made and settled stays empty.
        chrome.onPermissionRequest(permission(PermissionRequest.RESOURCE_AUDIO_CAPTURE, settled));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(settled.isEmpty());

        // The user refuses: CAMERA is requested, and after the wake-up the request is denied.
        userAnswers(false, settled);
        chrome.onPermissionRequest(permission(PermissionRequest.RESOURCE_VIDEO_CAPTURE, settled));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(List.of("denied"), settled);

        // This time CAMERA is granted before the wake-up, so the request is granted with exactly
        // its one video-capture resource.
        userAnswers(true, settled);
        chrome.onPermissionRequest(permission(PermissionRequest.RESOURCE_VIDEO_CAPTURE, settled));
        assertEquals(List.of("denied", PermissionRequest.RESOURCE_VIDEO_CAPTURE), settled);
    }

    @Test
    public void saveBinaryFileWritesTheDecodedBytesWhereTheUserChose() throws Exception {
        // The bridge is the chrome client object itself, registered under the name AndroidBypass.
        KleeWbchrmClient bypass = (KleeWbchrmClient) shadowOf(view).getJavascriptInterface("AndroidBypass");
        bypass.SaveBinaryFile(Base64.getEncoder().encodeToString("order 42".getBytes()), "order.txt", "text/plain");

        // Nothing is written yet: a create-document picker opens first, titled with the file name
        // and typed with the MIME type.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("order.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", create.getType());

        File target = folder.newFile("order.txt");
        // Answering with a file URI lets the decoded bytes be read straight back from disk.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("order 42", Files.readString(target.toPath()));
    }
}
