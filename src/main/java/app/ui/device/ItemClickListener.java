package app.ui.device;

/**
 * Row tap of the alarm lists. isChecked is false for a plain tap.
 */
public interface ItemClickListener {

    void onItemClick(Object item, int position, boolean isChecked);
}
