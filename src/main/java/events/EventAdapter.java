/*
 * Shows a camera's events in a RecyclerView. setEvents replaces the adapter's own copy and redraws
 * every row. Each bound row formats the event's start time and its length, worked out from the
 * start and end times.
 */
package events;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvilor.manythingviewer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ka.AlertEvent;

/**
 * A camera's events, one row each: day and time, and length.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.Holder> {
    public final Context context;
    /** The events as shown (a row's position indexes this list). */
    public final ArrayList<AlertEvent> events = new ArrayList<>();

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView time, length;

        public Holder(View view) {
            super(view);
            time = (TextView) view.findViewById(R.id.eventRowTime);
            length = (TextView) view.findViewById(R.id.eventRowLength);
        }
    }

    public EventAdapter(Context context) {
        this.context = context;
    }

    public void setEvents(List<AlertEvent> list) {
        events.clear();
        // A null list leaves the adapter empty rather than failing.
        if (list != null) events.addAll(list);
        // Every row is rebound, since the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.event_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AlertEvent event = events.get(position);
        // startTime is read as epoch milliseconds; the pattern is fixed, while month names follow
        // the device locale.
        holder.time.setText(new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(new Date(event.startTime)));
        // Clamped to zero so an end before the start shows 0:00; e.g. start 1,000 and end 126,000
        // give 125 seconds, shown as 2:05.
        long seconds = Math.max(0, event.endTime - event.startTime) / 1000;
        holder.length.setText(String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
