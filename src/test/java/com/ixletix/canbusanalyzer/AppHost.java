/*
 * Builds the launch activity, fills its IP field and clicks Connect, which under Robolectric only
 * records the started intents. run then takes the first of those intents that names a component
 * and builds CANBus_Analyzer_Activity from it. The main looper is idled every 20 ms until the time
 * is up or the activity finishes, so the app's threads can post their results. Only a
 * still-running activity has its pages, counters and notification printed before Back.
 */
package com.ixletix.canbusanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the start of the app, doing the Android system's part under Robolectric. It opens the
 * launch screen, types the analyzer's IP (-Dip, default 127.0.0.1), clicks Connect, starts the
 * screen the app asks for, lets it run (-Dseconds, default 10), prints each page and presses Back.
 * Run it as the README says; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws InterruptedException {
		ActivityController<CANBus_Analyzer_ConnectionActivity> launch = Robolectric.buildActivity(CANBus_Analyzer_ConnectionActivity.class).setup();
		CANBus_Analyzer_ConnectionActivity connection = launch.get();
		ViewPager tabs = (ViewPager) connection.findViewById(R.id.pagerConnection);
		System.out.println("== Launch screen: " + connection.getTitle() + " / " + connection.getSupportActionBar().getSubtitle());
		System.out.println("tabs: " + tabs.getAdapter().getPageTitle(0) + ", " + tabs.getAdapter().getPageTitle(1));
		EditText ip = (EditText) connection.findViewById(R.id.etServerIP);
		System.out.println("IP field: " + ip.getText());
		// Prints the launch screen's network toast, or null when the screen gave none.
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		ip.setText(System.getProperty("ip", "127.0.0.1"));
		System.out.println("typed " + ip.getText() + ", clicking Connect");
		connection.findViewById(R.id.btnConnectManually).performClick();
		Intent intent;
		// Intents without a component, such as the Wi-Fi settings action the launch screen starts
		// when off the analyzer's network, are printed and skipped. The loop ends on the
		// analyzer's intent, or on null when none was started.
		while ((intent = shadowOf(connection).getNextStartedActivity()) != null) {
			System.out.println("started: " + intent);
			if (intent.getComponent() != null)
				break;
		}

		ActivityController<CANBus_Analyzer_Activity> main = Robolectric.buildActivity(CANBus_Analyzer_Activity.class, intent).setup();
		CANBus_Analyzer_Activity analyzer = main.get();
		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "10"));
		// Stops early if the activity finishes, as it does when the connection fails.
		while (System.currentTimeMillis() < end && !analyzer.isFinishing()) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("== Main screen: " + analyzer.getTitle() + " / " + analyzer.getSupportActionBar().getSubtitle());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		if (!analyzer.isFinishing()) {
			print("Receive", analyzer.fragmentRcvdMsgs.getListView());
			System.out.println("-- Send: " + Pages.text(analyzer.fragmentSendMsgs.getView()));
			print("Resend", analyzer.fragmentSentMsgs.getListView());
			print("Trace " + ((TextView) analyzer.findViewById(R.id.tvTraceBuffer)).getText(), analyzer.fragmentTrace.getListView());
			System.out.println("-- Stats: " + ((TextView) analyzer.findViewById(R.id.tvNumRcvdMsgs)).getText() + ", "
					+ ((TextView) analyzer.findViewById(R.id.tvNumSentMsgs)).getText());
			NotificationManager notifications = (NotificationManager) analyzer.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification id 0 is the app's bus-load notification, inflated into a throwaway
			// parent so its text can be read.
			View shown = shadowOf(notifications).getNotification(0).contentView.apply(analyzer, new FrameLayout(analyzer));
			System.out.println("notification: " + Pages.text(shown));
			System.out.println("pressing Back");
			analyzer.onBackPressed();
		}
		// Destroying the analyzer activity closes its connection to the device.
		main.pause().stop().destroy();
		launch.pause().stop().destroy();
	}

	/**
	 * Prints one list page, one row per line, as Pages.rows renders it.
	 */
	private static void print(String page, ListView list) {
		System.out.println("-- " + page + ":");
		for (String row : Pages.rows(list))
			System.out.println("   " + row);
	}
}
