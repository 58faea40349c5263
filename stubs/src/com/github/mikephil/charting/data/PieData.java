/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), written for this
 * app: only the pie chart parts that the data-analysis screen uses.
 * The data of a pie chart: one data set.
 */
package com.github.mikephil.charting.data;

public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public float getYValueSum() {
        float sum = 0f;
        for (PieEntry entry : dataSet.getEntries()) {
            sum += entry.getValue();
        }
        return sum;
    }
}
