package de.pelralia.xtdroid.forms;

import android.os.Bundle;

import de.pelralia.xtdroid.utils.TimeEntry;

/**
 * The time entries of a filter that carry a GPS position, without a map library: the timestamp
 * report's list limited to entries with a start or end position, each row showing its
 * coordinates. A row opens its position in the device's map application. Started by
 * XTShowFormMapView with the timestamp report's extras.
 */
public class FormMapViewTimestamps extends FormReportTimestamps {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onlyWithPosition = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	void openRow(ReportRow row) {
		TimeEntry timeEntry = new TimeEntry();
		if (timeEntry.read(row.timesNr))
			timeEntry.ShowInGoogleMaps(this);
	}
}
