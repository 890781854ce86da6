/*
 * Lets the user pick one background color shared by three sample text views and a separate text
 * color for each of the large, medium and small samples. onCreate loads the saved colors from
 * preferences, where each is kept as a decimal string, and wires up the picker and buttons.
 * onColorChanged previews the picker color on samples whose follow flag is still set, and each
 * size button saves that color and clears its flag. The background button saves one color for all
 * three samples. Screen views are logged to Firebase Analytics.
 */
package com.weldelix.newplaylistmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class MainColorPicker extends android.support.v7.app.AppCompatActivity implements ColorPicker.OnColorChangedListener {
	private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
	private ColorPicker colorPicker;
	private TextView textLarge;
	private TextView textMedium;
	private TextView textSmall;
	private FirebaseAnalytics analytics;
	private String screenName = "MainColorPicker";
	// While true, the text color follows the picker; set to false once that color is saved
	private boolean largeFollowsPicker = true;
	private boolean mediumFollowsPicker = true;
	private boolean smallFollowsPicker = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		// The screen name doubles as the event name and as both the key and the value in the
		// logged event's bundle.
		this.analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
		this.analytics.setCurrentScreen(this, this.screenName, null);
		Bundle bundle = new Bundle();
		bundle.putString(this.screenName, this.screenName);
		analytics.logEvent(this.screenName, bundle);
		colorPicker = (ColorPicker) findViewById(R.id.picker);
		SVBar svBar = (SVBar) findViewById(R.id.svbar);
		OpacityBar opacityBar = (OpacityBar) findViewById(R.id.opacitybar);
		Button button = (Button) findViewById(R.id.button1);
		Button buttonLarge = (Button) findViewById(R.id.buttonLarge);
		Button buttonMedium = (Button) findViewById(R.id.buttonMedium);
		Button buttonSmall = (Button) findViewById(R.id.buttonSmall);
		this.textLarge = (TextView) findViewById(R.id.textViewLarge);
		this.textMedium = (TextView) findViewById(R.id.textViewMedium);
		this.textSmall = (TextView) findViewById(R.id.textViewSmall);
		this.applyShadowBackground();
		// Colors are stored as Integer.toString of the ARGB int, so opaque red 0xFFFF0000 is saved
		// as "-65536" and parses back to -65536. A value that is not a decimal int makes parseInt
		// throw NumberFormatException here, and creation fails.
		int themeBackgroundTextColor = Integer.parseInt(this.selectionPrefs.getNewBackgroundSelected(this.getBaseContext()));

		try {
			// getSupportActionBar may return null when the theme has no action bar; the caught
			// exception then only leaves out the up arrow handled in onOptionsItemSelected.
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int largeTextColor = Integer.parseInt(this.selectionPrefs.getTextViewLarge(this.getBaseContext()));
		this.textLarge.setTextColor(largeTextColor);
		this.textLarge.setBackgroundColor(themeBackgroundTextColor);
		int mediumTextColor = Integer.parseInt(this.selectionPrefs.getTextViewMedium(this.getBaseContext()));
		this.textMedium.setTextColor(mediumTextColor);
		this.textMedium.setBackgroundColor(themeBackgroundTextColor);
		int smallTextColor = Integer.parseInt(this.selectionPrefs.getTextViewSmall(this.getBaseContext()));
		this.textSmall.setTextColor(smallTextColor);
		this.textSmall.setBackgroundColor(themeBackgroundTextColor);

		this.colorPicker.addSVBar(svBar);
		this.colorPicker.addOpacityBar(opacityBar);

		// This is registered after the initial colors are applied, so later picker moves overwrite
		// the loaded text color of any sample whose follow flag is still true.
		this.colorPicker.setOnColorChangedListener(this);

		/* setting action listeners */

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The background is shared: one picker color goes to all three samples and a
				// single preference.
				int newColor = MainColorPicker.this.colorPicker.getColor();
				MainColorPicker.this.textLarge.setBackgroundColor(newColor);
				MainColorPicker.this.textMedium.setBackgroundColor(newColor);
				MainColorPicker.this.textSmall.setBackgroundColor(newColor);
				// Marks the saved color as the picker's old color, so its center compares later
				// choices against it.
				MainColorPicker.this.colorPicker.setOldCenterColor(newColor);
				String colorString = Integer.toString(newColor);
				MainColorPicker.this.selectionPrefs.setNewBackgroundSelected(MainColorPicker.this.getBaseContext(), colorString);
			}
		});


		buttonLarge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag first keeps onColorChanged from changing the saved large color
				// until the activity is created again, since the flags start true each time.
				MainColorPicker.this.largeFollowsPicker = false;
				int newColor = MainColorPicker.this.colorPicker.getColor();
				MainColorPicker.this.textLarge.setTextColor(MainColorPicker.this.colorPicker.getColor());
				String colorString = Integer.toString(newColor);
				MainColorPicker.this.selectionPrefs.setTextViewLarge(MainColorPicker.this.getBaseContext(), colorString);
			}
		});
		
		buttonMedium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainColorPicker.this.mediumFollowsPicker = false;
				int newColor = MainColorPicker.this.colorPicker.getColor();
				MainColorPicker.this.textMedium.setTextColor(MainColorPicker.this.colorPicker.getColor());
				String colorString = Integer.toString(newColor);
				MainColorPicker.this.selectionPrefs.setTextViewMedium(MainColorPicker.this.getBaseContext(), colorString);
			}
		});
		
		buttonSmall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainColorPicker.this.smallFollowsPicker = false;
				int newColor = MainColorPicker.this.colorPicker.getColor();
				MainColorPicker.this.textSmall.setTextColor(MainColorPicker.this.colorPicker.getColor());
				String colorString = Integer.toString(newColor);
				MainColorPicker.this.selectionPrefs.setTextViewSmall(MainColorPicker.this.getBaseContext(), colorString);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu to use in the action bar
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.colorpicker_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.help:
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(this.getString(R.string.colorpicker_url)));
			this.startActivity(intent);
			break;
		default:
			return false;
		}
		// Home and help fall through to the superclass after handling; unknown items return false
		// so other handlers may take them.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onColorChanged(int color) {
		// Only samples still following the picker change, so a size already saved keeps its color.
		if (this.largeFollowsPicker) {
			this.textLarge.setTextColor(this.colorPicker.getColor());
		}
		if (this.mediumFollowsPicker) {
			this.textMedium.setTextColor(this.colorPicker.getColor());
		}
		if (this.smallFollowsPicker) {
			this.textSmall.setTextColor(this.colorPicker.getColor());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	void applyShadowBackground() {
		final View content = this.findViewById(android.R.id.content);
		// getIdentifier resolves the drawable by name at runtime and yields 0 when no drawable
		// "shadow_left" exists in this package, in which case the background is cleared.
		int shadowLeftId = this.getResources().getIdentifier("shadow_left", "drawable", this.getPackageName());
		try {
			content.setBackgroundResource(shadowLeftId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
