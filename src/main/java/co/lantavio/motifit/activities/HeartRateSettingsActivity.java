/*
 * Lets the user configure heart-rate training settings: how the maximum heart rate is derived, the
 * resting rate, the intensity formula, and whether the five zone starts are computed or set by
 * hand. Every control writes through the inherited userSettings object, and onPause saves it.
 * After each change a refresh method redraws the affected views from those settings. The entry
 * points are radio groups, clickable text views and number-picker or text dialogs. setZoneValue
 * keeps zone starts strictly ascending after any edit, including edits forced by a new maximum or
 * resting rate. For free memberships, formula B, the manual maximum, Karvonen intensity and manual
 * zones are refused with an upgrade dialog.
 */
package co.lantavio.motifit.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifitshared.common.HeartRateIntensityFormula;
import co.lantavio.motifitshared.common.MaxHeartRateFormula;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.MotifitConstants;
import co.lantavio.motifitshared.common.WorkoutZone;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import timber.log.Timber;

/**
 * Also serves as the shared click listener for the max and resting heart-rate title and value
 * views, so onClick dispatches on the view id.
 */
public class HeartRateSettingsActivity extends BaseWorkoutActivity implements View.OnClickListener {

    private RadioGroup maxHrFormulaGroup;
    private RadioGroup intensityFormulaGroup;
    private RadioButton maxHrFormulaAButton;
    private RadioButton maxHrFormulaBButton;
    private RadioButton maxHrFormulaManualButton;
    private RadioButton intensityPercentButton;
    private RadioButton intensityKarvonenButton;
    private TextView maxHrTitleView;
    private TextView maxHrValueView;
    private TextView restingHrTitleView;
    private TextView restingHrValueView;
    private TextView intensityDescTopView;
    private TextView intensityDescBottomView;
    private RadioButton zoneAutoButton;
    private RadioButton zoneManualButton;
    private RadioGroup zoneModeGroup;
    /**
     * Zone arrays have six slots so they can be indexed by zone number 1 to 5 directly; slot 0 is
     * never filled or read.
     */
    private TextView[] customZoneValueViews = new TextView[6];
    private TextView[] customZoneNameViews = new TextView[6];

