/*
 * Builds list rows for heart-rate sensors. One entry is a marker whose name equals the "tap to
 * scan again" string; its row shows only the rescan text and a searching icon. Every other entry
 * shows its name, a connect or disconnect label, heart rate and battery icon, chosen by whether
 * the sensor is connected, connecting or idle. Rows are recycled, so each branch sets the
 * visibility of the views it shows back to a known state.
 */
package co.lantavio.motifit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifitshared.common.HrmSensor;

import java.util.ArrayList;

/**
 * A customized array adapter to support building a list view of bluetooth LE sensors.
 * It displays the sensor name, its connection state, heart rate and battery level.
 */
public class SensorListAdapter extends ArrayAdapter<HrmSensor> {

    /**
     * Used only to resolve string resources; it is the same context handed to the superclass.
     */
    private Context context = null;

    public SensorListAdapter(Context context, ArrayList<HrmSensor> sensors) {
        super(context, R.layout.sensor_list_item, sensors);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout view;
        // A new row is an empty LinearLayout with the item layout inflated into it, since
        // attachToRoot is true. So every row, new or recycled, can be cast back to LinearLayout.
        if (convertView == null) {
            view = new LinearLayout(getContext());
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.sensor_list_item, view, true);
        } else {
            view = (LinearLayout) convertView;
        }

        HrmSensor sensor = getItem(position);

        TextView txtName = (TextView)view.findViewById(R.id.txtSensorName);
        txtName.setText(sensor.getName());

        ImageView imageViewConnection = (ImageView)view.findViewById(R.id.imageViewConnectionStatus);
        ImageView imageViewBattery = (ImageView)view.findViewById(R.id.imageViewBatteryLevel);
        TextView txtConnectOrDisconnect = (TextView)view.findViewById(R.id.txtConnectOrDisconnect);
        TextView txtHeartRateLabel = (TextView)view.findViewById(R.id.txtHeartRateLabel);
        TextView txtHeartRate = (TextView)view.findViewById(R.id.txtHeartRate);
        TextView txtScanAgain = (TextView)view.findViewById(R.id.txtScanAgain);

        // The marker entry is found by comparing names with a localized string. A real sensor
        // reporting that exact name would be drawn as the rescan row.
        if (sensor.getName().equals(context.getString(R.string.pref_sensor_tap_to_scan_again))) {
            // hide a good chunk of the ui for singling out the clickable scan only option
            imageViewConnection.setImageResource(R.mipmap.ic_bluetooth_searching_grey600_24dp);

            imageViewBattery.setVisibility(View.GONE);
            txtName.setVisibility(View.GONE);
            txtConnectOrDisconnect.setVisibility(View.GONE);
            txtHeartRateLabel.setVisibility(View.GONE);
            txtHeartRate.setVisibility(View.GONE);

            // display the text for a rescan by itself
            txtScanAgain.setVisibility(View.VISIBLE);
        }
        else {
            // These views may have been hidden when this recycled row last showed the marker, so
            // they are made visible again here.
            txtScanAgain.setVisibility(View.GONE);

            txtName.setVisibility(View.VISIBLE);
            txtConnectOrDisconnect.setVisibility(View.VISIBLE);
            txtHeartRateLabel.setVisibility(View.VISIBLE);
            txtHeartRate.setVisibility(View.VISIBLE);

            if (sensor.isConnected()) {
                imageViewConnection.setImageResource(R.mipmap.ic_favorite_red_24dp);

                txtConnectOrDisconnect.setText(context.getString(R.string.disconnect));

                // A reading of 0 or less leaves the text untouched. The row then keeps whatever it
                // showed before, including a value left over from a recycled row.
                if (sensor.getHeartRate() > 0) {
                    txtHeartRate.setText(Integer.toString(sensor.getHeartRate()));
                }

                // The checks go from the highest threshold down, and the first match wins. For
                // example, 85 gets the 80 icon, 25 gets the 20 icon, 10 gets the alert icon, and 0
                // or below gets the unknown icon.
                if (sensor.getBatteryLevel() >= 95) {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_full_grey600_24dp);
                } else if (sensor.getBatteryLevel() >= 90) {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_90_grey600_24dp);
                } else if (sensor.getBatteryLevel() >= 80) {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_80_grey600_24dp);
                } else if (sensor.getBatteryLevel() >= 60) {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_60_grey600_24dp);
                } else if (sensor.getBatteryLevel() >= 50) {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_50_grey600_24dp);
                } else if (sensor.getBatteryLevel() >= 30) {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_30_grey600_24dp);
                } else if (sensor.getBatteryLevel() >= 20) {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_20_grey600_24dp);
                } else if (sensor.getBatteryLevel() > 0) {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_alert_grey600_24dp);
                } else {
                    imageViewBattery.setImageResource(R.mipmap.ic_battery_unknown_grey600_24dp);
                }

                // The battery icon is shown only while connected; the other two states hide it.
                imageViewBattery.setVisibility(View.VISIBLE);
            } else if (sensor.isConnecting()) {
                imageViewConnection.setImageResource(R.mipmap.ic_favorite_grey600_24dp);

                // INVISIBLE rather than GONE keeps the battery icon's space, so the row layout
                // does not shift while connecting.
                imageViewBattery.setVisibility(View.INVISIBLE);
                txtConnectOrDisconnect.setText(context.getString(R.string.connecting));
                // The heart-rate text is cleared so a recycled row does not show a stale reading
                // from another sensor.
                txtHeartRate.setText("");

            } else {
                imageViewConnection.setImageResource(R.mipmap.ic_favorite_grey600_24dp);

                imageViewBattery.setVisibility(View.INVISIBLE);
                // An idle sensor gets the "connect" label; the same view reads "disconnect" when
                // connected and "connecting" while connecting.
                txtConnectOrDisconnect.setText(context.getString(R.string.connect));
                txtHeartRate.setText("");
            }
        }

        return view;
    }
}
