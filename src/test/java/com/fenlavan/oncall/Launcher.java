/*
 * Walks the app's screens in Robolectric starting from WelcomeActivity. run idles the main looper
 * until the current screen starts another or finishes, then show draws it to a PNG and prints its
 * visible texts before the next screen is built from the started intent. The walk stops after five
 * screens or when none is started.
 */
package com.fenlavan.oncall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlavan.oncall.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of a run: starts the launcher against a running backend replacement, runs the
 * main looper, follows the screens the app starts, saves a PNG of each and prints its texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void run() throws Exception {
		// Defaults the backend address to localhost when not given.
		if (System.getProperty("hidige.ip") == null) System.setProperty("hidige.ip", "127.0.0.1");
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		for (int n = 1; screen != null && n <= 5; n++) {
			Intent next = null;
			// Waits up to 150 × 100 ms = 15 s per screen, ending early once a screen is started or
			// this one finishes.
			for (int wait = 0; wait < 150 && next == null && !screen.isFinishing(); wait++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
				if (next == null) Thread.sleep(100);
			}
			show(screen, n);
			// The next screen's class comes from the intent's component, and the intent is passed
			// on so its extras reach it.
			screen = next == null ? null
					: (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private void show(Activity screen, int n) throws Exception {
		View root = screen.getWindow().getDecorView();
		// Fixed 480×800 size, so each screenshot has the same dimensions.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// File names look like 1-WelcomeActivity.png, numbered in visit order.
		File file = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println(file + ":" + texts);
	}

	private void collect(View view, StringBuilder texts) {
		// Views that are not visible are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
