/*
 * Shows a plain list of three screen titles and opens the screen for the tapped row. Rows 0 and 1
 * start an activity found by class name inside the app's package, while any other position hands
 * off to Market273164, which starts its own intent from this activity.
 */
package com.fensavan.marimbaringtonesremix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: one row for each entry of the app.
 */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The order of these titles must match the switch in the click listener: position 0 opens
		// Audio421950 and position 1 opens Html106506.
		final String[] rows = {
				getString(R.string.Audio421950_activity_title),
				getString(R.string.Html106506_activity_title),
				getString(R.string.Market273164_activity_title)
		};
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switch (position)
				{
					case 0:
						openScreen("Audio421950");
						break;
					case 1:
						openScreen("Html106506");
						break;
					// Covers the third row and any position past the first two.
					default:
						new Market273164().runIntent(MainActivity.this);
						break;
				}
			}
		});
		setContentView(list);
	}

	private void openScreen(String className)
	{
		// The target is the package name plus the simple name, for example the package followed by
		// ".Audio421950". It opens only if that name matches an activity the app declares.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + className));
	}
}
