/*
 * idleUntil runs the main looper, tests the condition and sleeps 20 ms, failing with the given
 * label after 15 seconds. The looper runs first, so results posted by the app's threads are on
 * screen when the condition is read. text flattens a view tree depth first: it keeps each
 * TextView's text, skips Buttons (which are TextViews too) and drops empty texts.
 */
package com.ixletix.canbusanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads what the app's pages show, and lets the main looper run while the app's threads work. */
class Pages {

	static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Each row of a list page as its adapter draws it, the texts of the row joined by " | ". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	static String text(View view) {
		if (view instanceof TextView && !(view instanceof Button))
			return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = text(((ViewGroup) view).getChildAt(i));
				if (!child.isEmpty())
					text.append(text.length() > 0 ? " | " : "").append(child);
			}
		return text.toString();
	}
}
