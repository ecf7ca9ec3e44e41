/*
 * Shared static helpers for a fitness app: billing SKU lists, date formatting and parsing through
 * fixed SimpleDateFormat patterns, unit and age conversions, heart-rate and calorie formulas,
 * HSL-based color brightening, emulator and Bluetooth checks, and small file helpers. Each method
 * stands alone except for two chains: changeColorBrightness runs rgbToHsl, then hslToRgb, which
 * calls hueToRgb, and both Bluetooth checks fall back to isRunningInEmulator. The formatter fields
 * are built once when the class loads and are shared by every caller.
 */
package co.lantavio.motifitshared.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils
{
    public static final String MOTIFIT_ANDROID_PRO_LIFETIME_SKU = "co.lantavio.motifit.membership.prolifetime";
    public static final String MOTIFIT_ANDROID_MONTHLY_SKU = "co.lantavio.motifit.membership.monthly";
    public static final String MOTIFIT_ANDROID_MONTHLY_2_SKU = "co.lantavio.motifit.membership.monthly2";
    public static final String MOTIFIT_ANDROID_YEARLY_SKU = "co.lantavio.motifit.membership.yearly";

    /**
     * The two display formats take the device's default locale when the class loads, so month and
     * weekday names follow it; the storage, decimal-seconds, filename and full date-time formats
     * use Locale.US so their digits and fields never change with the locale.
     */
    private static final SimpleDateFormat DATE_FORMAT_LONG_FOR_DISPLAY =
            new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
    private static final SimpleDateFormat DATE_FORMAT_FULL_FOR_DISPLAY =
            new SimpleDateFormat("EEEE MMMM d, yyyy", Locale.getDefault());
    /**
     * The trailing Z writes a numeric offset, so a string from toStorageDateFormat parses back to
     * the same instant through fromStorageDateFormat.
     */
    private static final SimpleDateFormat DATE_FORMAT_FOR_STORAGE =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_WITH_DECIMAL_SECONDS =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static
    {
        // The pattern's 'Z' marks UTC, so the time is written and read in UTC.
        DATE_FORMAT_WITH_DECIMAL_SECONDS.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private static final SimpleDateFormat DATE_FORMAT_FOR_FILENAME =
            new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_WITH_FULL_DATE_AND_TIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * One-time purchase SKUs, kept apart from the subscription SKUs returned by
     * getSubscriptionSkus.
     */
    public static List<String> getProductSkus()
    {
        return Arrays.asList(MOTIFIT_ANDROID_PRO_LIFETIME_SKU);
    }

    public static List<String> getSubscriptionSkus()
    {
        return Arrays.asList(MOTIFIT_ANDROID_MONTHLY_SKU, MOTIFIT_ANDROID_MONTHLY_2_SKU, MOTIFIT_ANDROID_YEARLY_SKU);
    }

    public static String toStorageDateFormat(Date d)
    {
        return DATE_FORMAT_FOR_STORAGE.format(d);
    }

    public static Date fromStorageDateFormat(String d) throws ParseException
    {
        return DATE_FORMAT_FOR_STORAGE.parse(d);
    }

    public static String toDateFormatWithDecimalSeconds(Date d)
    {
        return DATE_FORMAT_WITH_DECIMAL_SECONDS.format(d);
    }

    public static Date fromDateFormatWithDecimalSeconds(String d) throws ParseException
    {
        return DATE_FORMAT_WITH_DECIMAL_SECONDS.parse(d);
    }

    public static String toLongDateFormatWithNameOfDay(Date d)
    {
        return DATE_FORMAT_FULL_FOR_DISPLAY.format(d);
    }

    public static String toLongDateFormat(Date d)
    {
        return DATE_FORMAT_LONG_FOR_DISPLAY.format(d);
    }

    /**
     * The pattern uses only digits and underscores, with no spaces or colons, so the text can go
     * straight into a file name.
     */
    public static String toFilenameDateFormat(Date d)
    {
        return DATE_FORMAT_FOR_FILENAME.format(d);
    }

    public static String toFullDateAndTimeFormat(Date d)
    {
        return DATE_FORMAT_WITH_FULL_DATE_AND_TIME.format(d);
    }

    /**
     * Uses 2.2046 pounds per kilogram, so 100 lb gives about 45.36 kg, and kgToLbs reverses it.
     */
    public static double lbsToKg(double lbs)
    {
        return lbs / 2.2046;
    }

    public static double kgToLbs(double kg)
    {
        return kg * 2.2046;
    }

    /**
     * The millisecond difference is first truncated to whole days, then divided by 365.25 to
     * average out leap years; 3652 days gives about 9.9986 years. A birthday after the current
     * time gives a negative age.
     */
    public static float getAgeInYears(Date birthday)
    {
        Date curTime = new Date();
        long msDiff = curTime.getTime() - birthday.getTime();
        long daysDiff = msDiff / 1000 / 60 / 60 / 24;
        return daysDiff / 365.25f;
    }

    /**
     * Age is truncated to whole years before use. Formula A: age 35.9 gives 220 - 35 = 185.
     * Formula B: 0.5 × 35.9 = 17.95 truncates to 17, giving 193. MANUAL is computed like A here,
     * and any other value, null included, returns the default constant.
     */
    public static int calcMaxHeartRate(float age, MaxHeartRateFormula maxHrFormula)
    {
        if (maxHrFormula == MaxHeartRateFormula.A ||
            maxHrFormula == MaxHeartRateFormula.MANUAL)
        {
            return 220 - (int) age;
        }

        else if (maxHrFormula == MaxHeartRateFormula.B)
        {
            return 210 - (int) (0.5f * age);
        }

        else
        {
            return MotifitConstants.DEFAULT_USER_MAX_HEART_RATE;
        }
    }

    /**
     * 3725 seconds gives "01:02:05"; hours do not wrap at 24, so 90000 gives "25:00:00".
     */
    public static String secondsToHHMMSS(int totalSeconds)
    {
        int hours   = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    // Detects common emulator build fingerprints
    public static boolean isRunningInEmulator()
    {
        // A match on any of these prefixes also makes isBleCapableDevice and isBluetoothEnabled
        // report true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("Android/vbox")
                || Build.FINGERPRINT.startsWith("Android/sdk_google_phone_x86_64/generic_x86")
                || Build.FINGERPRINT.startsWith("Android/sdk_google_phone_x86/generic_x86");
    }

    /**
     * Divides physical pixels by the density factor; 1080 px at density 3.0 gives 360 dp.
     */
    public static float getScreenWidthInDp(Resources res)
    {
        DisplayMetrics metrics = res.getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenHeightInDp(Resources res)
    {
        DisplayMetrics metrics = res.getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    /* Returns an updated color with it's brightness lightened to the specified amount
       Percent = 100 means no brightening, more than 100 means brighter, and less than 100 - darker.
       For example, 110 - 10% brighter, 150 - 50% brighted, 99 - 1% darker
    */
    public static int changeColorBrightness(int color, float percent)
    {
        // Only HSL lightness is scaled, so hue and saturation are kept, and the original alpha is
        // put back unchanged.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Example: lightness 0.4 at percent 150 becomes 0.6; at percent 300 it would be 1.2 and is
        // held at 1, which gives white.
        float[] hsl = rgbToHsl(red, green, blue);
        // Lightness stops at 1 (white), so each channel stays within 0-255.
        hsl[2] = Math.min(1.0f, hsl[2] * percent / 100.0f);
        int[] rgb = hslToRgb(hsl[0], hsl[1], hsl[2]);
        return Color.argb(Color.alpha(color), rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Converts 0-255 channels to hue, saturation and lightness, each in 0..1, with hue as a
     * fraction of the color circle. For example, (0, 0, 255) gives hue 4/6 ≈ 0.667, saturation 1
     * and lightness 0.5.
     */
    public static float[] rgbToHsl(int rf, int gf, int bf)
    {
        //RGB color in float from 0.0~1.0
        float r = rf/255f;
        float g = gf/255f;
        float b = bf/255f;

        float max = (r > g && r > b) ? r : (g > b) ? g : b;
        float min = (r < g && r < b) ? r : (g < b) ? g : b;

        float h, s;
        float l = (max + min) / 2.0f;

        // Equal channels are a gray, which has no hue or saturation.
        if (max == min) {
            h = s = 0.0f;
        }
        else {
            float d = max - min;
            // The denominator depends on which half of the range lightness falls in, which keeps
            // saturation within 0..1.
            s = (l > 0.5f) ? d / (2.0f - max - min) : d / (max + min);
            // Hue is measured in sixths of the circle from whichever channel is largest; when
            // channels tie for largest, the later branches pick green or blue. Adding 6 for red
            // lifts a negative sixth back into range before the division by 6.
            if (r > g && r > b)
                h = (g - b) / d + (g < b ? 6.0f : 0.0f);
            else if (g > b)
                h = (b - r) / d + 2.0f;
            else
                h = (r - g) / d + 4.0f;
            h /= 6.0f;
        }
        return new float[]{h, s, l};
    }

    /**
     * Inverse of rgbToHsl. Channels are truncated rather than rounded, so lightness 0.5 with no
     * saturation gives 127, not 128.
     */
    public static int[] hslToRgb(float h, float s, float l)
    {
        float r, g, b;

        if (s == 0) {
            r = g = b = l;
        }
        else {
            // q and p are the highest and lowest channel values for this lightness and saturation;
            // red samples the hue a third of the circle ahead and blue a third behind.
            float q = l < 0.5 ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;

            r = hueToRgb(p, q, h + 1/3f);
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - 1/3f);
        }

        return new int[] { (int)(r*255), (int)(g*255), (int)(b*255) };
    }

    /**
     * The inputs from hslToRgb lie within -1/3..4/3, so one shift puts t into 0..1. The channel
     * then rises from p to q over the first sixth, stays at q until one half, falls back to p by
     * two thirds, and stays at p after that.
     */
    public static float hueToRgb(float p, float q, float t)
    {
        if (t < 0f) t += 1f;
        if (t > 1f) t -= 1f;
        if (t < 1/6f) return p + (q - p) * 6f * t;
        if (t < 1/2f) return q;
        if (t < 2/3f) return p + (q - p) * (2/3f - t) * 6f;
        return p;
    }

    /**
     * The bracketed expression is divided by 4.184 (kilojoules per kilocalorie) and multiplied by
     * 60 × hours, which is the workout length in minutes. Example: male, 30 years, 80 kg, 150 bpm,
     * 1800 s and correction 1 gives 61.49 / 4.184 ≈ 14.70, times 30, ≈ 440.9, returned as 440. A
     * negative result is returned as 0, and fractions are truncated.
     */
    public static int calcCaloriesBurned(float age,
            double weightInKg,
            int averageBpm,
            float workoutDurationInSeconds,
            boolean male,
            double kcalCorrection)
    {
        float calsBurned;
        float workoutDurationInHours = workoutDurationInSeconds / 3600f;
        if (male)
        {
            // for males
            calsBurned = (((0.6309f * averageBpm) - 55.0969f + (0.1988f * (float) weightInKg) + (0.2017f * age)) / 4.184f) *
                    60f * workoutDurationInHours;
        }
        else
        {
            // for females
            calsBurned = (((0.4472f * averageBpm) - 20.4022f - (0.1263f * (float) weightInKg) + (0.074f * age)) / 4.184f) *
                    60f * workoutDurationInHours;
        }

        calsBurned = (float) (calsBurned * kcalCorrection);
        return (int) (calsBurned < 0 ? 0 : calsBurned);
    }

    /**
     * Text that does not parse returns defaultValue. A null string makes Double.valueOf throw
     * NullPointerException, which is not caught.
     */
    public static double stringToDouble(String d, double defaultValue)
    {
        try
        {
            return Double.valueOf(d);
        }
        catch (NumberFormatException e) {}
        return defaultValue;
    }

    /**
     * Null, decimal text such as "3.5" and out-of-range numbers all raise NumberFormatException
     * and return defaultValue; a parsed int is widened to float.
     */
    public static float stringToInt(String d, float defaultValue)
    {
        try
        {
            return Integer.valueOf(d);
        }
        catch (NumberFormatException e) {}
        return defaultValue;
    }

    /**
     * Negative places are treated as 0. The BigDecimal holds the exact binary value of the double
     * and rounds half up, so round(1.25, 1) gives 1.3.
     */
    public static double round(double value, int places)
    {
        if (places < 0)
        {
            places = 0;
        }

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * On an emulator this returns true whatever the feature flag says.
     */
    public static boolean isBleCapableDevice(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ||
               isRunningInEmulator();
    }

    /**
     * A null adapter, meaning no Bluetooth hardware, gives false except on an emulator.
     */
    public static boolean isBluetoothEnabled(Context context)
    {
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        return (btAdapter != null && btAdapter.isEnabled()) || isRunningInEmulator(); // Not handling BT-off for emulator
    }

    /**
     * Writes the header line, then one value per line, each followed by a comma and CRLF: header
     * "bpm" with data [72, 75] gives "bpm\r\n72,\r\n75,\r\n". A null context or an empty filename
     * returns null and writes nothing; otherwise the file goes in the app's external Downloads
     * directory and replaces any file of the same name.
     */
    public static File createTempWorkoutCsvFile(String filename, String columnHeaders, List<Integer> data, Context context) throws IOException
    {
        File outFile = null;
        if (context != null && !TextUtils.isEmpty(filename))
        {
            StringBuilder builder = new StringBuilder();
            builder.append(columnHeaders);
            builder.append("\r\n");
            for (Integer dp : data)
            {
                builder.append(dp);
                builder.append(",\r\n");
            }

            String csvString = builder.toString();

            File path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            outFile = new File(path, filename);
            // The whole text is built in memory first, so it is written with a single print.
            FileOutputStream fos = new FileOutputStream(outFile);
            PrintWriter writer = new PrintWriter(fos);
            writer.print(csvString);
            writer.flush();
            // The flush above has to come first, because closing the underlying stream does not
            // push out characters still buffered in the PrintWriter.
            fos.close();
        }

        return outFile;
    }

    /**
     * Deletes only the top-level entries of the cache directory; File.delete returns false for a
     * directory that is not empty, and that result is ignored. A null context does nothing.
     */
    public static void cleanCacheDir(Context context)
    {
        if (context != null)
        {
            File[] files = context.getCacheDir().listFiles();
            for (File file : files)
            {
                file.delete();
            }
        }
    }
}
