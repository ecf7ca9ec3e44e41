// Stands in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components;

/** The chart's legend; this chart draws none, it only keeps the switch. */
public class Legend extends ComponentBase {
}
