/*
 * Asks the package manager for the app's launch intent, builds that activity with it through
 * setup, then walks the content view depth-first through print. Each view's class, resource entry
 * name, text or hint and visibility go to standard output.
 */
package com.teltario.kunyang;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the manifest's launcher activity under Robolectric, as the launcher would,
 * and prints the views of its main screen. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ME370TouchToolStart {
	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to standard output along with the printed tree.
		ShadowLog.stream = System.out;
		// The package name comes from BuildConfig, so the intent resolves to whatever activity the
		// manifest marks as launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.class.getPackage().getName());
		// Passing the launch intent makes getIntent() in the activity return it, as on a real
		// start.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("Started " + launch.getComponent().flattenToShortString());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		// Views without an id print only their class name.
		if (view.getId() != View.NO_ID) {
			line += " " + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field with a hint prints the hint, so editText1 shows its input prompt.
			boolean hint = text.getText().length() == 0 && text.getHint() != null;
			line += " \"" + (hint ? text.getHint() : text.getText()) + "\"";
		}
		System.out.println(line + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		// Children of a hidden group are skipped, so only the group itself is printed, with its
		// hidden mark.
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
