/*
 * Shows a paged list of alarms in which the list itself carries a null entry for the loading row.
 * View types come from that null check. Alarm rows reuse AlarmAdapter's holder and bind, and
 * loading rows are inflated but given no data. A scroll listener added in the constructor drives
 * paging, and the loading flag it sets stays on until setItems or stopLoadMore clears it.
 */
package app.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Alarm;

import java.util.List;

/**
 * One device's alarm rows with load-more: a null item is the loading row at the end. When the
 * list is scrolled to its last row the LoadMoreListener is called once, until stopLoadMore() or
 * setItems(...) ends that load.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ALARM_TYPE = 0;
    private static final int LOADING_TYPE = 1;

    private List items;
    private ItemClickListener listener;
    private FragmentActivity activity;
    private LoadMoreListener loadMoreListener;
    private boolean loading = false;

    public NotificationAdapter(List items, RecyclerView recyclerView, ItemClickListener listener, FragmentActivity activity) {
        this.items = items;
        this.listener = listener;
        this.activity = activity;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // The cast requires the RecyclerView to use a LinearLayoutManager or a subclass
                // such as GridLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                // Example: with 20 items, once row 19 is visible the listener runs once. Further
                // scrolls do nothing while loading is true, so no second request starts before the
                // first one ends.
                if (!loading && loadMoreListener != null
                        && layoutManager.findLastVisibleItemPosition() >= getItemCount() - 1) {
                    loading = true;
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setItems(List items) {
        this.items = items;
        // Replacing the list ends the load, so scrolling to the new end may request the next page.
        loading = false;
        notifyDataSetChanged();
    }

    /** Ends the current load; the next scroll to the end asks for more again. */
    public void stopLoadMore() {
        loading = false;
    }

    /**
     * Redraws from the current list but, unlike setItems, leaves the loading flag as it is.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void setViewHolderCallback(ViewHolderCallback viewHolderCallback) {
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? LOADING_TYPE : ALARM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == LOADING_TYPE) {
            return new LoadingViewHolder(inflater.inflate(R.layout.row_load_more, parent, false));
        }
        return new AlarmAdapter.AlarmViewHolder(inflater.inflate(R.layout.row_alarm, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows need no binding; their layout is shown as inflated.
        if (holder instanceof AlarmAdapter.AlarmViewHolder) {
            ((AlarmAdapter.AlarmViewHolder) holder).bind((Alarm) items.get(position), position, listener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View view) {
            super(view);
        }
    }

    /** FragmentMoreNotification sets one with no members; the adapter does not keep it. */
    public interface ViewHolderCallback {
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
