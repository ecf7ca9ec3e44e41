package co.lantavio.motifit.wearservice;

import android.content.Intent;

import co.lantavio.motifit.activities.MainActivity;

import com.google.android.gms.wearable.l;
import com.google.android.gms.wearable.r;

/**
 * Maps each incoming message path to a local message id and rebroadcasts it; unrecognised paths
 * are passed on to the superclass.
 */
public class DataLayerListenerService extends r {
    @Override
    public void a( l messageEvent ) {
        // Cases must match the string from a() exactly, including the leading slash and case.
        switch (messageEvent.a()) {
            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_WATCH_DEBUG_LOG":
                broadcastWearMessage("com.example.motifit.WEAR_MESSAGE_ID_DEBUG_LOG", messageEvent);
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_WATCH_ANALYTICS":
                broadcastWearMessage("com.example.motifit.ANALYTICS", messageEvent);
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_YES":
                broadcastWearMessage("com.example.motifit.WEAR_MESSAGE_ID_HRM_RESPONSE_YES", messageEvent);
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_NO":
                broadcastWearMessage("com.example.motifit.WEAR_MESSAGE_ID_HRM_RESPONSE_NO", messageEvent);
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_WATCH_HRM_UPDATE":
                broadcastWearMessage("com.example.motifit.WEAR_MESSAGE_ID_HRM_UPDATE", messageEvent);
                break;

            // The data request and data update paths both send the DATA_UPDATE id, so receivers
            // cannot tell them apart.
            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_REQUEST":
                broadcastWearMessage("com.example.motifit.WEAR_MESSAGE_ID_DATA_UPDATE", messageEvent);
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_UPDATE":
                broadcastWearMessage("com.example.motifit.WEAR_MESSAGE_ID_DATA_UPDATE", messageEvent);
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_PAUSE":
                broadcastWearMessage("com.example.motifit.WEAR_MESSAGE_ID_PAUSE", messageEvent);
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_RESUME":
                broadcastWearMessage("com.example.motifit.WEAR_MESSAGE_ID_RESUME", messageEvent);
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_STOP":
                break;

            case "/com.example.motifit.MESSAGE_PATH_TO_PHONE_START_MOBILE_APP":
                // Launch the main activity.
                Intent startIntent = new Intent(this, MainActivity.class);
                // Needed because the activity is started from a service rather than an activity
                // context; Android rejects the start without it.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);
                break;

            default:
                super.a(messageEvent);
                break;
        }
    }

    /**
     * The payload and node id extras are added only when non-null, so receivers must handle either
     * being absent.
     */
    private void broadcastWearMessage(String messageId, l messageEvent) {
        Intent intent = new Intent();
        intent.setAction("com.example.motifit.ACTION_WEAR_MESSAGE_RECEIVED");
        intent.putExtra("com.example.motifit.WEAR_MESSAGE_DATA_MESSAGE_ID", messageId);

        if (messageEvent.b() != null) {
            intent.putExtra("com.example.motifit.WEAR_MESSAGE_DATA_PAYLOAD", messageEvent.b());
        }

        if (messageEvent.c() != null) {
            intent.putExtra("com.example.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID", messageEvent.c());
        }

        sendBroadcast(intent);
    }

}
