// Stands in for WatchViewStub of the Wear support library (com.google.android.support:wearable),
// which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Inflates its rectLayout or roundLayout (app:rectLayout / app:roundLayout, chosen by the screen
 * shape) into itself at once, and tells the OnLayoutInflatedListener: at once when it is set, if the
 * layout is already in.
 */
public class WatchViewStub extends FrameLayout {
    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rectLayout;
    private int roundLayout;
    private boolean inflated;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            // The attributes are read by name, so no R class of the app is needed here.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("rectLayout".equals(attrs.getAttributeName(i))) {
                    rectLayout = attrs.getAttributeResourceValue(i, 0);
                } else if ("roundLayout".equals(attrs.getAttributeName(i))) {
                    roundLayout = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
        inflate();
    }

    public void setRectLayout(int layoutRes) {
        rectLayout = layoutRes;
        inflate();
    }

    public void setRoundLayout(int layoutRes) {
        roundLayout = layoutRes;
        inflate();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (inflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    private void inflate() {
        if (inflated) {
            return;
        }
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = round && roundLayout != 0 ? roundLayout : rectLayout;
        if (layout == 0) {
            layout = roundLayout;
        }
        if (layout == 0) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(layout, this);
        inflated = true;
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
