/*
 * Shows the settings screen built from the options XML, among them the sort order and the
 * hidden-files switch.
 */
package com.ralvefen.sdfileexplorer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Options extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The settings are stored in the default SharedPreferences that Main reads.
		addPreferencesFromResource(R.xml.options);
	}
}
