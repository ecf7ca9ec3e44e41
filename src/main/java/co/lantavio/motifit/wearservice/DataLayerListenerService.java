/*
 * Forwards messages from a paired wearable to the rest of the phone app, or opens the app's main
 * activity on request. onMessageReceived maps each known message path to a message-id string.
 * broadcastWearMessage packs that id, the payload bytes and the sending node id into one broadcast
 * with a fixed action. Receivers therefore tell message kinds apart by the message-id extra, not
 * by the action. Paths that match no case go to the superclass handler.
 */
package co.lantavio.motifit.wearservice;

import android.content.Intent;

import co.lantavio.motifit.activities.MainActivity;
import co.lantavio.motifit.hrmservice.HrmService;
import co.lantavio.motifitshared.common.MotifitConstants;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived( MessageEvent messageEvent ) {
        // Cases must match the string from getPath() exactly, including the leading slash and case.
        switch (messageEvent.getPath()) {
            // The id strings are not uniform: the analytics one lacks the WEAR_MESSAGE_ID_ part,
            // so a receiver must compare against each exact value used here.
            case MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_DEBUG_LOG:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_DEBUG_LOG", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_ANALYTICS:
                broadcastWearMessage("co.lantavio.motifit.ANALYTICS", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_YES:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_HRM_RESPONSE_YES", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_HRM_RESPONSE_NO:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_HRM_RESPONSE_NO", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_WATCH_HRM_UPDATE:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_HRM_UPDATE", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_REQUEST:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_DATA_REQUEST", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_WORKOUT_DATA_UPDATE:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_DATA_UPDATE", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_PAUSE:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_PAUSE", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_RESUME:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_RESUME", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_STOP:
                broadcastWearMessage("co.lantavio.motifit.WEAR_MESSAGE_ID_STOP", messageEvent);
                break;

            case MotifitConstants.MESSAGE_PATH_TO_PHONE_START_MOBILE_APP:
                // Launch the main activity.
                Intent startIntent = new Intent(this, MainActivity.class);
                // Starting an activity from a service context needs this flag, because there is no
                // existing task to join; without it startActivity throws.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);
                break;

            default:
                // Unrecognized paths, including any differing only in case or slash, are handed to
                // the framework's default handling and produce no broadcast.
                super.onMessageReceived(messageEvent);
                break;
        }
    }

    /**
     * Builds and sends one broadcast per message; messageId is the only extra that is always set.
     */
    private void broadcastWearMessage(String messageId, MessageEvent messageEvent) {
        Intent intent = new Intent();
        intent.setAction("co.lantavio.motifit.ACTION_WEAR_MESSAGE_RECEIVED");
        intent.putExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_MESSAGE_ID", messageId);

        // Payload and node id are added only when non-null, so receivers must handle either extra
        // being absent.
        if (messageEvent.getData() != null) {
            intent.putExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_PAYLOAD", messageEvent.getData());
        }

        if (messageEvent.getSourceNodeId() != null) {
            intent.putExtra("co.lantavio.motifit.WEAR_MESSAGE_DATA_WATCH_NODE_ID", messageEvent.getSourceNodeId());
        }

        // Passing a permission limits delivery to receivers that hold
        // HrmService.BROADCAST_PERMISSION.
        sendBroadcast(intent, HrmService.BROADCAST_PERMISSION);
    }

}
