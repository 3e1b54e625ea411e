/*
 * The Activity reads the MIDlet-1 meta-data entry and instantiates its class by reflection. On
 * each resume it calls startApp and installs the canvas that CanvasHolder then holds as the
 * content view. Key events go to that canvas first.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import javax.microedition.lcdui.CanvasHolder;
import javax.microedition.lcdui.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The launcher Activity: creates the MIDlet that the manifest names in MIDlet-1 ("name, icon, class"),
 * starts it (startApp) when the Activity starts or resumes, pauses it (pauseApp) when the Activity
 * pauses, and shows the canvas that the MIDlet builds.
 */
public class MidletActivity extends Activity {
	private MIDlet midlet;
	private GameCanvas shown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContextHolder.setContext(this);
		String className = null;
		try {
			String entry = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("MIDlet-1");
			// Everything after the last comma is the class name: "Game, /i.png, com.x.Main" gives
			// "com.x.Main". An entry without a comma is taken whole.
			className = entry.substring(entry.lastIndexOf(',') + 1).trim();
			// A missing meta-data bundle or key throws here and is logged, leaving midlet null so
			// that onResume and onPause do nothing.
			this.midlet = (MIDlet) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Log.e("MIDlet", "MIDlet " + className + " cannot be created", e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (this.midlet != null) {
			this.midlet.startApp();
			GameCanvas canvas = CanvasHolder.getCanvas();
			// The view is only replaced when the canvas object changes, so a plain resume keeps
			// the current view and focus.
			if (canvas != null && canvas != this.shown) {
				this.shown = canvas;
				View view = canvas.getController();
				this.setContentView(view);
				view.requestFocus();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (this.midlet != null) {
			this.midlet.pauseApp();
		}
	}
	
	public MIDlet getMidlet() {
		return this.midlet;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys the canvas does not consume fall through to the Activity's default handling.
		return (this.shown != null && this.shown.onKeyEvent(event)) || super.dispatchKeyEvent(event);
	}
}
