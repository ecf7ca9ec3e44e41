/*
 * Shows the help screen, with three buttons that open the website, start a feedback message or
 * start a bug report. Each button's listener calls a private handler, which passes the host
 * activity to the matching AppHelper method. The work therefore needs the fragment to be attached
 * when a button is tapped. onResume logs entry to the screen and reports a screen view to the
 * analytics tracker when the application has one.
 */
package co.lantavio.motifit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.helpers.AppHelper;
import timber.log.Timber;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HelpFragment extends Fragment {

    //region Lifecycle

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        Button btnHelpVisitWebsite = (Button)view.findViewById(R.id.btnHelpVisitWebsite);
        // Listeners are set on every view creation, because each inflate produces new buttons.
        btnHelpVisitWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebsite();
            }
        });

        Button btnHelpSendFeedback = (Button)view.findViewById(R.id.btnHelpSendFeedback);
        btnHelpSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });

        Button btnHelpReportBug = (Button)view.findViewById(R.id.btnHelpReportBug);
        btnHelpReportBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportBug();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume(){
        super.onResume();

        Timber.i("HLP - enter");

        // track screen
        MotiFitApplication app = (MotiFitApplication) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        // A null tracker only skips the screen report; the screen behaves the same either way.
        if (tracker != null) {
            tracker.setScreenName("HelpFragment");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    //region Event handlers

    private void openWebsite() {
        // getActivity is read at click time, when the fragment is attached and on screen.
        AppHelper.openWebsite(getActivity());
    }

    private void sendFeedback() {
        AppHelper.sendFeedback(getActivity());
    }

    private void reportBug() {
        AppHelper.reportBug(getActivity());
    }

    //endregion
}
