/*
 * Binds a list of notification types to rows of a title and a switch, keeping each type's setting
 * field in step with its switch. Rows are inflated from the activity and read from the list by
 * position. Every user toggle updates the model first and then goes to the listener given to
 * setOnSwitchListener.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.NotificationTypeModel;

import java.util.List;

/**
 * A device's alarm types, each with an on/off switch. A switch change is reported with the type
 * id and the new state.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.TypeViewHolder> {

    private FragmentActivity activity;
    private List<NotificationTypeModel> types;
    private OnSwitchListener onSwitchListener;

    public NotificationAdapter(FragmentActivity activity, List<NotificationTypeModel> types) {
        this.activity = activity;
        this.types = types;
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_notification_setting, parent, false);
        return new TypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        NotificationTypeModel type = types.get(position);
        holder.title.setText(type.getName());
        // Detaches the previous listener first. A recycled holder still carries the lambda of its
        // old type, and setChecked would otherwise fire it, rewriting that type's setting and
        // reporting a change the user never made.
        holder.state.setOnCheckedChangeListener(null);
        holder.state.setChecked(type.getSetting() == 1);
        holder.state.setOnCheckedChangeListener((button, isChecked) -> {
            // Writes the new state back into the model, so a row that scrolls away and is rebound
            // shows the switch as it was left; 1 means on, and any other stored value shows as
            // off.
            type.setSetting(isChecked ? 1 : 0);
            // setOnSwitchListener must have been called before the first toggle, because the
            // listener is used here without a null check.
            onSwitchListener.onSwitch(type.getId(), isChecked);
        });
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    static class TypeViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        Switch state;

        TypeViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_notification_title);
            state = view.findViewById(R.id.switch_notification);
        }
    }

    public interface OnSwitchListener {
        void onSwitch(int typeId, boolean checked);
    }
}
