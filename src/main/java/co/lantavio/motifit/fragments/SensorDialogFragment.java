/*
 * Dialog that scans for heart rate monitors, lists them and lets the user connect or disconnect
 * one by tapping its row, then reports the chosen sensor name to the host. It registers as
 * HrmListener on the controller of the host BaseWorkoutActivity. The controller's callbacks for
 * discovery, scan end, connection changes and data update the adapter rows and enable or disable
 * the OK button. Rows are matched by sensor name throughout. A connect attempt arms a 15 second
 * timeout, which a connection, incoming data, onPause or dismissal cancels.
 */
package co.lantavio.motifit.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.BaseWorkoutActivity;
import co.lantavio.motifit.adapter.SensorListAdapter;
import co.lantavio.motifit.callback.HrmListener;
import co.lantavio.motifit.callback.HrmController;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifitshared.common.HrmSensor;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SensorDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, HrmListener
{
	/**
	 * The latest list from onSensorsDiscovered; it reaches the adapter only in onScanComplete.
	 */
	private List<HrmSensor> sensors = new LinkedList<>();
	private SensorListAdapter sensorAdapter;
	private ListView sensorList;
	private TextView scanStateText;
	private Button okButton;
	private Button cancelButton;

	private Handler connectionTimeoutHandler;
	private HrmController sensorController;
	/**
	 * Read from the arguments in onCreate; replaced by the connected sensor's name when OK is
	 * pressed.
	 */
	private String preferredSensor = "";
	/**
	 * The adapter entry last marked connected; reset to null on disconnect.
	 */
	private HrmSensor connectedSensor;
	/**
	 * True from a connect tap until a connection, disconnect, data or timeout. onDismiss resets
	 * the controller if it is still true.
	 */
	private boolean connecting;

	public SensorDialogFragment()
	{
	}

	public static SensorDialogFragment newInstance(String preferredSensor)
	{
		SensorDialogFragment fragment = new SensorDialogFragment();
		Bundle args = new Bundle();
		args.putString("ARG_PREFERRED_SENSOR", preferredSensor);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// Relies on newInstance having set the arguments bundle.
		preferredSensor = bundle.getString("ARG_PREFERRED_SENSOR");

		connectionTimeoutHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_heart_rate_sensor_dialog, container, false);

		getDialog().setTitle(getString(R.string.pref_sensor_title));

		// The host must be a BaseWorkoutActivity. The listener is registered before startScan
		// below, so scan callbacks reach this dialog.
		sensorController = ((BaseWorkoutActivity) getActivity()).getHrmManager();
		sensorController.setHrmListener(this);
		sensorAdapter = new SensorListAdapter(getActivity(), new ArrayList<HrmSensor>());
		scanStateText = (TextView) view.findViewById(R.id.textViewScanState);
		sensorList = (ListView) view.findViewById(R.id.listViewSensors);
		sensorList.setAdapter(sensorAdapter);
		sensorList.setOnItemClickListener(this);

		okButton = (Button) view.findViewById(R.id.btnSensorDialogOk);
		// Stays disabled until a sensor connects or sends data.
		okButton.setEnabled(false);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Always use connected sensor as preferred
				String connected = getConnectedSensorName();
				if (connected != null)
				{
					preferredSensor = connected;
				}

				try
				{
					// The selection is reported only when the host is attached and implements the
					// listener; the dialog closes either way.
					SensorDialogListener activityRef = (SensorDialogListener) getActivity();
					if (activityRef != null)
					{
						activityRef.onSensorSelected(preferredSensor);
					}
				}
				catch (ClassCastException ex)
				{
					// Activity doesn't implement listener
				}

				dismiss();
			}
		});
		cancelButton = (Button) view.findViewById(R.id.btnSensorDialogCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				dismiss();
			}
		});

		// Runs last because it needs scanStateText and sensorController from above.
		startScan();

		return view;
	}

	/**
	 * The pending timeout is cancelled first so it cannot fire after dismissal. The scan is then
	 * stopped and the listener removed. The controller is reset only if a connection attempt is
	 * still in progress, so an established connection is kept.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		connectionTimeoutHandler.removeCallbacksAndMessages(null);
		sensorController.stop();
		sensorController.removeHrmListener(this);

		if (connecting)
		{
			sensorController.reset();
			connecting = false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops a pending connection timeout from firing while the dialog is paused.
		connectionTimeoutHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The row is identified by the name text it shows, not by its position. The tap-to-scan-again
	 * placeholder restarts the scan, a connected row disconnects and any other row connects. Rows
	 * already connecting ignore taps.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		TextView sensorName = (TextView) view.findViewById(R.id.txtSensorName);
		TextView connectOrDisconnect = (TextView) view.findViewById(R.id.txtConnectOrDisconnect);
		Timber.d("Row clicked for sensor: %s", sensorName.getText());

		HrmSensor device = findSensor(sensorName.getText().toString());
		if (device == null)
		{
			return;
		}

		if (device.isConnecting())
		{
			Timber.d("- already attempting connection, ignoring item click.");
			return;
		}

		// This placeholder is the row onScanComplete adds when nothing was found.
		if (device.getName().equals(getActivity().getString(R.string.pref_sensor_tap_to_scan_again)))
		{
			Timber.i("SD - starting new scan");
			okButton.setEnabled(false);
			startScan();
		}
		else if (device.isConnected())
		{
			// Disconnect
			Timber.i("SD - clicked disconnect");
			okButton.setEnabled(false);
			device.setConnecting(false);
			connecting = false;
			disconnectSensor();
		}
		else
		{
			// Connect
			Timber.i("SD - clicked connect");
			okButton.setEnabled(false);
			scanStateText.setText(getActivity().getString(R.string.pref_sensor_scan_complete));
			connectOrDisconnect.setText(R.string.connecting);
			device.setConnecting(true);
			connecting = true;

			// The scan is stopped before connecting to the chosen sensor.
			sensorController.stop();
			connectToSensor(device);
		}
	}

	/**
	 * Adds only sensors whose names are not already in the adapter. For example, if sensors A and
	 * B were discovered and the adapter holds A, only B is added.
	 */
	@Override
	public void onScanComplete()
	{
		Timber.d("onHrmScanComplete");
		Context c = getActivity();

		if (sensors != null && sensors.size() > 0)
		{
			Timber.i("SD - scan complete");
			scanStateText.setText(c.getString(R.string.pref_sensor_scan_complete));

			for (HrmSensor hrm : sensors)
			{
				String deviceMessage = "- " + hrm.getName() + (hrm.isConnected() ? " (connected)" : "");
				Timber.v(deviceMessage);

				if (findSensor(hrm.getName()) == null)
				{
					Timber.i("SD - device found: %s", deviceMessage);
					addSensor(hrm);
				}
			}
		}
		else
		{
			// Nothing found
			Timber.i("SD - scan complete, no devices found");
			scanStateText.setText(c.getString(R.string.pref_sensor_scan_found_nothing));
			// A one-row placeholder named with the tap-to-scan-again text lets the user start a
			// new scan.
			addSensor(new HrmSensor(c.getString(R.string.pref_sensor_tap_to_scan_again), false));
		}
	}

	@Override
	public void onSensorsDiscovered(List<HrmSensor> discovered)
	{
		Timber.v("onHrmDevicesFound: ");
		// Only keeps the reference; the list shows these sensors when the scan completes.
		sensors = discovered;
	}

	@Override
	public void onHrmConnected(String deviceName)
	{
		Timber.i("SD - connected to: %s", deviceName);
		// Names not in the adapter are ignored and leave the UI unchanged.
		connectedSensor = findSensor(deviceName);
		if (connectedSensor != null)
		{
			connectionTimeoutHandler.removeCallbacksAndMessages(null);
			connecting = false;
			connectedSensor.setConnecting(false);
			connectedSensor.setConnected(true);

			sensorAdapter.notifyDataSetChanged();
			okButton.setEnabled(true);
		}
	}

	@Override
	public void onHrmDisconnected(String deviceName)
	{
		Timber.i("SD - disconnected from: %s", deviceName);
		// Clears both flags, forgets connectedSensor and disables OK if the name is listed.
		HrmSensor sensor = findSensor(deviceName);
		if (sensor != null)
		{
			connecting = false;
			sensor.setConnecting(false);
			sensor.setConnected(false);

			sensorAdapter.notifyDataSetChanged();
			connectedSensor = null;
			okButton.setEnabled(false);
		}
	}

	@Override
	public void onSensorDataReceived(HrmSensor deviceData)
	{
		// Any data, even null, cancels the connection timeout.
		connectionTimeoutHandler.removeCallbacksAndMessages(null);
		if (deviceData != null)
		{
			Timber.v("onHeartRateSensorDataReceived - %s", deviceData.toLongString());

			if (connectedSensor == null)
			{
				// Incoming data counts as a connection. The sensor is looked up by name if none is
				// recorded, then its battery and heart rate are copied for its row.
				connectedSensor = findSensor(deviceData.getName());
			}

			if (connectedSensor != null)
			{
				connecting = false;
				connectedSensor.setConnecting(false);
				connectedSensor.setConnected(true);
				connectedSensor.setBatteryLevel(deviceData.getBatteryLevel());
				connectedSensor.setHeartRate(deviceData.getHeartRate());

				sensorAdapter.notifyDataSetChanged();
				okButton.setEnabled(true);
			}
		}
	}

	/**
	 * Linear search of the adapter rows; returns the first name match, or null.
	 */
	private HrmSensor findSensor(String name)
	{
		for (int i = 0; i < sensorAdapter.getCount(); i++)
		{
			HrmSensor sensor = sensorAdapter.getItem(i);
			if (sensor != null && sensor.getName().equals(name))
			{
				return sensor;
			}
		}

		return null;
	}

	/**
	 * Returns the name of the first row marked connected, or null if there is none.
	 */
	private String getConnectedSensorName()
	{
		for (int i = 0; i < sensorAdapter.getCount(); i++)
		{
			HrmSensor sensor = sensorAdapter.getItem(i);
			if (sensor != null && sensor.isConnected())
			{
				return sensor.getName();
			}
		}

		return null;
	}

	private void clearSensors()
	{
		sensorAdapter.clear();
		sensorAdapter.notifyDataSetChanged();
	}

	private void addSensor(HrmSensor sensor)
	{
		sensorAdapter.add(sensor);
	}

	private void disconnectSensor()
	{
		sensorController.reset();
	}

	private void connectToSensor(HrmSensor sensor)
	{
		// The controller is reset only when a different sensor is connected; reconnecting the same
		// name skips the reset.
		if (connectedSensor != null && !connectedSensor.getName().equals(sensor.getName()))
		{
			// Switching sensor, remove old sensor callbacks
			sensorController.reset();
		}

		sensorController.connectToSensor(sensor.getName());
		// If no callback removes it within 15000 ms, the task resets the controller, clears the
		// flags of this sensor and of the connected one and shows a failure message.
		connectionTimeoutHandler.postDelayed(createConnectionTimeoutTask(sensor), 15000); // 15 Second timeout
	}

	/**
	 * device is the sensor being connected; its connecting flag is cleared even if connectedSensor
	 * refers to another sensor.
	 */
	private Runnable createConnectionTimeoutTask(final HrmSensor device)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				sensorController.reset();
				if (connectedSensor != null)
				{
					connectedSensor.setConnected(false);
					connectedSensor.setConnecting(false);
					connecting = false;
				}
				device.setConnecting(false);
				connecting = false;

				Timber.i("SD - connection failed.");
				AppHelper.showMessageDialog(getString(R.string.app_name),
						getString(R.string.pref_sensor_connection_failed), getActivity());
				sensorAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Clears the adapter so the list is rebuilt from the new results. stop before start restarts
	 * any scan already running.
	 */
	private void startScan()
	{
		clearSensors();
		scanStateText.setText(getActivity().getString(R.string.pref_sensor_scanning));
		sensorController.stop();
		sensorController.start();
	}

	/**
	 * Optional callback for the host activity; it receives the sensor name when OK is pressed.
	 */
	public static interface SensorDialogListener
	{
		void onSensorSelected(final String preferredSensor);
	}

}
