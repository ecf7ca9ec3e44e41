/*
 * Shows and edits the voice feedback settings held in the inherited userSettings: a master switch,
 * volume, two triggers (heart-rate zone change and regular intervals) and which metrics are
 * spoken. onCreate caches two text colours, sets up the toolbar, binds every view to the single
 * onClick handler, copies the settings into the widgets and greys out what does not apply. Each
 * click writes straight into userSettings and refreshes the affected summary or enabled state. In
 * onPause the settings are saved and hrmManager receives a TtsSettings built from them. Free
 * members cannot switch voice feedback on and get an upgrade dialog instead.
 */
package co.lantavio.motifit.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.data.TtsSettings;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;

import timber.log.Timber;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class VoiceFeedbackSettingsActivity extends BaseWorkoutActivity  implements View.OnClickListener {

    /**
     * Colours for active and inactive rows, read from resources in onCreate before any view is
     * updated; getTextColor picks between them.
     */
    private int textColorPrimary, textColorSecondary;
    /**
     * Labels that only change colour and enabled state, plus two summaries that show the current
     * volume and interval.
     */
    private TextView volumeText, volumeSummary, hrZoneChangeText, regularIntervalsText, intervalText, intervalSummary,
            caloriesText, durationText, heartRateText, averageHeartRateText, maxHeartRateText, heartRateZoneText;
    /**
     * One checkbox per boolean setting; enableSwitch is the master box whose stored value gates
     * every other row.
     */
    private CheckBox enableSwitch, hrZoneChangeSwitch, regularIntervalsSwitch, caloriesSwitch,
            durationSwitch, heartRateSwitch, averageHeartRateSwitch, maxHeartRateSwitch, heartRateZoneSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voice_feedback_settings);

        Resources res = getResources();
        textColorPrimary = res.getColor(R.color.primary_text);
        textColorSecondary = res.getColor(R.color.secondary_text);

        // Order matters: bindViews must assign the view fields before loadSettings and
        // updateAllEnabled use them, and the colours above must already be cached.
        setupToolbar();
        bindViews();
        loadSettings();
        updateAllEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Changes made with the boxes and dialogs reach hrmManager only here, when the screen
        // pauses.
        userSettings.saveSettings();
        hrmManager.applyTtsSettings(TtsSettings.fromSettings(userSettings, getResources()));
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.i("VFS - enter");
        // Obtain the shared Tracker instance.
        MotiFitApplication application = (MotiFitApplication) getApplication();
        Tracker mTracker = application.getTracker();

        // When the application has no tracker, no screen view is reported.
        if (mTracker != null) {
            mTracker.setScreenName("VfSettingsActivity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onClick(View v) {
        // The label and the summary of the volume and interval rows open the same dialog, so a tap
        // anywhere on the row works. Any other id only logs a warning.
        switch (v.getId()) {
            case R.id.switchVoiceFeedbackEnable:
                onVoiceFeedbackToggled();
                break;
            case R.id.txtVoiceFeedbackVolumeSummary:
            case R.id.txtVoiceFeedbackVolume:
                showVolumeDialog();
                break;
            case R.id.switchVoiceFeedbackEnableOnHrZoneChange:
                onHrZoneChangeToggled();
                break;
            case R.id.switchVoiceFeedbackAtREgularIntervals:
                onRegularIntervalsToggled();
                break;
            case R.id.txtVoiceFeedbackIntervalSummary:
            case R.id.txtVoiceFeedbackInterval:
                showIntervalDialog();
                break;
            case R.id.switchVoiceFeedbackCalories:
                onCaloriesToggled();
                break;
            case R.id.switchVoiceFeedbackDuration:
                onDurationToggled();
                break;
            case R.id.switchVoiceFeedbackHeartRate:
                onHeartRateToggled();
                break;
            case R.id.switchVoiceFeedbackAverageHeartRate:
                onAverageHeartRateToggled();
                break;
            case R.id.switchVoiceFeedbackMaxHeartRate:
                onMaxHeartRateToggled();
                break;
            case R.id.switchVoiceFeedbackHeartRateZone:
                onHeartRateZoneToggled();
                break;
            default:
                Timber.w("onClick() from unexpected view: %s", v.toString());
                break;
        }
    }

    private void onVoiceFeedbackToggled() {
        // For free members the tap is undone: the box is unchecked again and the stored setting is
        // left as it was.
        if (!isFreeUser()) {
            userSettings.setVoiceFeedback(enableSwitch.isChecked());
        } else {
            AppHelper.showUpgradeDialog(this);
            enableSwitch.setChecked(false);
        }
        updateAllEnabled();
    }

    private void showVolumeDialog() {
        // The picker is wrapped in a FrameLayout with centre gravity so it sits centred in the
        // dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_voice_feedback_title_volume);

        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(100);
        // Volume is stored as a fraction and shown as a percentage: 0.75 appears here as 75, and
        // picking 40 stores 0.4 below. Math.round returns a long for a double, hence the int cast.
        picker.setValue((int) Math.round(userSettings.getVolume() * 100.0));
        FrameLayout np = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        np.addView(picker, params);
        builder.setView(np);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The setting changes only on OK; cancel leaves it untouched.
                userSettings.setVolume(picker.getValue() / 100.0);
                updateVolumeSummary();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // show the dialog
        builder.show();
    }

    private void onHrZoneChangeToggled() {
        userSettings.setVoiceTriggerHrZoneChange(hrZoneChangeSwitch.isChecked());
    }

    private void onRegularIntervalsToggled() {
        userSettings.setVoiceTriggerMinutesEnabled(regularIntervalsSwitch.isChecked());
        // Only the interval row depends on this box, so just that row is refreshed.
        updateIntervalEnabled();
    }

    /**
     * The interval is chosen from 1 to 30 and is read and written through the voice trigger
     * minutes setting.
     */
    private void showIntervalDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_voice_feedback_title_interval);

        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(1);
        picker.setMaxValue(30);
        picker.setValue(userSettings.getVoiceTriggerMinutes());
        FrameLayout np = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        np.addView(picker, params);
        builder.setView(np);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The summary is refreshed at once, so the row shows the new count before the
                // screen is left.
                userSettings.setVoiceTriggerMinutes(picker.getValue());
                updateIntervalSummary();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // show the dialog
        builder.show();
    }

    /**
     * Each metric box writes only its own flag and does not change which views are enabled.
     */
    private void onCaloriesToggled() {
        userSettings.setVoiceMetricsCalories(caloriesSwitch.isChecked());
    }

    private void onDurationToggled() {
        userSettings.setVoiceMetricsDuration(durationSwitch.isChecked());
    }

    private void onHeartRateToggled() { userSettings.setVoiceMetricsHeartRate(heartRateSwitch.isChecked()); }

    private void onAverageHeartRateToggled() {
        userSettings.setVoiceMetricsHeartRateAvg(averageHeartRateSwitch.isChecked());
    }

    private void onMaxHeartRateToggled() {
        userSettings.setVoiceMetricsHeartRateMax(maxHeartRateSwitch.isChecked());
    }

    private void onHeartRateZoneToggled() { userSettings.setVoiceMetricsHeartRateZone(heartRateZoneSwitch.isChecked()); }

    private void setupToolbar() {
        // Setup the toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The up arrow is enabled only when the support action bar is available.
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindViews() {
        // Find views and set listeners so we can respond to user interaction
        enableSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackEnable);
        // Every interactive view uses this activity as its listener, and onClick dispatches on the
        // view id.
        enableSwitch.setOnClickListener(this);
        volumeText = (TextView)findViewById(R.id.txtVoiceFeedbackVolume);
        volumeText.setOnClickListener(this);
        volumeSummary = (TextView)findViewById(R.id.txtVoiceFeedbackVolumeSummary);
        volumeSummary.setOnClickListener(this);
        hrZoneChangeText = (TextView)findViewById(R.id.txtVoiceFeedbackOnHrZoneChange);
        hrZoneChangeSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackEnableOnHrZoneChange);
        hrZoneChangeSwitch.setOnClickListener(this);
        regularIntervalsText = (TextView)findViewById(R.id.txtVoiceFeedbackAtRegularIntervals);
        regularIntervalsSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackAtREgularIntervals);
        regularIntervalsSwitch.setOnClickListener(this);
        intervalText = (TextView)findViewById(R.id.txtVoiceFeedbackInterval);
        intervalText.setOnClickListener(this);
        intervalSummary = (TextView)findViewById(R.id.txtVoiceFeedbackIntervalSummary);
        intervalSummary.setOnClickListener(this);
        caloriesText = (TextView)findViewById(R.id.txtVoiceFeedbackCalories);
        caloriesSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackCalories);
        caloriesSwitch.setOnClickListener(this);
        durationText = (TextView)findViewById(R.id.txtVoiceFeedbackDuration);
        durationSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackDuration);
        durationSwitch.setOnClickListener(this);
        heartRateText = (TextView)findViewById(R.id.txtVoiceFeedbackHeartRate);
        heartRateSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackHeartRate);
        heartRateSwitch.setOnClickListener(this);
        averageHeartRateText = (TextView)findViewById(R.id.txtVoiceFeedbackAverageHeartRate);
        averageHeartRateSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackAverageHeartRate);
        averageHeartRateSwitch.setOnClickListener(this);
        maxHeartRateText = (TextView)findViewById(R.id.txtVoiceFeedbackMaxHeartRate);
        maxHeartRateSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackMaxHeartRate);
        maxHeartRateSwitch.setOnClickListener(this);
        heartRateZoneText = (TextView)findViewById(R.id.txtVoiceFeedbackHeartRateZone);
        heartRateZoneSwitch = (CheckBox)findViewById(R.id.switchVoiceFeedbackHeartRateZone);
        heartRateZoneSwitch.setOnClickListener(this);
    }

    private void loadSettings() {
        Timber.d("loadSettingsForLoggedInUser");
        // Free members see the master box unchecked, whatever the stored setting says.
        if (!isFreeUser()) {
            enableSwitch.setChecked(userSettings.isVoiceFeedback());
        } else {
             enableSwitch.setChecked(false);
        }
        updateVolumeSummary();
        // Each of these boxes reads back the same setting its click handler writes.
        hrZoneChangeSwitch.setChecked(userSettings.isVoiceTriggerHrZoneChange());
        regularIntervalsSwitch.setChecked(userSettings.isVoiceTriggerMinutesEnabled());
        updateIntervalSummary();
        caloriesSwitch.setChecked(userSettings.isVoiceMetricsCalories());
        durationSwitch.setChecked(userSettings.isVoiceMetricsDuration());
        heartRateSwitch.setChecked(userSettings.isVoiceMetricsHeartRate());
        averageHeartRateSwitch.setChecked(userSettings.isVoiceMetricsHeartRateAvg());
        maxHeartRateSwitch.setChecked(userSettings.isVoiceMetricsHeartRateMax());
        heartRateZoneSwitch.setChecked(userSettings.isVoiceMetricsHeartRateZone());
        updateAllEnabled();
    }

    private void updateVolumeSummary() {
        // The stored fraction is rounded to a whole percent for display, so 0.333 shows as 33.
        volumeSummary.setText(String.format(getString(R.string.pref_voice_feedback_summary_volume), (int) Math.round(userSettings.getVolume() * 100.0)));
    }

    private void updateIntervalSummary() {
        int interval = userSettings.getVoiceTriggerMinutes();
        // Counts above one use the formatted text, so 5 appears in it as 5. A count of 1 or less
        // uses the fixed single-interval text.
        if (interval > 1) {
            intervalSummary.setText(String.format(getString(R.string.pref_voice_feedback_summary_interval), interval));
        } else {
            intervalSummary.setText(R.string.pref_voice_feedback_summary_interval_single);
        }
    }

    private void updateIntervalEnabled() {
        // The interval row is active only when voice feedback and regular intervals are both on;
        // with feedback on and intervals off it stays grey.
        boolean intervalEnabled = userSettings.isVoiceFeedback() && userSettings.isVoiceTriggerMinutesEnabled();
        intervalText.setEnabled(intervalEnabled);
        intervalText.setTextColor(getTextColor(intervalEnabled));
        intervalSummary.setEnabled(intervalEnabled);
        intervalSummary.setTextColor(getTextColor(intervalEnabled));
    }

    private void updateAllEnabled() {
        // Reads the stored voice-feedback flag, not the checkbox, to decide whether the other rows
        // are usable.
        boolean enabled = userSettings.isVoiceFeedback();
        int textColor = getTextColor(enabled);

        volumeText.setEnabled(enabled);
        volumeText.setTextColor(textColor);

        volumeSummary.setEnabled(enabled);
        volumeSummary.setTextColor(textColor);

        hrZoneChangeText.setEnabled(enabled);
        hrZoneChangeText.setTextColor(textColor);

        hrZoneChangeSwitch.setEnabled(enabled);

        regularIntervalsText.setEnabled(enabled);
        regularIntervalsText.setTextColor(textColor);

        regularIntervalsSwitch.setEnabled(enabled);

        // The interval row follows a stricter rule of two flags, so it is handled by its own
        // method instead of by enabled alone.
        updateIntervalEnabled();

        caloriesText.setEnabled(enabled);
        caloriesText.setTextColor(textColor);

        caloriesSwitch.setEnabled(enabled);

        durationText.setEnabled(enabled);
        durationText.setTextColor(textColor);

        durationSwitch.setEnabled(enabled);

        heartRateText.setEnabled(enabled);
        heartRateText.setTextColor(textColor);

        heartRateSwitch.setEnabled(enabled);

        averageHeartRateText.setEnabled(enabled);
        averageHeartRateText.setTextColor(textColor);

        averageHeartRateSwitch.setEnabled(enabled);

        maxHeartRateText.setEnabled(enabled);
        maxHeartRateText.setTextColor(textColor);

        maxHeartRateSwitch.setEnabled(enabled);

        heartRateZoneText.setEnabled(enabled);
        heartRateZoneText.setTextColor(textColor);

        heartRateZoneSwitch.setEnabled(enabled);
    }

    // Given the voice feedback setting, pick an appropriate color for a particular view for
    //  enabled/disabled status.
    private int getTextColor(boolean enabled) {
        // Active rows use the primary text colour and inactive rows the secondary one.
        return enabled ? textColorPrimary : textColorSecondary;
    }

    private boolean isFreeUser() {
        // A missing settings object is treated as a free membership.
        return userSettings == null || userSettings.getMembership() == MembershipTypeAndroid.FREE;
    }
}
