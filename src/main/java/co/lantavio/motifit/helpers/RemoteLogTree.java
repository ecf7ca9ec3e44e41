package co.lantavio.motifit.helpers;

import android.util.Log;

import co.lantavio.motifit.data.LogWriter;
import co.lantavio.motifit.data.UserDataManager;

import timber.log.Timber;

/**
 * Release log tree: info, warning and error lines go to the debug log table through LogWriter,
 * stamped with the current account name ("" when unknown).
 */
public class RemoteLogTree extends Timber.Tree {

    private final UserDataManager dataManager;

    public RemoteLogTree() {
        this(null);
    }

    public RemoteLogTree(UserDataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.INFO;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        String username = (dataManager != null) ? dataManager.getUsername() : "";
        LogWriter.INSTANCE.write(System.currentTimeMillis(), username, message);
    }
}
