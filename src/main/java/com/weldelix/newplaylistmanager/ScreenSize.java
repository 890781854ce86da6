package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

// size is given in dp
public class ScreenSize
 {
    private Activity activity;
    private float heightDp; // returns pixel in DP.
    private float widthDp;
    public ScreenSize(Activity Pactivity)
    {
        this.activity = Pactivity;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics screenmetric = new DisplayMetrics();
        display.getMetrics(screenmetric);   // now we have screen width and height in pixel...plus dpi
        float scale = activity.getResources().getDisplayMetrics().density;
        // Pixels divided by density give dp. For example, 1080 pixels at density 2.625 are about
        // 411.4 dp.
        this.heightDp =  ( screenmetric.heightPixels / scale);
        this.widthDp = ( screenmetric.widthPixels / scale);
    }

	public float getWidthDp() {
		return this.widthDp;
	}

	public float getHeightDp() {
		return this.heightDp;
	}
}
