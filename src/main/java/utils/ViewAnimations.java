package utils;

import android.view.View;

/**
 * Click feedback for views used as buttons.
 */
public class ViewAnimations {

    private static final long HALF_DURATION_MS = 80;

    /**
     * Shrinks the view a little and back, then runs the action.
     */
    public static void animateClick(View view, Runnable action) {
        view.animate().cancel();
        view.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(HALF_DURATION_MS)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(HALF_DURATION_MS)
                        .withEndAction(action)
                        .start())
                .start();
    }
}
