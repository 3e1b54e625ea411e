/*
 * Gives MIDlet code its application properties and platform requests through the Context that
 * ContextHolder supplies. Properties come from the package's meta-data Bundle, read anew on each
 * call. A platform request either moves the Activity's task to the back or starts an ACTION_VIEW
 * activity for the URL.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.solsatra.android.wrapper.ContextHolder;

// The MIDlet base: the Activity creates the MIDlet named in the manifest, calls startApp() when it
// starts or resumes and pauseApp() when it pauses.
public abstract class MIDlet {
	public abstract void startApp();
	public abstract void pauseApp();
	
	/**
	 * MIDlet properties are the manifest's meta-data entries (MIDlet-Version, MIDlet-1, ...); null when
	 * absent.
	 */
	public String getAppProperty(String key) {
		Context context = ContextHolder.getContext();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			// Non-string meta-data values come back through toString: an integer 2 gives "2".
			Object value = (data == null) ? null : data.get(key);
			return (value == null) ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is treated the same as a missing key.
			return null;
		}
	}
	
	/**
	 * "MIDlet://minimize" sends the application to the background; any other URL is opened by the
	 * platform. Returns false: the MIDlet never has to exit first.
	 */
	public boolean platformRequest(String url) {
		Context context = ContextHolder.getContext();
		if ("MIDlet://minimize".equals(url)) {
			// With a context that is not an Activity, minimize does nothing.
			if (context instanceof Activity) {
				((Activity) context).moveTaskToBack(true);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK is needed when the context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return false;
	}
}
