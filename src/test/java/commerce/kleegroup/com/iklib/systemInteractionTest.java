/*
 * Checks that the date parser the native library calls reads a date written in the device's short
 * date format and returns 0 for text it cannot parse.
 */
package commerce.kleegroup.com.iklib;

import static org.junit.Assert.assertEquals;

import commerce.kleegroup.com.AppHost;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dates that the native library asks the system to read. */
@RunWith(RobolectricTestRunner.class)
public class systemInteractionTest {

    @Test
    public void parsesDatesInTheDevicesShortFormat() {
        // The app is started first so that systemInteraction.appContext is set for the formatter
        // below.
        AppHost.start();
        Calendar day = new GregorianCalendar(2024, Calendar.MARCH, 15);
        // The calendar day sits at local midnight and is formatted with the same context the
        // parser uses. The round trip must therefore give back its exact millisecond value.
        String text = android.text.format.DateFormat.getDateFormat(systemInteraction.appContext).format(day.getTime());

        assertEquals(day.getTimeInMillis(), systemInteraction.parseDateWithSystemLocale(text));
        // Unparseable text yields 0 instead of an exception.
        assertEquals(0, systemInteraction.parseDateWithSystemLocale("not a date"));
    }
}
