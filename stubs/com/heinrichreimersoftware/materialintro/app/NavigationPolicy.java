// Stands in for material-intro 1.x (com.heinrichreimersoftware:material-intro), which no registry here serves.
package com.heinrichreimersoftware.materialintro.app;

/** Lets the activity refuse moving on or back from a slide position. */
public interface NavigationPolicy {
    boolean canGoForward(int position);

    boolean canGoBackward(int position);
}
