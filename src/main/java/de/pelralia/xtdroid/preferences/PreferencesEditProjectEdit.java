package de.pelralia.xtdroid.preferences;

import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen of the project view: which fields and actions it shows. Otherwise it works
 * as the client form's screen.
 */
public class PreferencesEditProjectEdit extends PreferencesEditClientEdit
{
	@Override
	protected int preferencesResource()
	{
		return R.xml.preferencesprojectedit;
	}
}
