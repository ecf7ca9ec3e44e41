// Stands in for material-intro 1.x (com.heinrichreimersoftware:material-intro), which no registry here serves.
package com.heinrichreimersoftware.materialintro.slide;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A slide with an image, a title, a description and an optional call-to-action button. A slide
 * with permissions holds the user until they are granted: going on asks for the missing ones.
 */
public class SimpleSlide implements Slide {
    /** Request code of the permission request a slide makes. */
    public static final int PERMISSIONS_REQUEST_CODE = 34;

    private final CharSequence title;
    private final int titleRes;
    private final int descriptionRes;
    private final int imageRes;
    private final int background;
    private final int backgroundDark;
    private final String[] permissions;
    private final int buttonCtaLabelRes;
    private final View.OnClickListener buttonCtaClickListener;
    private Activity activity;

    private SimpleSlide(Builder builder) {
        title = builder.title;
        titleRes = builder.titleRes;
        descriptionRes = builder.descriptionRes;
        imageRes = builder.imageRes;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        permissions = builder.permissions;
        buttonCtaLabelRes = builder.buttonCtaLabelRes;
        buttonCtaClickListener = builder.buttonCtaClickListener;
    }

    @Override
    public View createView(Activity activity) {
        this.activity = activity;
        // This stub builds the page from plain views in code (image, title, description, optional
        // button), while material-intro shows a SimpleSlide through a fragment that inflates a
        // layout resource.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        if (imageRes != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(imageRes);
            layout.addView(image);
        }
        TextView titleView = new TextView(activity);
        titleView.setTextSize(24);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(titleRes != 0 ? activity.getText(titleRes) : title);
        layout.addView(titleView);
        TextView descriptionView = new TextView(activity);
        descriptionView.setGravity(Gravity.CENTER);
        if (descriptionRes != 0) {
            descriptionView.setText(descriptionRes);
        }
        layout.addView(descriptionView);
        if (buttonCtaLabelRes != 0) {
            Button cta = new Button(activity);
            cta.setText(buttonCtaLabelRes);
            cta.setOnClickListener(buttonCtaClickListener);
            layout.addView(cta);
        }
        return layout;
    }

    @Override
    public int getBackground() {
        return background;
    }

    @Override
    public int getBackgroundDark() {
        return backgroundDark;
    }

    @Override
    public boolean canGoForward() {
        return missingPermissions().length == 0;
    }

    @Override
    public boolean canGoBackward() {
        return true;
    }

    @Override
    public void onForwardBlocked() {
        ActivityCompat.requestPermissions(activity, missingPermissions(), PERMISSIONS_REQUEST_CODE);
    }

    private String[] missingPermissions() {
        List<String> missing = new ArrayList<>();
        if (permissions != null && activity != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    public static class Builder {
        private CharSequence title;
        private int titleRes;
        private int descriptionRes;
        private int imageRes;
        private int background;
        private int backgroundDark;
        private String[] permissions;
        private int buttonCtaLabelRes;
        private View.OnClickListener buttonCtaClickListener;

        public Builder title(CharSequence title) {
            this.title = title;
            titleRes = 0;
            return this;
        }

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            title = null;
            return this;
        }

        public Builder description(int descriptionRes) {
            this.descriptionRes = descriptionRes;
            return this;
        }

        public Builder image(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public Builder background(int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public Builder permissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder buttonCtaLabel(int buttonCtaLabelRes) {
            this.buttonCtaLabelRes = buttonCtaLabelRes;
            return this;
        }

        public Builder buttonCtaClickListener(View.OnClickListener listener) {
            buttonCtaClickListener = listener;
            return this;
        }

        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
