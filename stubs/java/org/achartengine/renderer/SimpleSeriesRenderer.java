// Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer, which no registry
// serves: colour, highlight and value format of one pie slice.
package org.achartengine.renderer;

import java.text.NumberFormat;

public class SimpleSeriesRenderer {
    private int color = 0xFF0000FF;
    private boolean highlighted = false;
    private boolean displayChartValues = false;
    private NumberFormat chartValuesFormat = null;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public NumberFormat getChartValuesFormat() {
        return chartValuesFormat;
    }

    public void setChartValuesFormat(NumberFormat format) {
        this.chartValuesFormat = format;
    }
}
