/*
 * What DeviceAdapter (and the online/offline adapters) read from: groups are devices, children are
 * the fixed per-device actions. Each group and child is a ListItem with a stable id and its text.
 */
package app.ui.device;

import com.project.xenotictracker.model.DeviceInformation;

public abstract class DeviceDataSource {

    public static class ListItem {
        private final long groupId;
        private final long childId;
        private final String text;

        public ListItem(long groupId, long childId, String text) {
            this.groupId = groupId;
            this.childId = childId;
            this.text = text;
        }

        public long getGroupId() {
            return groupId;
        }

        public long getChildId() {
            return childId;
        }

        public String getText() {
            return text;
        }

        public boolean isPinned() {
            return false;
        }
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract ListItem getGroupItem(int groupPosition);

    public abstract ListItem getChildItem(int groupPosition, int childPosition);

    public abstract DeviceInformation getDevice(int groupPosition);

    public abstract void updateCheck(boolean checked, int groupPosition);
}
