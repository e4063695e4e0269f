/*
 * Handles a tap on the month report's chart by highlighting the tapped point's series and then
 * opening the timestamps report for that row's project and client over the form's own date range.
 */
package de.pelralia.xtdroid.forms;

import android.view.View;

class ReportMonthClickListener implements View.OnClickListener {
    final FormReportMonth reportMonth;
    ReportMonthClickListener(FormReportMonth rmRef){
        reportMonth = rmRef;
    }

    @Override
    public void onClick(View view) {
        // Null when the tap hits no chart point; in that case nothing is highlighted or opened.
        org.achartengine.model.SeriesSelection seriesSelection = reportMonth.chartView.getCurrentSeriesAndPoint();
        if (seriesSelection != null) {
            for (int i = 0; i < reportMonth.categorySeries.getItemCount(); i++) {
                // Exactly the renderer whose index equals the tapped point index is highlighted
                // and every other one is cleared, so there must be one renderer per category item.
                reportMonth.chartRenderer.getSeriesRendererAt(i).setHighlighted(i == seriesSelection.getPointIndex());
            }
            reportMonth.chartView.repaint();

            // Rows are looked up by the chart's point index, so rows must stay in the same order
            // as the chart categories.
            FormReportMonth.ReportRow pr = reportMonth.rows.get(seriesSelection.getPointIndex());
            String projectNr = pr.projectNr;
            String clientNr = pr.clientNr;

            de.pelralia.xtdroid.utils.XTFuncs.XTVibrateOnClick();
            // Opens the timestamps report for the clicked project over this form's range.
            de.pelralia.xtdroid.utils.XTFuncs.XTShowFormReportTimestamps(view, projectNr, clientNr, "", reportMonth.fromDate, reportMonth.tillDate
                    , FormReportMonth.dateRangeMode, "");
        }
    }
}
