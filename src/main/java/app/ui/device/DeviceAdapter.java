/*
 * Drives an expandable RecyclerView of tracked devices. Each group row shows one device's name,
 * type, plate, credit expiry, online state and a selection checkbox, and each group's children are
 * four action entries. Counts, ids, items and devices all come from a DeviceDataSource by
 * position, and taps become DeviceSelectEvent posts on EventBus or local broadcasts. Checking a
 * row updates a position-keyed map, rebuilds the selected list, saves the choice in the data
 * source and the device store, and posts the whole selection. A chain of first-run guide popups
 * spans two methods: setupMenuGuide expands group 0 and re-arms the child guides, and
 * bindChildItem plays them on the first four bound child views and then collapses group 0.
 */
package app.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.project.xenotictracker.App;
import com.project.xenotictracker.model.AllSelectedDevice;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.AutoScaleTextView;
import com.project.xenotictracker.widget.ExpandableItemIndicator;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.SmoothCheckBox;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import org.greenrobot.eventbus.EventBus;

import app.resources.DrawableResources;
import res.GuideHelper;
import app.resources.IconRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.device.CommandMenuBuilder;
import events.DeviceSelectEvent;
import bus.RxBus;
import util.AppSettings;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Several fields live across binds and taps: selectedMap, selectedDevices and the two seen flags
 * keep the selection history, and the four guide anchors keep the first child views ever bound.
 */
public class DeviceAdapter extends AbstractExpandableItemAdapter {
    /**
     * Every count, item, id and device is read from here by position, and updateCheck writes each
     * accepted checkbox change back into it.
     */
    private DeviceDataSource dataSource;
    /**
     * Overwritten on every group bind, so it only holds the device of the last bound row; the
     * click and check listeners therefore fetch their device again from dataSource by position.
     */
    private DeviceInformation currentDevice = null;
    private CommandMenuBuilder commandMenuBuilder;
    /**
     * Icons by child position: indexes 0 to 3 match the setting, replay, control and safe entries
     * in bindChildItem, so a group may hold at most four children or iconResIds.get throws
     * IndexOutOfBoundsException.
     */
    private List iconResIds = new ArrayList<>();
    private boolean hasPendingUpdate = false;
    /**
     * Rebuilt from selectedMap on every accepted checkbox change and posted as the current
     * selection.
     */
    private List selectedDevices = new ArrayList<>();
    private List devices = new ArrayList<>();
    /**
     * Maps group position to device for each row currently checked; keying by position means
     * checking a row again replaces its entry instead of adding a duplicate.
     */
    private HashMap selectedMap = new HashMap<>();
    /**
     * Set by a check and reset after the all-device broadcast; together with deselectedSeen it
     * makes that broadcast wait for at least one check and one uncheck.
     */
    private boolean selectedSeen;
    public Activity activity;
    static int fontLoaded;
    private boolean deselectedSeen = false;
    /**
     * Set only in setupMenuGuide; the last safe-zone guide uses it to collapse group 0, and if it
     * is still null that call throws inside the surrounding try block.
     */
    private RecyclerViewExpandableItemManager expandableManager;
    /**
     * Optional; told when the select-device guide is confirmed.
     */
    private OnSelectGuideListener selectListener;

    /**
     * Filled in bind order by bindChildItem: the first four child views bound become the anchors
     * for the setting, replay, control and safe-zone guides, and they are never cleared afterward.
     */
    private FrameLayout firstGuideAnchor;
    private FrameLayout secondGuideAnchor;
    private FrameLayout thirdGuideAnchor;
    private FrameLayout fourthGuideAnchor;

    public interface OnSelectGuideListener {
        void onGuideFinished();
    }

    /**
     * The order in which icons are added fixes the index mapping that bindChildItem relies on for
     * both icons and click actions.
     */
    public DeviceAdapter(DeviceDataSource dataSource, Activity activity) {
        this.dataSource = dataSource;
        this.activity = activity;
        this.iconResIds.add(IconRes.ico_edit);
        this.iconResIds.add(IconRes.ico_replay);
        this.iconResIds.add(IconRes.ico_control);
        this.iconResIds.add(IconRes.ico_safe);
        // Stable ids require dataSource to give each group and child an id that is unique and does
        // not change while the list is shown.
        setHasStableIds(true);
        this.devices = DeviceInformation.getAll(activity);
        commandMenuBuilder = new CommandMenuBuilder(activity);
    }

