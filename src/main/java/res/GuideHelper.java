package res;

import android.app.Activity;
import android.view.View;

import guide.GuideOverlay;

/**
 * Guided-tour steps: an overlay over the activity that points at one view with a title and a
 * description; its OK button closes it and calls the OK listener.
 */
public class GuideHelper {

    public interface GuideOkListener {
        void onOk(View view);
    }

    /**
     * Callers pass an empty listener; the overlay has no cancel action.
     */
    public interface GuideCancelListener {
    }

    public static GuideOverlay show(Activity activity, View anchor, String title, String description,
                                    GuideOkListener okListener, GuideCancelListener cancelListener) {
        GuideOverlay overlay = new GuideOverlay(activity, anchor, title, description, okListener);
        overlay.show();
        return overlay;
    }
}
