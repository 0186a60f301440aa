/*
 * Binds Alarm objects to rows that show a message and a creation time, with taps going to the
 * ItemClickListener given at construction. The view holder and its bind method are shared with the
 * paging NotificationAdapter in this package, which inflates the same row layout.
 */
package app.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Alarm;

import java.util.List;

/**
 * Alarm rows (text and time). A tap hands the alarm to the listener.
 */
public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.AlarmViewHolder> {

    private FragmentActivity activity;
    private List<Alarm> alarms;
    private ItemClickListener listener;

    public AlarmAdapter(FragmentActivity activity, List<Alarm> alarms, ItemClickListener listener) {
        this.activity = activity;
        this.alarms = alarms;
        this.listener = listener;
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_alarm, parent, false);
        return new AlarmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlarmViewHolder holder, int position) {
        holder.bind(alarms.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    /**
     * Package-private and static, so NotificationAdapter can create and bind it without an
     * AlarmAdapter instance.
     */
    static class AlarmViewHolder extends RecyclerView.ViewHolder {
        TextView message;
        TextView time;

        AlarmViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.tv_alarm_message);
            time = view.findViewById(R.id.tv_alarm_time);
        }

        /** Shows the alarm's text and time; a tap hands the alarm to the listener. */
        void bind(Alarm alarm, int position, ItemClickListener listener) {
            message.setText(alarm.getMessage());
            time.setText(alarm.getCreatedAt());
            // The lambda captures the position at bind time and always passes false for isChecked;
            // a row moved without rebinding reports the position it was bound at.
            itemView.setOnClickListener(v -> listener.onItemClick(alarm, position, false));
        }
    }
}
