// Stands in for com.google.android.gms.wearable.DataEventBuffer of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The data events handed to WearableListenerService.onDataChanged; valid until released. */
public class DataEventBuffer implements Iterable<DataEvent>, Result {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public int getCount() {
        return events.size();
    }

    public DataEvent get(int position) {
        return events.get(position);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    public void release() {
        events.clear();
    }

    @Override
    public Status getStatus() {
        // Always a success status here; the Play services buffer reports the status of its data
        // holder.
        return new Status(0);
    }
}
