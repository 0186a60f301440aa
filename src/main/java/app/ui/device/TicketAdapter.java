package app.ui.device;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.TicketListDetail;

import java.util.List;

/**
 * Shows the messages of one ticket conversation, oldest first: each row holds the message text
 * and its time. Messages from support (replyFromAdmin 1) sit on one side, the user's on the other.
 * The list is the caller's own: add() appends to it and shows the new row.
 */
public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.ViewHolder> {
    private final Context context;
    private final List<TicketListDetail> items;

    public TicketAdapter(Context context, List<TicketListDetail> items) {
        this.context = context;
        this.items = items;
    }

    public void add(TicketListDetail item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_ticket, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TicketListDetail item = items.get(position);
        holder.message.setText(item.getMessage());
        holder.date.setText(item.getCreated_at());
        boolean fromSupport = item.getReplyFromAdmin() != null && item.getReplyFromAdmin() == 1;
        holder.sender.setText(fromSupport ? R.string.ticket_from_support : R.string.ticket_from_you);
        holder.bubble.setGravity(fromSupport ? Gravity.START : Gravity.END);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout bubble;
        final TextView sender;
        final TextView message;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            bubble = view.findViewById(R.id.ticket_bubble);
            sender = view.findViewById(R.id.ticket_sender);
            message = view.findViewById(R.id.ticket_message);
            date = view.findViewById(R.id.ticket_date);
        }
    }
}
