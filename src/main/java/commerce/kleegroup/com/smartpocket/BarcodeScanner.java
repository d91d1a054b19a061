/*
 * Bridges a broadcast-based barcode scanner service to app callbacks. start registers two
 * receivers on the stored application context and broadcasts an open request, while stop
 * unregisters them and broadcasts a close request. Decoded bytes arrive on one receiver and reach
 * the result callback as a trimmed string. Failed-request broadcasts arrive on the other receiver,
 * and only a timeout is forwarded to the error callback. All state is static and shared:
 * setAppContext must come before start, and callbacks may be replaced at any time because the
 * receivers read them on every broadcast.
 */
package commerce.kleegroup.com.smartpocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BarcodeScanner {

    private static final String TAG_LOG = "KleeCommerceEFCore";

    private static final String ACTION_BARCODE_OPEN = "kr.co.bluebird.android.bbapi.action.BARCODE_OPEN";
    private static final String ACTION_BARCODE_CLOSE = "kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE";
    private static final String ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS";
    private static final String ACTION_BARCODE_CALLBACK_REQUEST_FAILED = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED";
    private static final String ACTION_BARCODE_CALLBACK_DECODING_DATA = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA";

    private static final String EXTRA_BARCODE_DATA_BYTE_ARRAY = "EXTRA_BARCODE_DECODING_DATA";
    /**
     * Tags the open and close requests with OPEN_REQUEST_ID or CLOSE_REQUEST_ID respectively.
     */
    private static final String EXTRA_SEQUENCE_ID = "EXTRA_INT_DATA3";
    /**
     * Read from failure broadcasts; when the extra is absent the value defaults to -1, which
     * matches no handled error.
     */
    private static final String EXTRA_ERROR_ID = "EXTRA_INT_DATA2";

    private static final int OPEN_REQUEST_ID = 8;
    private static final int CLOSE_REQUEST_ID = 16;
    private static final int READ_REQUEST_ID = 24;
    private static final String EXTRA_TRIGGER_TOGGLE = "EXTRA_INT_DATA2";
    private static final String ACTION_BARCODE_SET_TRIGGER = "kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER";
    /**
     * The only error id resultReceiver turns into a message; any other id produces an empty
     * message and no callback.
     */
    private static final int TIMEOUT_ERROR_ID = -6;

    /**
     * Serializes start and stop so each registers or unregisters the receivers and sends its
     * broadcast once per state change.
     */
    protected static Object stateLock = new Object();
    protected static ScanCallback<String> dtaCallback;
    protected static ScanCallback<String> errCallback;
    protected static Context applicationContext;
    /**
     * Checked once without the lock as a fast path, then rechecked inside it, so two concurrent
     * callers cannot both register receivers.
     */
    protected static boolean hasInitialized = false;


    /**
     * <p>Registers callbacks for results or errors received by broadcast intent. These callbacks will be executed in the broadcast receiver.</p>
     * <p>The callbacks will receive a string that represents the barcode received or the error description on error</p>
     * @param resultCallback callback called when barcode is read
     * @param errorCallback Callback called when an error occurs
     */
    public static void setCallbacks(ScanCallback<String> resultCallback, ScanCallback<String> errorCallback){
        dtaCallback = resultCallback;
        errCallback = errorCallback;
    }
    /**
     * start and stop call methods on this context directly, so it must be set before either is
     * used.
     */
    public static void setAppContext(Context appContext){
        applicationContext = appContext;
    }

    /**
     * Start scanner module
     */
    public static void start(){
        Log.e(TAG_LOG, "Start barcode scanner...");
        if(hasInitialized)
            return;

        synchronized (stateLock) {
            if(hasInitialized)
                return;

            // Receivers are registered before the open broadcast so they are already listening
            // when replies to that request arrive.
            applicationContext.registerReceiver(dataReceiver, new IntentFilter(ACTION_BARCODE_CALLBACK_DECODING_DATA));

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS);
            filter.addAction(ACTION_BARCODE_CALLBACK_REQUEST_FAILED);
            applicationContext.registerReceiver(resultReceiver, filter);

            Intent intent = new Intent(ACTION_BARCODE_OPEN);
            intent.putExtra(EXTRA_SEQUENCE_ID, OPEN_REQUEST_ID);
            applicationContext.sendBroadcast(intent);
            // Set only after registration and the broadcast complete; if registerReceiver throws,
            // the flag stays false and start can be called again.
            hasInitialized = true;
            Log.e(TAG_LOG, "Barcode scanner started");
        }
    }

    /**
     * Stops the scanner module
     **/
    public static void stop() {
        Log.e(TAG_LOG, "Close barcode scanner...");
        if(!hasInitialized)
            return;

        synchronized (stateLock) {
            if(!hasInitialized)
                return;

            // Each unregister has its own try, so a failure on the first still lets the second one
            // run and the close broadcast go out.
            try{
                applicationContext.unregisterReceiver(dataReceiver);
            }
            catch (Exception e){
                Log.e(TAG_LOG, "Exception while unregistering results receiver. Was open ever called?", e);
            }

            try{
                applicationContext.unregisterReceiver(resultReceiver);
            }
            catch (Exception e){
                Log.e(TAG_LOG, "Exception while unregistering results receiver. Was open ever called?", e);
            }

            Intent intent = new Intent(ACTION_BARCODE_CLOSE);
            intent.putExtra(EXTRA_SEQUENCE_ID, CLOSE_REQUEST_ID);
            applicationContext.sendBroadcast(intent);
            hasInitialized = false;
            Log.e(TAG_LOG, "Barcode scanner stopped");
        }
    }


    private static final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG_LOG, "Data receiver trigged");
            try {

                // When the byte extra is missing, the callback receives the four-letter text
                // "null" rather than a null reference.
                String decodeData = "null";

                if(intent.hasExtra(EXTRA_BARCODE_DATA_BYTE_ARRAY))
                {
                    byte [] dtaArray = intent.getByteArrayExtra(EXTRA_BARCODE_DATA_BYTE_ARRAY);
                    // Uses the platform default charset; trim strips leading and trailing
                    // characters up to U+0020, so the bytes of "123\r\n" become "123".
                    decodeData = new String(dtaArray).trim();
                }

                if(dtaCallback != null)
                    dtaCallback.execute(decodeData);

            } catch (Exception e) {
                Log.e(TAG_LOG, "Exception raised during callback processing.", e);
            }
        }

    };


    private static final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errorId = intent.getIntExtra(EXTRA_ERROR_ID, -1);
            String actionCallback = intent.getAction();
            try {
                // Success broadcasts are delivered to this receiver too but are ignored; only
                // failures are examined.
                if (actionCallback.equals(ACTION_BARCODE_CALLBACK_REQUEST_FAILED)) {
                    String error = "";

                    if (errorId == TIMEOUT_ERROR_ID) {
                        error = "Timeout";
                    }

                    // An empty message means the error id was not recognized, so nothing is
                    // reported to the error callback.
                    if(!error.isEmpty() && errCallback != null)
                        errCallback.execute(error);
                }
            } catch (Exception e) {
                Log.e(TAG_LOG, "Exception raised during callback processing.", e);
            }
        }

    };
}
