// Stands in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry here serves.
package com.github.mikephil.charting.components;

/** The x axis; when enabled the chart draws its base line. */
public class XAxis extends ComponentBase {
}
