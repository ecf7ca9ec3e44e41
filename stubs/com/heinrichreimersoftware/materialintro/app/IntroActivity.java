// Stands in for material-intro 1.x (com.heinrichreimersoftware:material-intro), which no registry here serves.
package com.heinrichreimersoftware.materialintro.app;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added slides one at a time, with a back button and a next button at the bottom. Moving
 * on needs the NavigationPolicy and the slide to agree; a slide that refuses (missing permissions)
 * is told, and asks for them. The views are built in code, so no resources are needed.
 */
public class IntroActivity extends AppCompatActivity {
    public static final int BUTTON_NEXT_FUNCTION_NEXT = 1;
    public static final int BUTTON_NEXT_FUNCTION_NEXT_FINISH = 2;
    public static final int BUTTON_BACK_FUNCTION_BACK = 1;
    public static final int BUTTON_BACK_FUNCTION_SKIP = 2;

    private final List<Slide> slides = new ArrayList<>();
    private int position;
    private boolean fullscreen;
    private int buttonNextFunction = BUTTON_NEXT_FUNCTION_NEXT_FINISH;
    private int buttonBackFunction = BUTTON_BACK_FUNCTION_SKIP;
    private boolean buttonNextVisible = true;
    private boolean buttonBackVisible = true;
    private NavigationPolicy navigationPolicy;
    private FrameLayout slideFrame;
    private Button buttonBack;
    private Button buttonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // A plain frame with two text buttons and no ViewPager, so slides change only through the
        // buttons or the back key, never by swiping as in material-intro.
        FrameLayout root = new FrameLayout(this);
        slideFrame = new FrameLayout(this);
        root.addView(slideFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buttonBack = new Button(this);
        buttonBack.setText("<");
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonBackFunction == BUTTON_BACK_FUNCTION_SKIP) {
                    while (position < slides.size() - 1 && nextSlide()) {
                        // skips on until the last slide or a slide that holds the user
                    }
                } else {
                    previousSlide();
                }
            }
        });
        root.addView(buttonBack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        buttonNext = new Button(this);
        buttonNext.setText(">");
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == slides.size() - 1 && buttonNextFunction == BUTTON_NEXT_FUNCTION_NEXT_FINISH) {
                    if (canGoForward(true)) {
                        // Finishes without setResult, so a caller sees RESULT_CANCELED, while
                        // material-intro reports RESULT_OK when the intro is completed.
                        finish();
                    }
                } else {
                    nextSlide();
                }
            }
        });
        root.addView(buttonNext, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
        showSlide();
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setButtonNextFunction(int function) {
        buttonNextFunction = function;
        updateButtons();
    }

    public void setButtonBackFunction(int function) {
        buttonBackFunction = function;
        updateButtons();
    }

    public void setButtonNextVisible(boolean visible) {
        buttonNextVisible = visible;
        updateButtons();
    }

    public void setButtonBackVisible(boolean visible) {
        buttonBackVisible = visible;
        updateButtons();
    }

    public void setNavigationPolicy(NavigationPolicy navigationPolicy) {
        this.navigationPolicy = navigationPolicy;
    }

    public boolean addSlide(Slide slide) {
        slides.add(slide);
        if (slides.size() == 1) {
            showSlide();
        } else {
            updateButtons();
        }
        return true;
    }

    public int getCurrentSlidePosition() {
        return position;
    }

    /** Goes to the next slide if allowed; returns whether it moved. */
    public boolean nextSlide() {
        if (position >= slides.size() - 1 || !canGoForward(true)) {
            return false;
        }
        position++;
        showSlide();
        return true;
    }

    /** Goes to the previous slide if allowed; returns whether it moved. */
    public boolean previousSlide() {
        if (position == 0 || (navigationPolicy != null && !navigationPolicy.canGoBackward(position))
                || !slides.get(position).canGoBackward()) {
            return false;
        }
        position--;
        showSlide();
        return true;
    }

    private boolean canGoForward(boolean tellSlide) {
        if (navigationPolicy != null && !navigationPolicy.canGoForward(position)) {
            return false;
        }
        Slide slide = slides.get(position);
        if (!slide.canGoForward()) {
            if (tellSlide) {
                slide.onForwardBlocked();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SimpleSlide.PERMISSIONS_REQUEST_CODE && !slides.isEmpty()
                && slides.get(position).canGoForward()) {
            nextSlide();
        }
    }

    @Override
    public void onBackPressed() {
        if (!previousSlide()) {
            super.onBackPressed();
        }
    }

    private void showSlide() {
        if (slideFrame == null || slides.isEmpty()) {
            return;
        }
        Slide slide = slides.get(position);
        slideFrame.removeAllViews();
        slideFrame.addView(slide.createView(this));
        if (slide.getBackground() != 0) {
            // The color is set at once, while material-intro blends the slide backgrounds as the
            // pages scroll.
            slideFrame.setBackgroundColor(ContextCompat.getColor(this, slide.getBackground()));
        }
        if (slide.getBackgroundDark() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.getBackgroundDark()));
        }
        updateButtons();
    }

    private void updateButtons() {
        if (buttonNext == null) {
            return;
        }
        boolean last = position >= slides.size() - 1;
        buttonBack.setText(buttonBackFunction == BUTTON_BACK_FUNCTION_SKIP ? ">>" : "<");
        buttonBack.setVisibility(buttonBackVisible && (buttonBackFunction == BUTTON_BACK_FUNCTION_SKIP
                ? !last : position > 0) ? View.VISIBLE : View.GONE);
        // Text labels stand in for material-intro's arrow and check icons.
        buttonNext.setText(last ? "\u2713" : ">");
        buttonNext.setVisibility(buttonNextVisible && (!last || buttonNextFunction == BUTTON_NEXT_FUNCTION_NEXT_FINISH)
                ? View.VISIBLE : View.GONE);
    }
}
