// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), served only by jitpack: the chart's description, a type only (this chart draws none).
package com.github.mikephil.charting.components;

public class Description {
}
