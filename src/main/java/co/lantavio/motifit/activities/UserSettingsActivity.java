package co.lantavio.motifit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifit.fragments.PictureSourceDialogFragment;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * The user's settings: profile, units, Google Fit, workout screen options and the preferred sensor,
 * with entries to the heart rate and voice feedback settings. Returns RESULT_OK with
 * ARG_GO_TO_LOG_IN when the user asks to log in.
 */
public class UserSettingsActivity extends BaseWorkoutActivity implements View.OnClickListener,
        PictureSourceDialogFragment.PictureSourceListener {

    private static final int REQUEST_TAKE_PICTURE = 120;
    private static final int REQUEST_SELECT_PICTURE = 121;

    private TextView accountText;
    private ImageView pictureView;
    private RadioButton maleButton;
    private RadioButton femaleButton;
    private TextView birthDateText;
    private TextView weightText;
    private CheckBox metricBox;
    private TextView kcalCorrectionText;
    private CheckBox googleFitBox;
    private CheckBox autoLockBox;
    private CheckBox screenLockBox;
    private TextView graphUpdateText;
    private TextView graphFilterText;
    private CheckBox intensityHaloBox;
    private CheckBox intensityZoneChartBox;
    private TextView sensorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        accountText = (TextView) findViewById(R.id.txtSettingsAccount);
        pictureView = (ImageView) findViewById(R.id.imgSettingsUserPicture);
        maleButton = (RadioButton) findViewById(R.id.radioSettingsMale);
        femaleButton = (RadioButton) findViewById(R.id.radioSettingsFemale);
        birthDateText = (TextView) findViewById(R.id.txtSettingsBirthDate);
        weightText = (TextView) findViewById(R.id.txtSettingsWeight);
        metricBox = (CheckBox) findViewById(R.id.chkSettingsMetric);
        kcalCorrectionText = (TextView) findViewById(R.id.txtSettingsKcalCorrection);
        googleFitBox = (CheckBox) findViewById(R.id.chkSettingsGoogleFit);
        autoLockBox = (CheckBox) findViewById(R.id.chkSettingsAutoLock);
        screenLockBox = (CheckBox) findViewById(R.id.chkSettingsScreenLock);
        graphUpdateText = (TextView) findViewById(R.id.txtSettingsGraphUpdate);
        graphFilterText = (TextView) findViewById(R.id.txtSettingsGraphFilter);
        intensityHaloBox = (CheckBox) findViewById(R.id.chkSettingsIntensityHalo);
        intensityZoneChartBox = (CheckBox) findViewById(R.id.chkSettingsIntensityZoneChart);
        sensorText = (TextView) findViewById(R.id.txtSettingsSensor);

        int[] clickable = {R.id.txtSettingsAccount, R.id.imgSettingsUserPicture, R.id.radioSettingsMale,
                R.id.radioSettingsFemale, R.id.txtSettingsBirthDate, R.id.txtSettingsWeight, R.id.chkSettingsMetric,
                R.id.txtSettingsKcalCorrection, R.id.chkSettingsGoogleFit, R.id.chkSettingsAutoLock,
                R.id.chkSettingsScreenLock, R.id.txtSettingsGraphUpdate, R.id.txtSettingsGraphFilter,
                R.id.chkSettingsIntensityHalo, R.id.chkSettingsIntensityZoneChart, R.id.txtSettingsSensor,
                R.id.txtSettingsHeartRate, R.id.txtSettingsVoiceFeedback};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }

        refreshUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        userSettings.saveSettings();
        sendUserSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtSettingsAccount:
                Intent result = new Intent();
                result.putExtra("ARG_GO_TO_LOG_IN", true);
                setResult(Activity.RESULT_OK, result);
                finish();
                break;
            case R.id.imgSettingsUserPicture:
                PictureSourceDialogFragment.newInstance().show(getFragmentManager(), "PictureSourceDialogFragment");
                break;
            case R.id.radioSettingsMale:
            case R.id.radioSettingsFemale:
                userSettings.setMale(maleButton.isChecked());
                break;
            case R.id.txtSettingsBirthDate:
                showBirthDateDialog();
                break;
            case R.id.txtSettingsWeight:
                showWeightDialog();
                break;
            case R.id.chkSettingsMetric:
                userSettings.setMetric(metricBox.isChecked());
                break;
            case R.id.txtSettingsKcalCorrection:
                showNumberDialog(R.string.settings_kcal_correction, 1, 200,
                        (int) Math.round(userSettings.getKcalCorrection() * 100), new NumberListener() {
                            @Override
                            public void onNumber(int value) {
                                userSettings.setKcalCorrection(value / 100.0);
                            }
                        });
                break;
            case R.id.chkSettingsGoogleFit:
                if (googleFitBox.isChecked() && userSettings.getMembership() == MembershipTypeAndroid.FREE) {
                    AppHelper.showUpgradeDialog(this);
                    googleFitBox.setChecked(false);
                } else {
                    userSettings.setGoogleFitEnabled(googleFitBox.isChecked());
                }
                break;
            case R.id.chkSettingsAutoLock:
                userSettings.setWorkoutLocked(autoLockBox.isChecked());
                break;
            case R.id.chkSettingsScreenLock:
                userSettings.setScreenLock(screenLockBox.isChecked());
                break;
            case R.id.txtSettingsGraphUpdate:
                showNumberDialog(R.string.settings_graph_update, 1, 300, userSettings.getGraphUpdate(), new NumberListener() {
                    @Override
                    public void onNumber(int value) {
                        userSettings.setGraphUpdate(value);
                    }
                });
                break;
            case R.id.txtSettingsGraphFilter:
                showNumberDialog(R.string.settings_graph_filter, 1, 60, userSettings.getGraphFilter(), new NumberListener() {
                    @Override
                    public void onNumber(int value) {
                        userSettings.setGraphFilter(value);
                    }
                });
                break;
            case R.id.chkSettingsIntensityHalo:
                userSettings.setShowIntensityInHalo(intensityHaloBox.isChecked());
                break;
            case R.id.chkSettingsIntensityZoneChart:
                userSettings.setShowIntensityInZoneChart(intensityZoneChartBox.isChecked());
                break;
            case R.id.txtSettingsSensor:
                // Forgetting the sensor makes the next workout ask for one.
                userSettings.setPreferredSensor("");
                break;
            case R.id.txtSettingsHeartRate:
                startActivity(new Intent(this, HeartRateSettingsActivity.class));
                break;
            case R.id.txtSettingsVoiceFeedback:
                startActivity(new Intent(this, VoiceFeedbackSettingsActivity.class));
                break;
            default:
                Timber.w("Unexpected click event for view. ID = %s", view.getId());
                break;
        }
        refreshUi();
    }

    @Override
    public void onTakePicture() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PICTURE);
        } catch (android.content.ActivityNotFoundException e) {
            Timber.i("US - no camera activity");
        }
    }

    @Override
    public void onSelectPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_SELECT_PICTURE);
        } catch (android.content.ActivityNotFoundException e) {
            Timber.i("US - no picture picker activity");
        }
    }

    @Override
    public void onDeletePicture() {
        userSettings.setPhoto(null);
        refreshUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PICTURE || requestCode == REQUEST_SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bitmap picture = null;
                try {
                    if (requestCode == REQUEST_TAKE_PICTURE) {
                        picture = (Bitmap) data.getExtras().get("data");
                    } else {
                        InputStream input = getContentResolver().openInputStream(data.getData());
                        picture = BitmapFactory.decodeStream(input);
                        input.close();
                    }
                } catch (Exception e) {
                    Timber.w("Failed to read the picture: %s", e.toString());
                }
                if (picture != null) {
                    savePicture(picture);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Scales the picture down and stores it as the profile photo.
     */
    private void savePicture(Bitmap picture) {
        int size = 256;
        float scale = Math.min(1f, (float) size / Math.max(picture.getWidth(), picture.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(picture, Math.max(1, (int) (picture.getWidth() * scale)),
                Math.max(1, (int) (picture.getHeight() * scale)), true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        final ParseFile photo = new ParseFile("profile.png", bytes.toByteArray());
        // The profile can only be pinned and saved once its file is on the server.
        photo.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Timber.w("Failed to save the picture: %s", e.getMessage());
                    return;
                }
                userSettings.setPhoto(photo);
                userSettings.saveSettings();
                refreshUi();
            }
        });
    }

    private void refreshUi() {
        String username = userSettings.getUsername();
        accountText.setText(TextUtils.isEmpty(username) ? getString(R.string.action_login) : username);

        Bitmap photo = userSettings.getPhoto();
        if (photo != null) {
            pictureView.setImageBitmap(photo);
        } else {
            pictureView.setImageResource(R.mipmap.ic_motifit_512px);
        }

        maleButton.setChecked(userSettings.isMale());
        femaleButton.setChecked(!userSettings.isMale());
        birthDateText.setText(java.text.DateFormat.getDateInstance().format(userSettings.getBirthDate()));
        boolean kilograms = userSettings.isUsingKilograms();
        weightText.setText(String.format(Locale.getDefault(), "%.1f %s", userSettings.getWeight(),
                getString(kilograms ? R.string.settings_unit_kg : R.string.settings_unit_lb)));
        metricBox.setChecked(kilograms);
        kcalCorrectionText.setText(String.format(Locale.getDefault(), "%d%%",
                Math.round(userSettings.getKcalCorrection() * 100)));
        googleFitBox.setEnabled(userSettings.isLoggedIn());
        googleFitBox.setChecked(userSettings.isGoogleFitEnabled());
        autoLockBox.setChecked(userSettings.isWorkoutLocked());
        screenLockBox.setChecked(userSettings.isScreenLock());
        graphUpdateText.setText(getString(R.string.settings_seconds, userSettings.getGraphUpdate()));
        graphFilterText.setText(Integer.toString(userSettings.getGraphFilter()));
        intensityHaloBox.setChecked(userSettings.isShowIntensityInHalo());
        intensityZoneChartBox.setChecked(userSettings.isShowIntensityInZoneChart());
        String sensor = userSettings.getPreferredSensor();
        sensorText.setText(TextUtils.isEmpty(sensor) ? getString(R.string.settings_sensor_none) : sensor);
    }

    private void showBirthDateDialog() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(userSettings.getBirthDate());
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                Calendar chosen = Calendar.getInstance();
                chosen.clear();
                chosen.set(year, month, day);
                Date birthDate = chosen.getTime();
                userSettings.setBirthDate(birthDate);
                refreshUi();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showWeightDialog() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(String.format(Locale.US, "%.1f", userSettings.getWeight()));
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_weight)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            double weight = Double.parseDouble(input.getText().toString());
                            if (weight > 0) {
                                userSettings.setWeight(weight);
                            }
                        } catch (NumberFormatException e) {
                            Timber.i("US - invalid weight: %s", input.getText());
                        }
                        refreshUi();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private interface NumberListener {
        void onNumber(int value);
    }

    private void showNumberDialog(int titleId, int min, int max, int value, final NumberListener listener) {
        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setView(picker)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNumber(picker.getValue());
                        refreshUi();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
