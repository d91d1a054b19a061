package commerce.kleegroup.com.iklib;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

// Cette classe regroupe des fonctions d'interaction avec l'OS (appels d'API Android
// qui ne concernent pas l'UI) utilisées par la bibliothèque iKlib.
public class systemInteraction {
    public static Context appContext;

    /**
     * Parses a date in the device's locale date format. Returns epoch milliseconds, or 0 if
     * parsing fails. appContext must be set before the call.
     */
    static long parseDateWithSystemLocale(String text) {
        long result = 0;
        DateFormat df = android.text.format.DateFormat.getDateFormat(appContext);
        try {
            Date date = df.parse(text);
            if (date != null) {
                result = date.getTime();
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }
}