    /**
     * Sends an in-process broadcast whose action and extra are both "AllDeviceFragment"; only
     * receivers registered with LocalBroadcastManager for that action get it. It runs on every
     * remote icon tap and once a check and an uncheck have both been seen.
     */
    protected void sendAllDeviceBroadcast() {
        Intent sendIntent = new Intent("AllDeviceFragment");
        sendIntent.putExtra("AllDeviceFragment", "AllDeviceFragment");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(sendIntent);
    }

    @Override
    public int getGroupCount() {
        return this.dataSource.getGroupCount();
    }

    /**
     * Expansion and collapse are allowed or refused by canSwipeGroup, so pinned groups and
     * disabled or non-clickable rows never toggle.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return canSwipeGroup((GroupViewHolder) holder, groupPosition, x, y, expand);
    }

    @Override
    public int getChildCount(int groupPosition) {
        return this.dataSource.getChildCount(groupPosition);
    }

    /**
     * Each group position is its own view type, so RecyclerView only reuses a group holder for the
     * same position.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child view types equal the child position, so a child holder is only reused for the same
     * entry and icon slot.
     */
    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return this.dataSource.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return this.dataSource.getChildItem(groupPosition, childPosition).getChildId();
    }

    /**
     * viewType is ignored here; every group uses the same layout.
     */
    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_group_all_item, parent, false);
        return new GroupViewHolder(v);
    }

    /**
     * Every child entry uses one layout; the icon and text differ only through binding.
     */
    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_item_all, parent, false);
        return new ChildViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int viewType) {
        bindGroupItem((GroupViewHolder) holder, groupPosition, viewType);
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int viewType) {
        bindChildItem((ChildViewHolder) holder, groupPosition, childPosition, viewType);
    }

    // Binds a menu entry (setting, replay, control, safe zone) of a device and shows the first-run guides
    public void bindChildItem(ChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        // The item supplies only the label; the icon is chosen by childPosition from iconResIds.
        DeviceDataSource.ListItem item = dataSource.getChildItem(groupPosition, childPosition);
        holder.childText.setText(item.getText());
        holder.childIcon.setBackgroundDrawable(activity.getResources().getDrawable((int) iconResIds.get(childPosition)));
        holder.container.setBackgroundResource(DrawableResources.bg_item_normal_state);
        // The listener keeps this bind's positions and looks the device up when tapped; a child
        // position outside 0 to 3 matches no case and does nothing.
        holder.container2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (childPosition) {
                    case 0:
                        // setting
                        EventBus.getDefault().post(new DeviceSelectEvent(dataSource.getDevice(groupPosition), "setting"));
                        break;
                    case 1:
                        // replay
                        EventBus.getDefault().post(new DeviceSelectEvent(dataSource.getDevice(groupPosition), "replay"));
                        break;
                    case 2:
                        // control
                        EventBus.getDefault().post(new DeviceSelectEvent(dataSource.getDevice(groupPosition), "control"));
                        break;
                    case 3:
                        // safe
                        EventBus.getDefault().post(new DeviceSelectEvent(dataSource.getDevice(groupPosition), "safe"));
                        break;
                }
            }
        });

        // Each call fills at most one empty slot, so when the four children of an expanded group
        // bind in order, slots one to four get entries 0 to 3; a later rebind never replaces an
        // anchor.
        if (firstGuideAnchor == null) {
            firstGuideAnchor = holder.container2;
        } else if (secondGuideAnchor == null) {
            secondGuideAnchor = holder.container2;
        } else if (thirdGuideAnchor == null) {
            thirdGuideAnchor = holder.container2;
        } else if (fourthGuideAnchor == null) {
            fourthGuideAnchor = holder.container2;
        }

        // Every child bind queues this check 300 ms later on the main thread. The setting flag is
        // written before its popup is shown, so among the runnables queued by one expansion only
        // the first to run opens the chain; each later popup opens only from the previous one's OK
        // and only if its own flag is still false.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AppSettings.isSettingGuideShown(activity)) {
                    AppSettings.setSettingGuideShown(activity, true);
                    GuideHelper.show(activity, firstGuideAnchor,
                            activity.getString(StringRes.guide_device_setting_title),
                            activity.getString(StringRes.guide_device_setting_description),
                            new GuideHelper.GuideOkListener() {

                                @Override
                                public void onOk(View v) {
                                    if (!AppSettings.isReplayGuideShown(activity)) {
                                        AppSettings.setReplayGuideShown(activity, true);
                                        GuideHelper.show(activity, secondGuideAnchor,
                                                activity.getString(StringRes.guide_device_replay_title),
                                                activity.getString(StringRes.guide_device_replay_description),
                                                new GuideHelper.GuideOkListener() {

                                                    @Override
                                                    public void onOk(View v) {
                                                        if (!AppSettings.isControlGuideShown(activity)) {
                                                            AppSettings.setControlGuideShown(activity, true);
                                                            GuideHelper.show(activity, thirdGuideAnchor,
                                                                    activity.getString(StringRes.guide_device_control_title),
                                                                    activity.getString(StringRes.guide_device_control_description),
                                                                    new GuideHelper.GuideOkListener() {

                                                                        @Override
                                                                        public void onOk(View v) {
                                                                            if (!AppSettings.isSafeZoneGuideShown(activity)) {
                                                                                AppSettings.setSafeZoneGuideShown(activity, true);
                                                                                GuideHelper.show(activity, fourthGuideAnchor,
                                                                                        activity.getString(StringRes.guide_device_safe_zone_title),
                                                                                        activity.getString(StringRes.guide_device_safe_zone_description),
                                                                                        new GuideHelper.GuideOkListener() {
                                                                                            @Override
                                                                                            public void onOk(View v) {
                                                                                                // Finishing the last guide folds group 0 back and
                                                                                                // sends 6 through RxBus; any exception here,
                                                                                                // including one from a null expandableManager, is
                                                                                                // only printed.
                                                                                                try {
                                                                                                    expandableManager.collapseGroup(0);
                                                                                                    RxBus.getInstance().send(6);

                                                                                                } catch (Exception e) {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                            }
                                                                                        },
                                                                                        new GuideHelper.GuideCancelListener() {
                                                                                        }
                                                                                );
                                                                            }
                                                                        }
                                                                    },
                                                                    new GuideHelper.GuideCancelListener() {
                                                                    }
                                                            );
                                                        }
                                                    }
                                                },
                                                new GuideHelper.GuideCancelListener() {
                                                }
                                        );
                                    }
                                }
                            },
                            new GuideHelper.GuideCancelListener() {
                            }
                    );
                }
            }
        }, 300);
    }

    // Binds a device row: name, type, plate, expiry, online state and selection
    public void bindGroupItem(GroupViewHolder holder, int groupPosition, int viewType) {

        // Every listener below is set again on each bind and captures groupPosition, so a recycled
        // holder always acts on the row it was last bound to.
        DeviceDataSource.ListItem item = dataSource.getGroupItem(groupPosition);
        currentDevice = dataSource.getDevice(groupPosition);
        // getHasDev must be non-null here; exactly "1" shows the remote icon, any other value
        // hides it.
        if (currentDevice.getHasDev().equals("1")) {
            holder.remoteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.remoteIcon.setVisibility(View.GONE);
        }
        holder.remoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetched again at tap time because the currentDevice field has been overwritten
                // by later binds.
                DeviceInformation currentDevice = dataSource.getDevice(groupPosition);
                // The broadcast goes out on every tap, whether or not the dialog opens.
                sendAllDeviceBroadcast();
                if (currentDevice.getIsConnected() == 1 && currentDevice.getHasDev().equals("1")) {
                    // The dialog needs both getIsConnected of 1 and a getHasDev of "1"; the cast
                    // means activity must be a MainActivity when this runs.
                    DialogUtils.showRemoteDialog(
                            ((MainActivity) activity).getDialogFragmentManager(),
                            activity, currentDevice);
                } else {
                    ToastUtils.show(activity, activity.getString(StringRes.connected_server));
                }
            }
        });
        if (fontLoaded == 0) {
            fontLoaded = 1;
        }
        // For English only, the five text fields switch to the bundled font, loaded from assets
        // again on each bind; for other languages the fonts are left untouched, so a recycled
        // holder keeps whatever font it already had.
        if (AppSettings.getLanguage(App.getContext()).equals("en")) {
            Typeface typeface = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/Aleo-Regular.otf");
            holder.typeText.setTypeface(typeface);
            holder.expireDate.setTypeface(typeface);
            holder.plateText.setTypeface(typeface);
            holder.expireLabel.setTypeface(typeface);
            holder.nameText.setTypeface(typeface);
        }
        holder.nameText.setText(item.getText());
        holder.nameText.setTag(currentDevice.getPkId());
        // Expiry decides whether the row can be selected: a null flag or true shows the label and
        // disables the checkbox, false hides the label and enables it. The label text is set to
        // connected_server only when the flag is null, or when it is true and there is no expiry
        // date; otherwise it keeps its earlier text.
        if (currentDevice.getExpire() != null) {

            if (currentDevice.getExpire()) {
                holder.expireLabel.setVisibility(View.VISIBLE);
                if (currentDevice.getExpireDate() == null) {
                    holder.expireLabel.setText(StringRes.connected_server);
                }
                holder.checkBox.setEnabled(false);
            } else {
                holder.expireLabel.setVisibility(View.GONE);
                holder.checkBox.setEnabled(true);
            }
        } else {
            holder.expireLabel.setText(StringRes.connected_server);
            holder.expireLabel.setVisibility(View.VISIBLE);
            holder.checkBox.setEnabled(false);
        }

        // Kept clickable because canSwipeGroup needs isClickable to allow expand and collapse.
        holder.itemView.setClickable(true);
        // An empty or null plate falls back to unknown_carplate; otherwise the localized prefix
        // and the plate are joined by one space.
        if (!TextUtils.isEmpty(currentDevice.getCarPelak())) {

            holder.plateText.setText(activity.getResources().getString(StringRes.carplate) + " " + currentDevice.getCarPelak());
        } else {
            holder.plateText.setText(StringRes.unknown_carplate);
        }

        String type;

        // Stays unknown for any type value not matched below; the value itself must be non-null,
        // as a switch on a null String throws NullPointerException.
        type = activity.getString(StringRes.unknown);
        switch (currentDevice.getDeviceType()) {
            case "truck":
                type = activity.getString(StringRes.heavy_vehicle);
                break;

            case "car":

                type = activity.getString(StringRes.car);
                break;

            case "bus":

                type = activity.getString(StringRes.bus);
                break;

            case "taxi":

                type = activity.getString(StringRes.taxi);
                break;

            case "motor":
                type = activity.getString(StringRes.motor);
                break;

            case "other":
                type = activity.getString(StringRes.other);
                break;


        }


        // d stays null when there is no expiry date or parsing yields null, and then the
        // expireDate text is left as the layout or a previous bind set it.
        Date d = null;
        if (currentDevice.getExpireDate() != null) {

            d = NetworkUtils.parseDate(currentDevice.getExpireDate());
        }
        holder.typeText.setText(type);


        if (d != null) {
            try {
                // Persian calendar formatting for "fa", plain date formatting for every other
                // language; both follow the end_of_credit text with no separator.
                if (AppSettings.getLanguage(activity).equals("fa")) {
                    holder.expireDate.setText(activity.getString(StringRes.end_of_credit) + NetworkUtils.formatPersianDate(d.getTime()));


                } else {
                    holder.expireDate.setText(activity.getString(StringRes.end_of_credit) + NetworkUtils.formatDate(d.getTime()));

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Only an isConnected value of exactly 1 counts as online; every other value shows the
        // offline icon.
        if (currentDevice.getIsConnected() == 1) {
            holder.onlineStatus.setImageDrawable(activity.getResources().getDrawable(IconRes.ico_online));
        } else {
            holder.onlineStatus.setImageDrawable(activity.getResources().getDrawable(IconRes.ico_offline));
        }

        // Tapping the surrounding area toggles the checkbox only under the same guard the checkbox
        // listener uses: expire must be false and an expiry date must exist. The selection work
        // itself lives in that listener.
        holder.parentCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInformation currentDevice = dataSource.getDevice(groupPosition);
                if (currentDevice.getExpire() != null) {
                    if (!currentDevice.getExpire()) {
                        if (currentDevice.getExpireDate() != null) {


                            if (!holder.checkBox.isChecked()) {
                                holder.checkBox.setChecked(true);
                            } else {
                                holder.checkBox.setChecked(false);
                            }

                        }
                    }
                }
            }
        });
        // The stored selection is restored before the new listener is attached, and checked rows
        // are put into selectedMap so that changes on other rows include them in the posted list.
        if (currentDevice.getSelected()) {
            holder.checkBox.setChecked(true);

            selectedMap.put(groupPosition, currentDevice);
        } else {
            holder.checkBox.setChecked(false);

        }
        // Ignores changes on rows whose expire flag is null or true or that have no expiry date.
        // Otherwise it updates selectedMap for this position, rebuilds selectedDevices from every
        // map value, updates the counters, posts the list, and saves the new state in both
        // dataSource and the stored device row by pkId.
        holder.checkBox.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                DeviceInformation currentDevice = dataSource.getDevice(groupPosition);
                if (currentDevice.getExpire() != null) {
                    if (!currentDevice.getExpire()) {
                        if (currentDevice.getExpireDate() != null) {


                            selectedDevices.clear();
                            if (isChecked) {

                                selectedMap.put(groupPosition, currentDevice);
                                selectedSeen = true;
                            } else {

                                selectedMap.remove(groupPosition);
                                deselectedSeen = true;
                            }
                            // The list follows HashMap iteration order, not row order; with rows 2
                            // and 0 checked it holds two devices in whatever order the map yields.
                            Iterator selectedIterator = selectedMap.entrySet().iterator();

                            while (selectedIterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) selectedIterator.next();

                                selectedDevices.add((DeviceInformation) entry.getValue());
                            }


                            // setSizeAll gets the real selection size, while the online and
                            // offline sizes get 1 when anything is selected and 0 otherwise.
                            AllSelectedDevice.setSizeAll(selectedDevices.size());
                            if (selectedDevices.size() > 0) {
                                AllSelectedDevice.setSizeOnline(1);
                                AllSelectedDevice.setSizeOffline(1);
                            } else {
                                AllSelectedDevice.setSizeOnline(0);
                                AllSelectedDevice.setSizeOffline(0);
                            }

                            // Example: check row 0 sets selectedSeen, check row 1 changes nothing
                            // here, uncheck row 0 sets deselectedSeen; that sends one broadcast
                            // and clears both, so the next one again needs a check and an uncheck.
                            if (selectedSeen && deselectedSeen) {
                                selectedSeen = deselectedSeen = false;
                                sendAllDeviceBroadcast();

                            }
                            EventBus.getDefault().post(new DeviceSelectEvent(currentDevice, selectedDevices));
                            dataSource.updateCheck(isChecked, groupPosition);
                            DeviceInformation.updateRow(
                                    activity,
                                    isChecked,
                                    currentDevice.getPkId()) ;
                        }
                    }
                }
            }
        });

        // Expansion visuals change only when the manager marks the state as updated; the indicator
        // animates only if the expanded state really changed, so a plain rebind sets it without
        // animation.
        final int expandState = holder.getExpandStateFlags();

        if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            boolean animateIndicator = ((expandState & ExpandableItemConstants.STATE_FLAG_HAS_EXPANDED_STATE_CHANGED) != 0);
            boolean isExpanded;
            int bgResId;

            if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) != 0) {
                isExpanded = true;
                bgResId = DrawableResources.bg_group_item_expanded_state;
            } else {
                isExpanded = false;
                bgResId = DrawableResources.bg_group_item_normal_state;

            }


            holder.container.setBackgroundResource(bgResId);
            holder.indicator.setExpandedState(isExpanded, animateIndicator);
        }
    }

    /**
     * Pinned groups never expand or collapse; every other group needs its row view to be enabled
     * and clickable.
     */
    public boolean canSwipeGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        DeviceDataSource.ListItem item = this.dataSource.getGroupItem(groupPosition);
        if (item.isPinned()) {
            return false;
        }
        return holder.itemView.isEnabled() && holder.itemView.isClickable();
    }

    /**
     * Finds the group-row views once per holder, so each bind only sets values and listeners.
     */
    public abstract static class BaseViewHolder extends AbstractExpandableItemViewHolder {
        public FrameLayout container;
        public TextView typeText;
        public PersianTextView expireDate;
        public PersianTextView plateText;
        public TextView nameText;
        public AutoScaleTextView expireLabel;
        public RelativeLayout parentCheck;
        public SmoothCheckBox checkBox;
        public ImageView onlineStatus;
        public ImageView remoteIcon;

        public BaseViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(IdRes.l_container);
            this.typeText = itemView.findViewById(IdRes.l_type);
            this.expireDate = itemView.findViewById(IdRes.tv_l_expire);
            this.plateText = itemView.findViewById(IdRes.l_pelak);
            this.nameText = itemView.findViewById(IdRes.l_name);
            this.expireLabel = itemView.findViewById(IdRes.l_expireText);
            this.parentCheck = itemView.findViewById(IdRes.l_parentCheck);
            this.checkBox = itemView.findViewById(IdRes.l_checkbox);
            this.onlineStatus = itemView.findViewById(IdRes.l_onlineStatus);
            this.remoteIcon = itemView.findViewById(IdRes.img_remote_xt);
        }

    }

    /**
     * Adds the expand indicator that bindGroupItem updates from the expand state flags.
     */
    public static class GroupViewHolder extends BaseViewHolder {
        public ExpandableItemIndicator indicator;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.indicator = itemView.findViewById(IdRes.l_indicator);
        }

    }

    public static class ChildViewHolder extends BaseViewHolder {
        private TextView childText;
        private ImageView childIcon;
        private FrameLayout container2;

        public ChildViewHolder(View itemView) {
            super(itemView);
            this.childText = itemView.findViewById(IdRes.l_childText);
            this.childIcon = itemView.findViewById(IdRes.l_iconChild);
            // Looks up the same id as the inherited container, so both fields point to one view;
            // bindChildItem sets its background through one and its click listener through the
            // other.
            this.container2 = itemView.findViewById(IdRes.l_container);

        }


    }

    /**
     * Stores manager in expandableManager, which the closing safe-zone guide needs to collapse
     * group 0. view should be a group row holding l_container. The guide shows only while the menu
     * guide flag is false, and any exception is printed and dropped.
     */
    public void setupMenuGuide(View view, RecyclerViewExpandableItemManager manager) {
        try {
            FrameLayout container = view.findViewById(IdRes.l_container);
            expandableManager = manager;
            if (!AppSettings.isDeviceMenuGuideShown(activity)) {
                GuideHelper.show(activity, container,
                        activity.getString(StringRes.guide_device_menu_title),
                        activity.getString(StringRes.guide_device_menu_description),
                        new GuideHelper.GuideOkListener() {

                            @Override
                            public void onOk(View v) {
                                // Group 0 is expanded before the child guide flags are cleared,
                                // but child binds only read those flags after their 300 ms delay,
                                // so all four are false by then and the chain in bindChildItem
                                // starts.
                                manager.expandGroup(0);

                                AppSettings.setDeviceMenuGuideShown(activity, true);
                                AppSettings.setSettingGuideShown(activity, false);
                                AppSettings.setReplayGuideShown(activity, false);
                                AppSettings.setControlGuideShown(activity, false);
                                AppSettings.setSafeZoneGuideShown(activity, false);

                            }
                        },
                        new GuideHelper.GuideCancelListener() {
                        }
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Shows the select-device guide on the row's checkbox without reading any stored flag; the
     * flag is written only when the user confirms.
     */
    public void setupSelectGuide(View view) {
        SmoothCheckBox selectCheckBox = view.findViewById(IdRes.l_checkbox);


        GuideHelper.show(activity, selectCheckBox,
                activity.getString(StringRes.guide_select_device_title),
                activity.getString(StringRes.guide_select_device_description),
                new GuideHelper.GuideOkListener() {

                    @Override
                    public void onOk(View v) {
                        AppSettings.setSelectGuideShown(activity, true);
                        // Checked for null because setSelectListener may never have been called.
                        if (selectListener != null) {
                            selectListener.onGuideFinished();
                        }
                    }

                },
                new GuideHelper.GuideCancelListener() {
                }
        );
    }

    /**
     * Replaces any earlier listener; passing null turns the notification off.
     */
    public void setSelectListener(OnSelectGuideListener listener) {
        this.selectListener = listener;
    }


}
