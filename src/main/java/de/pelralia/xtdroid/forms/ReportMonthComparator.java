/*
 * Orders month report rows either by project number ascending, when the key is project_nr, or by
 * minutes with the largest first for any other key.
 */
package de.pelralia.xtdroid.forms;

class ReportMonthComparator implements java.util.Comparator {
    /**
     * The form reference is accepted but not stored; only the sort key is kept.
     */
    ReportMonthComparator(FormReportMonth rmRef, String sortKey){
        this.sortKey = sortKey;
    }

    final String sortKey;

    @Override
    public int compare(Object obj1, Object obj2) {
        FormReportMonth.ReportRow pr1 = (FormReportMonth.ReportRow)obj1;
        FormReportMonth.ReportRow pr2 = (FormReportMonth.ReportRow)obj2;

        // For example, rows with 90 and 30 minutes compare as -1, so 90 sorts first; equal minutes
        // give 0.
        if (sortKey.equals("totalminutes"))
            return (pr1.minutes > pr2.minutes) ? -1 : (pr1.minutes < pr2.minutes) ? 1 : 0;
        else if (sortKey.equals("project_nr"))
            return pr1.projectNr.compareTo(pr2.projectNr);
        else
            return (pr1.minutes > pr2.minutes) ? -1 : (pr1.minutes < pr2.minutes) ? 1 : 0;
    }
}
