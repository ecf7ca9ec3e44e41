package co.lantavio.motifitshared.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Under a plain application, so that no app code makes the formats before the zone is set. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    static {
        // A phone away from UTC, set before the formats are made.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    /** The UTC-marked format writes and reads UTC times on a phone in another zone. */
    @Test
    public void decimalSecondsFormatIsUtc() throws Exception {
        assertEquals("1970-01-02T03:04:05.006Z", Utils.toDateFormatWithDecimalSeconds(new Date(97445006L)));
        assertEquals(97445006L, Utils.fromDateFormatWithDecimalSeconds("1970-01-02T03:04:05.006Z").getTime());
    }

    /** Brightening a light colour by 170%, as the halo does, ends at white, each channel whole. */
    @Test
    public void brighteningPastWhiteStopsAtWhite() {
        assertEquals(Color.WHITE, Utils.changeColorBrightness(Color.rgb(255, 200, 100), 170));
    }
}
