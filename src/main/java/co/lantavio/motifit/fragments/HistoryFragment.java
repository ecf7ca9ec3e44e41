package co.lantavio.motifit.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.lantavio.motifit.R;
import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.adapter.HistoryListAdapter;
import co.lantavio.motifit.contentproviders.WorkoutContentProvider;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.data.WorkoutState;
import co.lantavio.motifit.helpers.AppHelper;
import timber.log.Timber;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.WorkoutZoneCalculator;

/**
 * Lists the completed workouts of the current account, newest first, through a CursorLoader. Shows
 * an empty-state layout when there are none, and may open the feedback or rating prompt on first
 * launch.
 */
public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    //region Fields

    private MainActivity mainActivity;
    private UserDataManager settings;

    // workout list
    private HistoryListAdapter historyAdapter;

    // views
    private View normalLayout;
    private View noWorkoutsLayout;

    //endregion

    //region Lifecycle

    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        normalLayout = view.findViewById(R.id.layout_history_normal);
        noWorkoutsLayout = view.findViewById(R.id.layout_history_no_workouts);

        View startWorkoutButton = view.findViewById(R.id.btn_history_start_workout);
        // mainActivity is assigned only in onActivityCreated, so a click before then does nothing.
        startWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start a new workout
                if (mainActivity != null) {
                    mainActivity.startWorkout();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        // settings is dereferenced below without a check.
        settings = mainActivity.getRepository();

        // start the data loading task
        getLoaderManager().initLoader(1, null, this);

        // set up listview adapter
        historyAdapter = new HistoryListAdapter(getActivity(), null, new WorkoutZoneCalculator(settings.getZoneStarts()),
                settings.getIntensityFormula(), settings.getEffectiveMaxHeartRate(), settings.getRestingHeartRate());
        // The adapter starts without a cursor. Rows appear once onLoadFinished swaps one in.
        setListAdapter(historyAdapter);

        // check whether feedback is due
        if (isFeedbackRequestDue()) {
            // The three flags checked first are the ones the feedback prompt's answers set, and
            // rated is the one the rating prompt's accept sets. If any of the three is on and
            // rated is off, the rating prompt shows. If all three are off, the feedback prompt
            // shows. If one is on and rated is on too, nothing shows.
            if (settings.hasLiked() || settings.hasGivenFeedback() || settings.hasReportedProblem()) {
                if (!settings.hasRated()) {
                    showRatingPrompt();
                }
            } else {
                showFeedbackPrompt();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.i("HF - enter");

        // track screen
        if (mainActivity != null) {
            mainActivity.trackHistoryScreen();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present
        inflater.inflate(R.menu.menu_history, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id)
    {
        super.onListItemClick(l,v,position,id);

        // The cursor is null until the first load finishes and again after a reset, so clicks then
        // do nothing.
        Cursor c = historyAdapter.getCursor();
        if(null != c) {

            // List positions match cursor rows because the adapter is bound to this same cursor,
            // in query order.
            try {
                // show the workout's summary
                c.moveToPosition(position);
                // "_id" must stay in the projection. Without it this call throws the
                // IllegalArgumentException caught below, and the click is only logged.
                int workoutId = c.getInt(c.getColumnIndexOrThrow("_id"));
                mainActivity.openDetails(workoutId);

            } catch (IllegalArgumentException e) {
                Timber.w("Failed to retrieve workout info when item selected for workout id %s", position);
            }
        }
    }

    //endregion

    //region Loader callback methods

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Timber.d("onCreateLoader: id = %s", id);

        CursorLoader cursorLoader = null;

        // Id 1 must match the id passed to initLoader and the id checked in onLoadFinished and
        // onLoaderReset. Any other id returns a null loader.
        if (id == 1) {

            // load initial workout list
            String[] projection = {
                    "_id",
                    "AccountName",
                    "CloudId",
                    "CloudUploadNeeded",
                    "StartDate",
                    "ActiveSeconds",
                    "WorkoutType",
                    "WorkoutNotes",
                    "AvgHeartRate",
                    "MaxHeartRate",
                    "kCalBurned"
            };

            // completed workouts of the current account
            String selection = "AccountName=? AND State=?";
            // String.valueOf turns a null username into the text "null". The state is compared by
            // its toString text.
            String[] selectionArgs = {
                    String.valueOf(settings.getUsername()),
                    WorkoutState.COMPLETED.toString()
            };

            // Newest workouts first.
            String sortOrder = "StartDate DESC";

            cursorLoader = new CursorLoader(getActivity(),
                    WorkoutContentProvider.WORKOUTS_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int id = loader.getId();

        Timber.d("onLoadFinished: id = %s", id);

        if (id == 1) {

            // workouts have changed - rebind to cursor
            historyAdapter.swapCursor(data);

            // After each load exactly one of the two layouts is visible.
            if (data.getCount() > 0) {
                showWorkoutList();
            } else {
                showEmptyState();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        int id = loader.getId();

        Timber.d("onLoaderReset: id = %s", loader.getId());

        // The loader closes its cursor after a reset, so the adapter has to let go of it here.
        if (id == 1) {

            // stop displaying the cursor in the list
            historyAdapter.swapCursor(null);
        }
    }

    private boolean isFeedbackRequestDue() {
        // Only a count of exactly 0 makes the request due.
        return mainActivity.getFeedbackRequestCount() == 0;
    }

    //endregion

    //region Prompts

    private void showFeedbackPrompt() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.prompt_feedback);

        // user likes the app
        builder.setPositiveButton(getString(R.string.btn_feedback_like_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Each answer in this dialog turns on one settings flag, which the first-launch
                // check in onActivityCreated reads back.
                settings.setLiked(true);

                mainActivity.trackEvent("LikedFromPrompt");

                // follow up with rating prompt
                showRatingPrompt();
            }
        });

        // user wants to give feedback
        builder.setNeutralButton(getString(R.string.btn_feedback_give_feedback), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                settings.setGivenFeedback(true);

                mainActivity.resetFeedbackRequestCount();

                AppHelper.sendFeedback(mainActivity);

                mainActivity.trackEvent("FeedbackFromPrompt");
            }
        });

        // user wants to report a problem
        builder.setNegativeButton(getString(R.string.btn_feedback_report_problem), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                settings.setReportedProblem(true);

                AppHelper.reportBug(mainActivity);

                // Reporting a problem and cancelling both disable further requests, while the
                // feedback answer only resets the count.
                mainActivity.disableFeedbackRequest();
            }
        });

        // cancelled prompt
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                mainActivity.disableFeedbackRequest();

                mainActivity.trackEvent("CancelledFeedbackPrompt");
            }
        });

        // show the dialog
        builder.show();
    }

    private void showRatingPrompt() {

        // Trial members never see the rating dialog. Their count is reset unless it is already -1.
        if (settings.getMembership() == MembershipTypeAndroid.TRIAL) {
            // trial users get no rating prompt
            if (mainActivity.getFeedbackRequestCount() != -1) {
                mainActivity.resetFeedbackRequestCount();
            }
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.prompt_rate);

        // user agrees to rate the app
        builder.setPositiveButton(getString(R.string.btn_rate_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Marking it rated stops the feedback check from offering the rating prompt
                // again.
                settings.setRated(true);

                mainActivity.trackEvent("RatedFromPrompt");

                // don't show the prompt again after rating the app
                mainActivity.disableFeedbackRequest();

                AppHelper.rateApp(mainActivity);
            }
        });

        // ask again later
        builder.setNeutralButton(getString(R.string.btn_rate_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Later" and cancelling reset the count. Only accepting or declining disables
                // further requests.
                mainActivity.resetFeedbackRequestCount();
            }
        });

        // user declines
        builder.setNegativeButton(getString(R.string.btn_rate_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.disableFeedbackRequest();
            }
        });

        // cancelled prompt
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mainActivity.resetFeedbackRequestCount();
            }
        });

        // show the dialog
        builder.show();
    }

    //endregion

    //region UI interaction and stuff

    private void showWorkoutList() {

        // INVISIBLE rather than GONE keeps both layouts' space reserved while only one is shown.
        normalLayout.setVisibility(View.VISIBLE);
        noWorkoutsLayout.setVisibility(View.INVISIBLE);
    }

    private void showEmptyState() {

        normalLayout.setVisibility(View.INVISIBLE);
        noWorkoutsLayout.setVisibility(View.VISIBLE);
    }

    //endregion
}
