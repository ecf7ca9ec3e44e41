package co.lantavio.motifit.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.MembershipActivity;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifitshared.common.Utils;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

/**
 * Static helpers shared by the screens: dialogs, mail, web and store pages, and debug log upkeep.
 */
public class AppHelper {

    // Debug log lines older than this are purged.
    private static final long DEBUG_LOG_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    // Most recent debug log lines put into a bug report.
    private static final int BUG_REPORT_LOG_LINES = 300;

    /**
     * The last part of the store's public key; setupBilling appends it after its own parts.
     */
    public static String getPublicKey() {
        return "";
    }

    /**
     * False on an emulator, where Google Fit is left alone.
     */
    public static boolean isRealDevice() {
        return !Utils.isRunningInEmulator();
    }

    public static void showMessageDialog(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Like showMessageDialog, for callbacks that may come after the activity is gone (null).
     */
    public static void showAlert(String title, String message, Context context) {
        if (context == null) {
            return;
        }
        showMessageDialog(title, message, context);
    }

    /**
     * Offers an upgrade with the given reason; accepting opens the membership screen.
     */
    public static void showAppDialog(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.drawer_title_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, MembershipActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void showUpgradeDialog(Activity activity) {
        showAppDialog(activity, activity.getString(R.string.upgrade_to_enable_feature));
    }

    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void openWebsite(Activity activity) {
        openUrl(activity, activity.getString(R.string.app_website_url));
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app is there.
     */
    public static void openMarketPage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        }
    }

    public static void rateApp(Activity activity) {
        openMarketPage(activity);
    }

    /**
     * Hands a mail to the user's mail app. Returns false when no app can send it.
     */
    public static boolean sendEmail(String to, String subject, String body, File attachment, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (to != null && !to.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(Intent.createChooser(intent, subject));
        return true;
    }

    public static void sendFeedback(Activity activity) {
        mailToSupport(activity, R.string.feedback_email_subject, describeDevice(activity));
    }

    public static void sendFeedbackEmail(Activity activity) {
        sendFeedback(activity);
    }

    /**
     * Mails the device, the user's settings and the most recent debug log lines.
     */
    public static void reportBug(Activity activity) {
        StringBuilder body = new StringBuilder(describeDevice(activity));
        body.append(((MotiFitApplication) activity.getApplication()).getDataManager().describeUser());
        body.append("\nLog:\n");
        for (String line : readRecentDebugLog(activity.getContentResolver())) {
            body.append(line).append('\n');
        }
        mailToSupport(activity, R.string.bug_report_email_subject, body.toString());
    }

    /**
     * Deletes the debug log lines older than DEBUG_LOG_MAX_AGE_MS. Runs a database write, so
     * call it off the main thread.
     */
    public static void deleteOldDebugLogEntries(ContentResolver resolver) {
        long cutoff = System.currentTimeMillis() - DEBUG_LOG_MAX_AGE_MS;
        resolver.delete(WorkoutContentProvider.DEBUG_LOGS_URI, "TimeStampMs<?", new String[]{String.valueOf(cutoff)});
    }

    private static void mailToSupport(Activity activity, int subjectId, String body) {
        String subject = activity.getString(subjectId, activity.getString(R.string.app_name));
        if (!sendEmail(activity.getString(R.string.feedback_email_address), subject, body, null, activity)) {
            showMessageDialog(activity.getString(R.string.error), activity.getString(R.string.error_no_email_application), activity);
        }
    }

    private static String describeDevice(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always there.
        }
        return String.format("\n\nApp version: %s\nDevice: %s %s\nAndroid: %s\n\n",
                version, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
    }

    private static LinkedList<String> readRecentDebugLog(ContentResolver resolver) {
        LinkedList<String> lines = new LinkedList<>();
        Uri uri = WorkoutContentProvider.DEBUG_LOGS_URI.buildUpon()
                .appendQueryParameter("limit", String.valueOf(BUG_REPORT_LOG_LINES)).build();
        Cursor cursor = resolver.query(uri, new String[]{"TimeStampMs", "Message"}, null, null, "_id DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                lines.addFirst(Utils.toStorageDateFormat(new Date(cursor.getLong(0))) + " " + cursor.getString(1));
            }
            cursor.close();
        }
        return lines;
    }
}
