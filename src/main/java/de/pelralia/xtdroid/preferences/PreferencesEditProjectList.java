package de.pelralia.xtdroid.preferences;

import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen of the project list: shown columns, report title, CSV export and import,
 * billing defaults of new projects. Otherwise it works as the client list's screen.
 */
public class PreferencesEditProjectList extends PreferencesEditClientList
{
	@Override
	protected int preferencesResource()
	{
		return R.xml.preferencesprojectlist;
	}
}
