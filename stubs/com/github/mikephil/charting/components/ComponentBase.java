// Stands in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components;

/** A part of a chart that can be switched on or off. */
public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
