package commerce.kleegroup.com.kleecommerceefcore;

import android.os.Bundle;

import commerce.kleegroup.com.MainEFCoreActivity;

// Main Activity : loads the entry point page on creation
public class MainActivity extends MainEFCoreActivity {
    /**
     * Served when the requested path is "/" or empty (see KleeDisconnected.LocalFileCall).
     */
    public static String entryPointFilename="index.html";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadEntryPoint(entryPointFilename);
    }
}
