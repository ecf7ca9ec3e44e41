package co.lantavio.motifit.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.MembershipActivity;

/**
 * Tells a free member at the start of a workout what the free version leaves out, with a way to
 * the upgrade screen. It does not stop the workout.
 */
public class UpgradeInfoDialog extends DialogFragment {

    public static UpgradeInfoDialog newInstance() {
        return new UpgradeInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.upgrade_info_title)
                .setMessage(R.string.upgrade_info_message)
                .setPositiveButton(R.string.upgrade_info_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), MembershipActivity.class));
                    }
                })
                .setNegativeButton(R.string.upgrade_info_not_now, null)
                .create();
    }
}
