package guide;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.project.xenotictracker.R;

import res.GuideHelper;

/**
 * One guide step shown over the activity's content: a dimmed layer, a frame drawn around the
 * anchor view, and a card with the title, the description and an OK button. OK removes the overlay
 * and then calls the OK listener with the overlay.
 */
public class GuideOverlay extends FrameLayout {

    private final Activity activity;
    private final View anchor;
    private final GuideHelper.GuideOkListener okListener;

    public GuideOverlay(Activity activity, View anchor, String title, String description,
                        GuideHelper.GuideOkListener okListener) {
        super(activity);
        this.activity = activity;
        this.anchor = anchor;
        this.okListener = okListener;
        LayoutInflater.from(activity).inflate(R.layout.guide_overlay, this, true);
        ((TextView) findViewById(R.id.guide_title)).setText(title);
        ((TextView) findViewById(R.id.guide_description)).setText(description);
        findViewById(R.id.guide_ok).setOnClickListener(v -> dismiss());
        // The dimmed layer takes every touch, so only OK moves the tour on.
        setClickable(true);
    }

    public void show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        post(this::placeOverAnchor);
    }

    /**
     * Puts the highlight frame on the anchor and the card below it (above it when the anchor is in
     * the lower half).
     */
    private void placeOverAnchor() {
        if (anchor == null || anchor.getWidth() == 0) {
            return;
        }
        int[] overlayPos = new int[2];
        int[] anchorPos = new int[2];
        getLocationInWindow(overlayPos);
        anchor.getLocationInWindow(anchorPos);
        int left = anchorPos[0] - overlayPos[0];
        int top = anchorPos[1] - overlayPos[1];

        View highlight = findViewById(R.id.guide_highlight);
        FrameLayout.LayoutParams highlightParams = (FrameLayout.LayoutParams) highlight.getLayoutParams();
        highlightParams.width = anchor.getWidth();
        highlightParams.height = anchor.getHeight();
        highlightParams.leftMargin = left;
        highlightParams.topMargin = top;
        highlight.setLayoutParams(highlightParams);
        highlight.setVisibility(View.VISIBLE);

        View card = findViewById(R.id.guide_card);
        if (top + anchor.getHeight() / 2 < getHeight() / 2) {
            card.setY(top + anchor.getHeight());
        } else {
            card.setY(Math.max(0, top - card.getHeight()));
        }
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        okListener.onOk(this);
    }
}
