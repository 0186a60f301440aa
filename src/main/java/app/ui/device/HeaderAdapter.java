/*
 * Merges a wrapped adapter's rows with header rows in one RecyclerView, mapping each outer
 * position either to a header or to a base position. setHeaderItems fixes where the headers sit.
 * getItemViewType, onCreateViewHolder and onBindViewHolder then route each position through
 * headerAt and basePosition, delegating base rows to the wrapped adapter with its view type
 * shifted by one. Header text reads its numbers from the two maps, keyed by the header title.
 */
package app.ui.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Wraps a list adapter and puts one header row before each block of rows. A header shows the
 * device name and "count of total, more"; tapping "more" reports the device name.
 */
public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Base view types are stored plus one so that 0 stays free for headers; this requires the
     * wrapped adapter's view types to be non-negative.
     */
    private static final int HEADER_TYPE = 0;

    private Context context;
    private int headerLayout;
    private int moreId;
    private int titleId;
    private RecyclerView.Adapter baseAdapter;
    /**
     * Maps keyed by device name, which is the header title; their values are read as Integer when
     * a header is bound.
     */
    private HashMap countByName;
    private HashMap totalByName;
    private HeaderItem[] headers = new HeaderItem[0];
    private HeaderClickListener headerClickListener;

    /**
     * The fifth argument (the caller passes 0) and the last alarm ids are not used; the header
     * shows count and total only.
     */
    public HeaderAdapter(Context context, int headerLayout, int moreId, int titleId, int unused,
                         RecyclerView.Adapter baseAdapter, HashMap countByName, HashMap lastAlarmIdByName,
                         HashMap totalByName) {
        this.context = context;
        this.headerLayout = headerLayout;
        this.moreId = moreId;
        this.titleId = titleId;
        this.baseAdapter = baseAdapter;
        this.countByName = countByName;
        this.totalByName = totalByName;
    }

    /**
     * Headers are sorted by the position of their first row; each header's own position is that
     * position plus the number of headers before it.
     */
    public void setHeaderItems(HeaderItem[] items) {
        headers = items;
        // Sorts the caller's array in place, since headers refers to it. Example: headers with
        // first base rows 3 and 0 become [0, 3] with header positions 0 and 4, so base rows 0–2
        // sit at positions 1–3 and base row 3 at position 5.
        Arrays.sort(headers, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        for (int i = 0; i < headers.length; i++) {
            headers[i].headerPosition = headers[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    public void setHeaderClickListener(HeaderClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    private HeaderItem headerAt(int position) {
        for (HeaderItem header : headers) {
            if (header.headerPosition == position) {
                return header;
            }
        }
        return null;
    }

    /**
     * Subtracts the number of headers placed before position. With headers at 0 and 4, position 5
     * has two headers before it and maps to base row 3.
     */
    private int basePosition(int position) {
        int before = 0;
        for (HeaderItem header : headers) {
            if (header.headerPosition < position) {
                before++;
            }
        }
        return position - before;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerAt(position) != null) {
            return HEADER_TYPE;
        }
        return baseAdapter.getItemViewType(basePosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_TYPE) {
            View view = LayoutInflater.from(context).inflate(headerLayout, parent, false);
            return new HeaderViewHolder(view);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderItem header = headerAt(position);
        if (header == null) {
            baseAdapter.onBindViewHolder(holder, basePosition(position));
            return;
        }
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.title.setText(header.title);
        // The format gets the count and total stored for this title; a title missing from either
        // map passes null.
        headerHolder.more.setText(context.getString(R.string.alarms_more,
                (Integer) countByName.get(header.title), (Integer) totalByName.get(header.title)));
        // The listener field is read on each tap, so a listener set after binding still receives
        // it.
        headerHolder.more.setOnClickListener(v -> {
            if (headerClickListener != null) {
                headerClickListener.onHeaderClick(header.title);
            }
        });
    }

    @Override
    public int getItemCount() {
        return baseAdapter.getItemCount() + headers.length;
    }

    /**
     * Inner rather than static because it reads the titleId and moreId given to the adapter.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView more;

        HeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(titleId);
            more = view.findViewById(moreId);
        }
    }

    public static class HeaderItem {
        int firstPosition;
        int headerPosition;
        String title;

        public HeaderItem(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public interface HeaderClickListener {
        void onHeaderClick(String deviceName);
    }
}