    private Button tribeValuesButton;
    private ImageButton tribeHelpButton;
    private View tribeValuesLayout;
    private SharedPreferences prefs;
    private int primaryTextColor, secondaryTextColor;
    /**
     * Mirrors a stored preference that starts true and is cleared the first time a non-free user
     * switches to manual zones, so the zone-start reset there runs only once.
     */
    private boolean userHasNeverSetCustomZones;
    /**
     * Index 0 stays null; only zones 1 to 5 get names in onCreate, which matches the loops that
     * read this array.
     */
    private final String[] tribeZoneNames = new String[6];
    /**
     * Percent of the effective maximum at which each zone starts, indexed by zone number; the 0 in
     * slot 0 is padding so zone 1 maps to 55%.
     */
    private static final float[] ZONE_PERCENTS = new float[] {0, 55.0f, 65.0f, 75.0f, 85.0f, 95.0f};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_rate_settings);

        // Labels are loaded before any view is built so applyHrTribeZones can use them whenever
        // its button is pressed.
        this.tribeZoneNames[1] = getString(R.string.hr_tribe_zone_1);
        this.tribeZoneNames[2] = getString(R.string.hr_tribe_zone_2);
        this.tribeZoneNames[3] = getString(R.string.hr_tribe_zone_3);
        this.tribeZoneNames[4] = getString(R.string.hr_tribe_zone_4);
        this.tribeZoneNames[5] = getString(R.string.hr_tribe_zone_5);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to true, so a user with no stored flag is treated as never
        // having set custom zones.
        userHasNeverSetCustomZones = prefs.getBoolean("PREFS_USER_HAS_NEVER_SET_CUSTOM_ZONES", true);

        Resources res = getResources();
        primaryTextColor = res.getColor(R.color.primary_text);
        secondaryTextColor = res.getColor(R.color.secondary_text);

        // initViews must run before refreshUi, because every refresh method writes into the view
        // fields that initViews assigns.
        setupToolbar();
        initViews();
        refreshUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Changes made through the userSettings setters on this screen are persisted here when the
        // activity leaves the foreground.
        userSettings.saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.i("CHS - enter");
        // The tracker may be null, so the screen-view hit is only sent when one is available.
        Tracker t = ((MotiFitApplication) getApplication()).getTracker();
        if (t != null) {
            t.setScreenName("HrSettingsActivity");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onClick(View v) {
        // Title and value views share a case, so tapping either the label or the number opens the
        // same picker. refreshFormulaUi disables the max views unless the formula is manual, so
        // the max dialog is only reached in manual mode.
        switch (v.getId()) {
            case R.id.txtMaxHeartRateTitle:
            case R.id.txtMaxHeartRate:
                showMaxHeartRateDialog();
                break;
            case R.id.txtRestingHeartRateTitle:
            case R.id.txtRestingHeartRate:
                showRestingHeartRateDialog();
                break;
        }
    }

    private void setupToolbar() {
        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    private void initViews() {
        // init HR formula (algorithm to calculate our max heart beat rate)
        maxHrFormulaAButton = findViewById(R.id.radioButtonMaxHeartRateFormulaA);
        maxHrFormulaBButton = findViewById(R.id.radioButtonMaxHeartRateFormulaB);
        maxHrFormulaManualButton = findViewById(R.id.radioButtonMaxHeartRateFormulaManual);
        maxHrFormulaGroup = findViewById(R.id.radioGroupMaxHeartRateFormula);
        // These listeners are attached before refreshUi runs, so the setChecked calls in the
        // refresh methods can re-enter the change handlers.
        maxHrFormulaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onMaxHrFormulaChanged();
            }
        });

        // init HR intensity (algorithm to calculate the user's dynamic HR zones)
        intensityPercentButton = findViewById(R.id.radioButtonHeartRateIntensityFormulaPercent);
        intensityKarvonenButton = findViewById(R.id.radioButtonHeartRateIntensityFormulaKarvonen);
        intensityFormulaGroup = findViewById(R.id.radioGroupHeartRateIntensityFormula);
        intensityFormulaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onIntensityFormulaChanged();
            }
        });

        tribeValuesLayout = findViewById(R.id.layoutSetHrTribeValues);
        tribeValuesButton = findViewById(R.id.btnSetHrTribeValues);
        tribeValuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHrTribeZones();
            }
        });
        tribeHelpButton = findViewById(R.id.btnHrTribeHelp);
        tribeHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHrTribeHelp();
            }
        });

        maxHrTitleView = findViewById(R.id.txtMaxHeartRateTitle);
        maxHrTitleView.setOnClickListener(this);

        maxHrValueView = findViewById(R.id.txtMaxHeartRate);
        maxHrValueView.setOnClickListener(this);

        restingHrTitleView = findViewById(R.id.txtRestingHeartRateTitle);
        restingHrTitleView.setOnClickListener(this);

        restingHrValueView = findViewById(R.id.txtRestingHeartRate);
        restingHrValueView.setOnClickListener(this);

        intensityDescTopView = findViewById(R.id.txtHeartRateIntensityDescTop);
        intensityDescBottomView = findViewById(R.id.txtHeartRateIntensityDescBottom);

        // init HR zones (dynamic/calculated by us vs manually/statically set by user)
        zoneAutoButton = findViewById(R.id.radioButtonHeartRateZoneAuto);
        zoneManualButton = findViewById(R.id.radioButtonHeartRateZoneManual);
        zoneModeGroup = findViewById(R.id.radioGroupHeartRateZoneAutoOrManual);
        zoneModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onZoneModeChanged();
            }
        });

        customZoneNameViews[5] = findViewById(R.id.txtNameCustomZone5);
        customZoneNameViews[4] = findViewById(R.id.txtNameCustomZone4);
        customZoneNameViews[3] = findViewById(R.id.txtNameCustomZone3);
        customZoneNameViews[2] = findViewById(R.id.txtNameCustomZone2);
        customZoneNameViews[1] = findViewById(R.id.txtNameCustomZone1);

        customZoneValueViews[5] = findViewById(R.id.txtValCustomZone5);
        customZoneValueViews[4] = findViewById(R.id.txtValCustomZone4);
        customZoneValueViews[3] = findViewById(R.id.txtValCustomZone3);
        customZoneValueViews[2] = findViewById(R.id.txtValCustomZone2);
        customZoneValueViews[1] = findViewById(R.id.txtValCustomZone1);

        // zoneNumber is copied into a final local so each anonymous listener captures its own
        // zone, 1 to 5, rather than the changing loop variable.
        for (int zoneIndex = 1; zoneIndex <= 5; zoneIndex++) {
            final int zoneNumber = zoneIndex;
            customZoneNameViews[zoneNumber].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCustomZoneNameDialog(zoneNumber);
                }
            });
            customZoneValueViews[zoneNumber].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCustomZoneValueDialog(zoneNumber);
                }
            });
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden layout takes no space.
     */
    private void setTribeValuesVisible(boolean isVisible) {
        tribeValuesLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Overwrites all five zone starts and labels with fixed percentages of the effective maximum.
     * For example, with a maximum of 190 the starts become 104, 123, 142, 161 and 180, each
     * truncated by the int cast. The starts are written directly rather than through setZoneValue,
     * since the percentages already ascend.
     */
    private void applyHrTribeZones() {
        Timber.i("CHS - setting zones to HRTRIBE values with user max = %s", userSettings.getEffectiveMaxHeartRate());
        float effectiveMax = userSettings.getEffectiveMaxHeartRate();

        for (int zone = 1; zone <= 5; zone++) {
            int zoneStart = (int)(effectiveMax * (ZONE_PERCENTS[zone] / 100.0f));
            userSettings.setZoneStartByIndex(zone, zoneStart);
            userSettings.setZoneLabel(zone, this.tribeZoneNames[zone]);
        }

        refreshZonesUi();
    }

    private void openHrTribeHelp() {

        AppHelper.openUrl(this, "http://www.hrtribe.training/braking-down-the-zones/");

    }

    /**
     * Only buttons A, B and manual are checked here. When a free member picks B or manual,
     * checking A fires this group's listener again, so a nested call stores formula A before this
     * call continues.
     */
    private void onMaxHrFormulaChanged() {
        if (maxHrFormulaAButton.isChecked()) {
            Timber.i("CHS - set formula A");
            userSettings.setMaxHeartRateFormula(MaxHeartRateFormula.A);
        } else if (maxHrFormulaBButton.isChecked()) {
            if (!isFreeMembership()) {
                Timber.i("CHS - set formula B");
                userSettings.setMaxHeartRateFormula(MaxHeartRateFormula.B);
            } else {
                maxHrFormulaAButton.setChecked(true);
                AppHelper.showUpgradeDialog(this);
            }
        } else if (maxHrFormulaManualButton.isChecked()) {
            if (!isFreeMembership()) {
                Timber.i("CHS - set manual");
                userSettings.setMaxHeartRateFormula(MaxHeartRateFormula.MANUAL);
            } else {
                maxHrFormulaAButton.setChecked(true);
                AppHelper.showUpgradeDialog(this);
            }
        }

        // make sure our red line zone isn't out of whack
        int newMaxHr = userSettings.getEffectiveMaxHeartRate();
        int currentRedLineZone = userSettings.getStoredZoneStart(WorkoutZone.RED_LINE);
        if (newMaxHr < currentRedLineZone) {
            setZoneValue(userSettings.getEffectiveMaxHeartRate(), 5);
        }

        refreshFormulaUi();
        refreshZonesUi();
    }

    /**
     * Any state other than the percent button counts as a Karvonen request. A free member is
     * switched back to percent, which re-enters this handler through the group listener.
     */
    private void onIntensityFormulaChanged() {
        if (intensityPercentButton.isChecked()) {
            Timber.i("CHS - set percent MHR");
            userSettings.setIntensityFormula(HeartRateIntensityFormula.PERCENT_OF_MHR);
        } else if (!isFreeMembership()) {
            Timber.i("CHS - set karvonen");
            userSettings.setIntensityFormula(HeartRateIntensityFormula.KARVONEN);
        } else {
            intensityPercentButton.setChecked(true);
            AppHelper.showUpgradeDialog(this);
        }

        refreshIntensityUi();
    }

    private void showMaxHeartRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_heart_rate_max_title);

        // The picker spans 130 to 224 and starts at the current effective maximum.
        final NumberPicker picker  = new NumberPicker(this);
        picker.setMinValue(130);
        picker.setMaxValue(224);
        picker.setValue(this.userSettings.getEffectiveMaxHeartRate());

        FrameLayout layout = new FrameLayout(this);
        layout.addView(
                picker,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));

        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                int newValue = picker.getValue();
                Timber.i("CHS - set manual max: %s", newValue);

                // Stores the picked value as the maximum. The screen is only reachable in manual
                // formula mode, as the enabled state of these views enforces.
                userSettings.setMaxHeartRate(newValue);
                refreshFormulaUi();

                // make sure our red line zone isn't out of whack
                int currentRedLineZone = userSettings.getStoredZoneStart(WorkoutZone.RED_LINE);

                // A lower maximum can fall under the red-line start. For example, a new maximum of
                // 170 with red line at 175 moves zone 5 to 170, and the lower zones are pushed
                // down to stay below it.
                if (newValue < currentRedLineZone) {
                    setZoneValue(newValue, 5);
                }
                refreshZonesUi();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showRestingHeartRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_heart_rate_resting_hr);

        final NumberPicker picker  = new NumberPicker(this);
        // The range 35 to 105 matches the bounds refreshRestingHrUi enforces, so the stored value
        // shown here is always in range after the first refresh.
        picker.setMinValue(35);
        picker.setMaxValue(105);
        picker.setValue(this.userSettings.getRestingHeartRate());

        FrameLayout layout = new FrameLayout(this);
        layout.addView(
                picker,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));

        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                int newValue = picker.getValue();
                Timber.i("CHS - set RHR: %s", newValue);

                userSettings.setRestingHeartRate(newValue);
                refreshRestingHrUi();

                // make sure our warm up zone isn't out of whack
                int currentWarmupZone = userSettings.getStoredZoneStart(WorkoutZone.WARM_UP);

                // A resting rate above the warm-up start would invert the zones. For example,
                // resting 75 with warm-up at 70 sets zone 1 to 75, and setZoneValue pushes higher
                // zones up as needed.
                if (newValue > currentWarmupZone) {
                    setZoneValue(newValue, 1);
                }
                refreshZonesUi();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Handles the auto-versus-manual zone group. Auto disables custom zones for every user; manual
     * is granted only to non-free members.
     */
    private void onZoneModeChanged() {
        if (zoneAutoButton.isChecked()) {
            Timber.i("CHS - set custom zones disabled");
            userSettings.setCustomHrZonesEnabled(false);
        } else if (!isFreeMembership()) {
            Timber.i("CHS - set custom zones enabled");
            // On the first switch to manual, the flag is cleared in memory and in preferences
            // before the stored starts are reset, so later switches keep the user's edited zones.
            if (this.userHasNeverSetCustomZones) {
                this.userHasNeverSetCustomZones = false;
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("PREFS_USER_HAS_NEVER_SET_CUSTOM_ZONES", this.userHasNeverSetCustomZones);
                ed.apply();

                userSettings.resetZoneStarts();
            }
            userSettings.setCustomHrZonesEnabled(true);
        } else {
            zoneManualButton.setChecked(true);
            AppHelper.showUpgradeDialog(this);
        }

        refreshZonesUi();
    }

    private void showCustomZoneValueDialog(final int zone) {
        Timber.d("onCustomHrZoneValueClicked(%d)", zone);

        // Zone values can only be edited in manual mode; otherwise a message explains that manual
        // mode is needed.
        if (!this.userSettings.isCustomHrZonesEnabled()) {
            Timber.d("- ignoring, custom zones disabled");
            AppHelper.showMessageDialog(getString(R.string.app_name),
                    getString(R.string.pref_heart_rate_zone_start_message_change_to_manual),
                    this);
            return;
        }

        if (zone < 1 || zone > 5) {
            Timber.e("- invalid zone number: %d", zone);
            return;
        }

        // The bounds leave one beat per neighbouring zone so strict ordering stays possible. For
        // example, with resting 60 and maximum 190, zone 3 may range from 62 to 188: two beats
        // above resting for zones 1 and 2, and two below the maximum for zones 4 and 5.
        int minZone = this.userSettings.getRestingHeartRate() + zone - 1;
        int maxZone = this.userSettings.getEffectiveMaxHeartRate() - (5 - zone);

        int currentZone = this.userSettings.getStoredZoneStartByIndex(zone);

        // A stored start outside the bounds is replaced by the minimum, so the picker opens on a
        // value inside its range.
        if (currentZone < minZone || currentZone > maxZone) {
            currentZone = minZone;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_heart_rate_zone_start);

        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(minZone);
        picker.setMaxValue(maxZone);
        picker.setValue(currentZone);

        FrameLayout layout = new FrameLayout(this);
        layout.addView(
                picker,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));

        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int zoneStart = picker.getValue();
                // Goes through setZoneValue, not a direct store, so neighbouring zones are shifted
                // to keep the order.
                setZoneValue(zoneStart, zone);
                refreshZonesUi();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showCustomZoneNameDialog(final int zone) {

        Timber.d("onCustomHrZoneNameClicked(%d)", zone);

        if (!this.userSettings.isCustomHrZonesEnabled()) {
            Timber.d("- ignoring, custom zones disabled");
            AppHelper.showMessageDialog(getString(R.string.app_name),
                    getString(R.string.pref_heart_rate_zone_name_message_change_to_manual),
                    this);
            return;
        }

        if (zone < 1 || zone > 5) {
            Timber.e("- invalid zone number: %d", zone);
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.pref_heart_rate_zone_name_title);
        // The dialog message shows the zone's default label, formatted into the resource string,
        // so the user can see what it was originally called.
        alert.setMessage(String.format(getResources().getString(R.string.pref_heart_rate_zone_name_default), userSettings.getDefaultZoneLabel(zone)));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // When no label is stored, the default is shown. selectAll lets typing replace the whole
        // name at once.
        String zoneName = this.userSettings.getStoredZoneLabel(zone);
        if (zoneName == null) {
            zoneName = userSettings.getDefaultZoneLabel(zone);
        }
        input.setText(zoneName);
        input.selectAll();

        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // The text is stored as typed, including an empty string.
                userSettings.setZoneLabel(zone, value);
                refreshZonesUi();
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Stores one zone start, then cascades outward so each lower zone ends at least one beat below
     * the next zone and each higher one at least one beat above it. For example, starts 100, 120,
     * 140, 160, 180 with zone 3 set to 115 become 100, 114, 115, 160, 180. Setting zone 3 to 170
     * instead gives 100, 120, 170, 171, 180.
     */
    private void setZoneValue(int value, int zone) {
        Timber.i("CHS - set zone %d = %d", zone, value);

        userSettings.setZoneStartByIndex(zone, value);

        // push lower zones down if necessary
        int compZoneVal = userSettings.getStoredZoneStartByIndex(zone);

        for (int z = zone - 1; z > 0; z--) {
            if (userSettings.getStoredZoneStartByIndex(z) >= compZoneVal) {
                userSettings.setZoneStartByIndex(z, compZoneVal - 1);
            }

            compZoneVal = userSettings.getStoredZoneStartByIndex(z);
        }

        // Resets the base to the edited zone before walking upward, since the downward pass left
        // it at zone 1.
        compZoneVal = userSettings.getStoredZoneStartByIndex(zone);

        // push upper zones up if necessary
        for (int z = zone + 1; z <= 5; z++) {
            if (userSettings.getStoredZoneStartByIndex(z) <= compZoneVal) {
                userSettings.setZoneStartByIndex(z, compZoneVal + 1);
            }

            compZoneVal = userSettings.getStoredZoneStartByIndex(z);
        }
    }

    private void refreshUi() {
        Timber.d("refreshUiFromUserSettings");

        // Each part redraws from userSettings, so this can run after any combination of changes.
        refreshFormulaUi();
        refreshRestingHrUi();
        refreshIntensityUi();
        refreshZonesUi();
    }

    private void refreshFormulaUi() {
        // 1 means the max views are locked; only the manual formula sets it to 0 and so enables
        // them.
        int maxHrLocked = 1;
        if (this.userSettings.getMaxHeartRateFormula() == MaxHeartRateFormula.A) {
            this.maxHrFormulaAButton.setChecked(true);
            maxHrLocked = 1;
        } else if (this.userSettings.getMaxHeartRateFormula() == MaxHeartRateFormula.B) {
            this.maxHrFormulaBButton.setChecked(true);
            maxHrLocked = 1;
        } else if (this.userSettings.getMaxHeartRateFormula() == MaxHeartRateFormula.MANUAL) {
            this.maxHrFormulaManualButton.setChecked(true);
            maxHrLocked = 0;
        }

        maxHrTitleView.setTextColor(getZoneTextColor(maxHrLocked == 0));
        maxHrTitleView.setEnabled(maxHrLocked == 0);
        maxHrValueView.setEnabled(maxHrLocked == 0);
        maxHrValueView.setTextColor(getZoneTextColor(maxHrLocked == 0));
        // Shows the effective maximum, whichever formula is selected.
        maxHrValueView.setText(Integer.toString(this.userSettings.getEffectiveMaxHeartRate()));
    }

    private void refreshRestingHrUi() {
        int rhr = this.userSettings.getRestingHeartRate();
        // An out-of-range stored value is replaced by the default and written back. This keeps it
        // within the resting picker's 35 to 105 range.
        if (rhr < 35 || rhr > 105) {
            rhr = MotifitConstants.DEFAULT_USER_RESTING_HEART_RATE;
            this.userSettings.setRestingHeartRate(rhr);
        }
        restingHrValueView.setText(Integer.toString(rhr));
    }

    private void refreshIntensityUi() {
        // Any formula other than percent of maximum is shown as Karvonen, with its two description
        // texts.
        if (this.userSettings.getIntensityFormula() == HeartRateIntensityFormula.PERCENT_OF_MHR) {
            intensityPercentButton.setChecked(true);
            intensityDescTopView.setText(getString(R.string.pref_heart_rate_percent_of_mhr_desc));
            intensityDescBottomView.setText(getString(R.string.pref_heart_rate_percent_of_mhr_desc2));
        } else {
            intensityKarvonenButton.setChecked(true);
            intensityDescTopView.setText(getString(R.string.pref_heart_rate_karvonen_desc));
            intensityDescBottomView.setText(getString(R.string.pref_heart_rate_karvonen_desc2));
        }
    }

    private void refreshZonesUi() {
        if (this.userSettings.isCustomHrZonesEnabled()) {
            this.zoneManualButton.setChecked(true);
        } else {
            this.zoneAutoButton.setChecked(true);
        }

        // Reads getZoneStart and getZoneLabel rather than the stored variants, the values this
        // screen shows in both auto and manual mode.
        for (int zone = 1; zone <= 5; zone++) {
            customZoneValueViews[zone].setText(Integer.toString(this.userSettings.getZoneStart(zone)));
            customZoneNameViews[zone].setText(this.userSettings.getZoneLabel(zone));
        }

        // The preset-zones layout is only shown while manual zones are selected, because its
        // values are only used there.
        setTribeValuesVisible(this.zoneManualButton.isChecked());
    }

    private int getZoneTextColor(boolean isEnabled) {
        return isEnabled ? primaryTextColor : secondaryTextColor;
    }

    private boolean isFreeMembership() {
        // A missing userSettings is treated as a free membership, so paid options stay locked.
        return userSettings == null || userSettings.getMembership() == MembershipTypeAndroid.FREE;
    }
}
