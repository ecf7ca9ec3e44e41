/*
 * Holds the free-text notes for a workout on the details screen. On each resume it copies the
 * activity's stored notes into the text box, but only once the activity reports workout data.
 * getNotes returns whatever the box currently holds, edited or not.
 */
package co.lantavio.motifit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.DetailsActivity;

public class DetailsNotesFragment extends Fragment {

    private DetailsActivity detailsActivity;

    // views
    private EditText notesEditText;

    //region Lifecycle

    public static DetailsNotesFragment newInstance() {
        DetailsNotesFragment fragment = new DetailsNotesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_details_notes, container, false);

        notesEditText = (EditText)view.findViewById(R.id.txtNotes);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNotes();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        detailsActivity = (DetailsActivity) getActivity();
    }

    //endregion

    //region Public methods

    public String getNotes () {
        // Needs onCreateView to have run, since notesEditText is only set there.
        return notesEditText.getText().toString();
    }

    public void loadNotes() {
        if (detailsActivity != null && detailsActivity.isWorkoutDataAvailable()) {

            String notes = detailsActivity.getNotes();
            // Null or empty stored notes leave the box untouched rather than clearing text already
            // in it.
            if (!TextUtils.isEmpty(notes)) {
                notesEditText.setText(notes);
            }
        }
    }

    //endregion
}
