// Stand-in for AChartEngine's org.achartengine.model.SeriesSelection, which no registry serves:
// the slice a touch on the chart hit.
package org.achartengine.model;

public class SeriesSelection {
    private final int pointIndex;

    public SeriesSelection(int pointIndex) {
        this.pointIndex = pointIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }
}
