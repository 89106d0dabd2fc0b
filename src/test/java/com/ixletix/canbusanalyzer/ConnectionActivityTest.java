package com.ixletix.canbusanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {

	private ActivityController<CANBus_Analyzer_ConnectionActivity> controller;
	private CANBus_Analyzer_ConnectionActivity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(CANBus_Analyzer_ConnectionActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private EditText ipField() {
		return (EditText) activity.findViewById(R.id.etServerIP);
	}

	@Test
	public void openingShowsTabsSubtitleAndAsksForTheAnalyzerNetwork() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerConnection);
		assertEquals("CONNECTION", pager.getAdapter().getPageTitle(0));
		assertEquals("ABOUT", pager.getAdapter().getPageTitle(1));
		// The indicator's first child holds one view per tab, in pager order.
		LinearLayout tabs = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(R.id.indicatorConnection)).getChildAt(0);
		assertEquals("CONNECTION", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Local IP: 0.0.0.0 SSID: <unknown ssid>", activity.getSupportActionBar().getSubtitle());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("\"CAN-Bus_Analyzer\" Wi-Fi network"));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// A negative value would be SCREEN_ORIENTATION_UNSPECIFIED, so this checks that the screen
		// fixes its orientation.
		assertTrue(activity.getRequestedOrientation() >= 0);
	}

	@Test
	public void onTheAnalyzerNetworkNeitherWarnsNorOpensSettings() {
		// The setUp activity has already run its checks. So the info is set, the toast and started
		// intents left by that activity are cleared, and a second activity is built to see the new
		// SSID, which is shown with its quotes.
		shadowOf(activity.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(
				new android.net.wifi.WifiInfo.Builder().setSsid("CAN-Bus_Analyzer".getBytes()).build());
		ShadowToast.reset();
		shadowOf(activity).clearNextStartedActivities();
		ActivityController<CANBus_Analyzer_ConnectionActivity> onNetwork = Robolectric.buildActivity(CANBus_Analyzer_ConnectionActivity.class).setup();
		assertEquals("Local IP: 0.0.0.0 SSID: \"CAN-Bus_Analyzer\"", onNetwork.get().getSupportActionBar().getSubtitle());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(onNetwork.get()).getNextStartedActivity());
		onNetwork.pause().stop().destroy();
	}

	@Test
	public void resetButtonPutsBackTheLocalIpLessItsLastNumber() {
		assertEquals("0.0.0.", ipField().getText().toString());
		ipField().setText("127.0.0.1");
		activity.findViewById(R.id.btnResetIP).performClick();
		assertEquals("0.0.0.", ipField().getText().toString());
	}

	/**
	 * Skips intents with no component, such as the Wi-Fi settings action from setup, and takes the
	 * first one that starts an activity.
	 */
	private Intent nextStartedAnalyzer() {
		Intent intent;
		do
			intent = shadowOf(activity).getNextStartedActivity();
		while (intent.getComponent() == null);
		assertEquals(CANBus_Analyzer_Activity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void connectButtonAndEnterStartTheAnalyzerWithTheTypedAddress() {
		ipField().setText("127.0.0.1");
		activity.findViewById(R.id.btnConnectManually).performClick();
		assertEquals("127.0.0.1", nextStartedAnalyzer().getStringExtra("ServerIPAddress"));
		ipField().setText("[x]");
		// Enter is dispatched as a down event and an up event. "[x]" is passed on as typed; the
		// analyzer activity is the one that rejects it.
		ipField().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ipField().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("[x]", nextStartedAnalyzer().getStringExtra("ServerIPAddress"));
		// Enter started only one analyzer, and no other intent with a component is left queued.
		Intent rest = shadowOf(activity).getNextStartedActivity();
		assertTrue(rest == null || rest.getComponent() == null);
	}

	@Test
	public void aboutTabShowsTheAboutPage() {
		LinearLayout tabs = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(R.id.indicatorConnection)).getChildAt(0);
		// Clicking the second tab moves the pager to page 1.
		tabs.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pagerConnection)).getCurrentItem());
		assertTrue(activity.fragmentAbout.getView().isShown());
		assertTrue(Pages.text(activity.fragmentAbout.getView()).startsWith("CAN-Bus Analyzer | "));
	}
}
