package de.pelralia.xtdroid.preferences;

import de.pelralia.xtdroidtrial.R;

/**
 * Settings screen of the task list. Otherwise it works as the client list's screen.
 */
public class PreferencesEditTodoList extends PreferencesEditClientList
{
	@Override
	protected int preferencesResource()
	{
		return R.xml.preferencestodolist;
	}
}
