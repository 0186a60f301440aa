package app.ui.device;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.MenuItem;

import java.util.List;

/**
 * Rows of MainActivity's drawer: an icon glyph and a title, both string resources, in the item's
 * colour. The row at the selected index is highlighted. A row tap goes to the click listener with
 * the row's position.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context context;
    private List items;
    private AdapterView.OnItemClickListener itemClickListener;
    private int selectedIndex = -1;

    public MenuAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        }
        MenuItem item = (MenuItem) items.get(position);
        TextView icon = row.findViewById(R.id.menu_icon);
        TextView title = row.findViewById(R.id.menu_title);
        icon.setText(item.getIconRes());
        title.setText(item.getTitleRes());
        int color = resolveColor(item.getColorRes());
        icon.setTextColor(color);
        title.setTextColor(color);
        row.setSelected(position == selectedIndex);
        row.setBackgroundColor(position == selectedIndex ? Color.parseColor("#e0e0e0") : Color.TRANSPARENT);
        row.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick((AdapterView<?>) parent, v, position, getItemId(position));
            }
        });
        return row;
    }

    /**
     * MainActivity gives most rows a colour resource id and the new-notification row a colour
     * value (#ff004d): an app resource id (package 0x7f) is looked up, anything else is the colour.
     */
    private int resolveColor(int color) {
        if ((color >>> 24) == 0x7f) {
            return ContextCompat.getColor(context, color);
        }
        return color;
    }
}
