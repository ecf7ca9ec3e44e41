/*
 * Dialog that offers to take, select or delete the profile picture, plus a cancel button. Each of
 * the three choices calls the matching PictureSourceListener method on the host activity and then
 * dismisses; cancel only dismisses. The listener is set in onAttach and cleared in onDetach, so a
 * click arriving while detached just closes the dialog.
 */
package co.lantavio.motifit.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.lantavio.motifit.R;

public class PictureSourceDialogFragment extends DialogFragment
{
	/**
	 * Must be implemented by the host activity, which receives the user's choice.
	 */
	public static interface PictureSourceListener
	{
		void onTakePicture();

		void onSelectPicture();

		void onDeletePicture();
	}

	/**
	 * Non-null only between onAttach and onDetach.
	 */
	private PictureSourceListener listener;

	public static PictureSourceDialogFragment newInstance()
	{
		return new PictureSourceDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_profile_picture_source_select, container, false);
		getDialog().setTitle(getString(R.string.pref_profile_picture_title));

		Button takePicture = (Button) view.findViewById(R.id.btnSettingsTakePicture);
		takePicture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Skips the callback if the dialog is no longer attached, but still dismisses.
				if (listener != null)
				{
					listener.onTakePicture();
				}

				dismiss();
			}
		});

		Button selectPicture = (Button) view.findViewById(R.id.btnSettingsSelectPicture);
		selectPicture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
					listener.onSelectPicture();
				}

				dismiss();
			}
		});

		Button deletePicture = (Button) view.findViewById(R.id.btnSettingsDeletePicture);
		deletePicture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener != null)
				{
					listener.onDeletePicture();
				}

				dismiss();
			}
		});

		Button cancelPicture = (Button) view.findViewById(R.id.btnSettingsCancelPicture);
		cancelPicture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement PictureSourceListener.
		listener = (PictureSourceListener) activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropped so the dialog holds no reference to a detached activity.
		listener = null;
	}
}
