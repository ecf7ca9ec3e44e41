// Stands in for material-intro 1.x (com.heinrichreimersoftware:material-intro), which no registry here serves.
package com.heinrichreimersoftware.materialintro.slide;

import android.app.Activity;
import android.view.View;

/** One page of an IntroActivity. */
public interface Slide {
    /** Builds the page's view. */
    View createView(Activity activity);

    /** Background colour resource of the page. */
    int getBackground();

    /** Colour resource of the status bar over the page. */
    int getBackgroundDark();

    /** False while the slide holds the user on it (its permissions are not all granted). */
    boolean canGoForward();

    boolean canGoBackward();

    /** Called when the user tries to go on while canGoForward() is false. */
    void onForwardBlocked();
}
