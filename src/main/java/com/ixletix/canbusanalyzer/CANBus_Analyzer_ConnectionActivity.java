package com.ixletix.canbusanalyzer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Launch screen: checks the Wi-Fi network, then shows a tabbed pager with a server address page
 * and an About page. etServerIP, btnConnectManually and wifiInfo are static so the static nested
 * fragments can reach them.
 */
public class CANBus_Analyzer_ConnectionActivity extends SherlockFragmentActivity {

	private WifiManager wifiManager;
	private static WifiInfo wifiInfo;

	private final LockDisplayOrientation lockDisplayOrientation = LockDisplayOrientation.getInstance();
	
	private MyFragmentPagerAdapter myFragmentPagerAdapter;
	private List<Fragment> fragments;
	private ViewPager viewPager;
	private PageIndicator pageIndicator;
	private static final String[] CONTENT = new String[] { "Connection", "About" };

	FragmentConnection fragmentConnection;
	FragmentAbout fragmentAbout;

	// UI controls
	private static EditText etServerIP;
	static Button btnConnectManually;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_connection);

		// On pre-Ice Cream Sandwich versions, use tiled bitmap backgrounds for the ActionBar
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Set the ActionBar background drawable and configure the tiling
			BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(bg);

			// Set the ActionBar SplitView background drawable and configure the tiling
			BitmapDrawable bgSplit = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);
			bgSplit.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setSplitBackgroundDrawable(bgSplit);
		}

		// Lock the display orientation based on the user's current orientation
		lockDisplayOrientation.lock(this);

		setTitle(getString(R.string.app_name));

		// Get the wireless state
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// FragmentConnection reads this static wifiInfo when its view is created, so it must be
		// set before the pager below builds the fragments.
		wifiInfo = wifiManager.getConnectionInfo();

		// verify that the user has connected to the appropriate wireless network before proceeding, otherwise direct the user to the wireless settings menu
		// Since Android 4.2 (API 17) getSSID() returns the name in quotes.
		if (!"CAN-Bus_Analyzer".equals(wifiInfo.getSSID()) && !"\"CAN-Bus_Analyzer\"".equals(wifiInfo.getSSID())) {
			Toast.makeText(getApplicationContext(), "Please connect to the\n\"CAN-Bus_Analyzer\" Wi-Fi network", Toast.LENGTH_LONG).show();
			// Opening the settings screen does not stop this activity. Setup continues below, and
			// onResume refreshes the network details when the user comes back.
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
		}

		// for swiping between all of the modes
		fragments = new Vector<Fragment>();
		fragmentConnection = new FragmentConnection();
		fragmentAbout = new FragmentAbout();
		fragments.add(fragmentConnection);
		fragments.add(fragmentAbout);
		myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);

		viewPager = (ViewPager) findViewById(R.id.pagerConnection);
		// With the limit equal to the page count, no page view is destroyed while swiping, so the
		// static etServerIP keeps pointing at a live field.
		viewPager.setOffscreenPageLimit(myFragmentPagerAdapter.getCount());
		viewPager.setAdapter(myFragmentPagerAdapter);
		pageIndicator = (TabPageIndicator) findViewById(R.id.indicatorConnection);
		pageIndicator.setViewPager(viewPager);
	}

	// refresh the wireless information and show the local IP address and SSID in the subtitle
	@Override
	protected void onResume() {
		super.onResume();

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Re-read on every resume, since the network may have changed while the user was in the
		// Wi-Fi settings.
		wifiInfo = wifiManager.getConnectionInfo();
		getSupportActionBar().setSubtitle("Local IP: " + intToIpAddress(wifiInfo.getIpAddress()) + " SSID: " + wifiInfo.getSSID());
	}

	// provides the "swipe" behavior
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments;

		public MyFragmentPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
			super(fragmentManager);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		// displays the tab indicators in their respective position based on CONTENT[]
		@Override
		public CharSequence getPageTitle(int position) {
			// A fixed locale keeps the titles the same whatever the device language; a Turkish
			// locale would turn "i" into a dotted capital. Positions past the end of CONTENT wrap
			// around.
			return CONTENT[position % CONTENT.length].toUpperCase(Locale.ENGLISH);
		}
	}

	public static class FragmentConnection extends SherlockFragment {

		private boolean viewCreated = false;

		public FragmentConnection() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_connection, container, false);

			etServerIP = (EditText) view.findViewById(R.id.etServerIP);
			etServerIP.setText(intToIpAddress(wifiInfo.getIpAddress()).replaceAll("\\d*$", ""));
			etServerIP.setSelection(etServerIP.getText().length());
			etServerIP.requestFocus();

			btnConnectManually = (Button) view.findViewById(R.id.btnConnectManually);
			etServerIP.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-down event triggers the click, so one Enter press connects
					// once. Returning true keeps the Enter key out of the text field.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						btnConnectManually.performClick();
						return true;
					}
					return false;
				}

			});
			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Set only once the view exists, so getViewCreatedStatus reports whether the fields
			// above can be used.
			viewCreated = true;
		}

		public boolean getViewCreatedStatus() {
			return viewCreated;
		}
	}

	public static class FragmentAbout extends SherlockFragment {

		private boolean viewCreated = false;

		public FragmentAbout() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_about, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			viewCreated = true;
		}

		public boolean getViewCreatedStatus() {
			return viewCreated;
		}
	}

	// Start the main analyzer activity with the entered server IP address
	public void onClickConnectServerButton(View view) {
		Intent intent = new Intent(this,CANBus_Analyzer_Activity.class);
		Bundle bundle = new Bundle();
		// The text is passed exactly as typed, under the "ServerIPAddress" extra.
		bundle.putString("ServerIPAddress",etServerIP.getText().toString());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// resets the server IP field to the local IP address without its last number
	public void onClickResetIPButton(View view) {
		etServerIP.setText(intToIpAddress(wifiInfo.getIpAddress()).replaceAll("\\d*$", ""));
		etServerIP.setSelection(etServerIP.getText().length());
		etServerIP.requestFocus();
	}

	// converts the integer IP address of Android to the dotted-quad format
	private static String intToIpAddress(int ip) {
		return new StringBuilder().append(ip & 0xFF).append(".").append((ip >> 8) & 0xFF).append(".").append((ip >> 16) & 0xFF).append(".").append((ip >> 24) & 0xFF).toString();
	}
}
