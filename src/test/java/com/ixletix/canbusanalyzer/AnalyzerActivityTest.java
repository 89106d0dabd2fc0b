/*
 * Drives CANBus_Analyzer_Activity under Robolectric while the test plays the device end of its TCP
 * link. setUp binds a loopback server, start builds the activity with the address extra, and
 * connect accepts the app's socket and reads its opening commands. frame writes frames the way the
 * app expects to receive them, readSentFrame decodes the 'S' commands the app writes back, and
 * Pages.idleUntil runs the main looper until the app's own threads have put their results on
 * screen. Every test calls start or connect before touching activity, and tearDown destroys the
 * activity before closing the sockets.
 */
package com.ixletix.canbusanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/** The main screen, with this test on the device's side of a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzerActivityTest {

	private ServerSocket server;
	private Socket device;
	private DataInputStream fromApp;
	private OutputStream toApp;
	/**
	 * Null until start runs, so tearDown only destroys an activity that a test actually built.
	 */
	private ActivityController<CANBus_Analyzer_Activity> controller;
	private CANBus_Analyzer_Activity activity;

	@Before
	public void setUp() throws IOException {
		// Deleted before each test so that nothing an earlier test left at this path carries over;
		// the resend test shows that the sent list outlives a restart of the activity.
		new File("/data/data/com.ixletix.canbusanalyzer/database").delete();
		server = new ServerSocket();
		// Every test binds the same port, so reuse lets it be bound again right after the previous
		// test closed it.
		server.setReuseAddress(true);
		// accept then gives up after 15 seconds with a SocketTimeoutException instead of hanging
		// the run when the app never connects.
		server.setSoTimeout(15000);
		// Port 1337 is where the app dials: connect accepts the app's socket here right after
		// start.
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1337));
	}

	@After
	public void tearDown() throws IOException {
		// Some tests destroy the activity themselves, and the isDestroyed check skips a second
		// destroy.
		if (controller != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
		if (device != null)
			device.close();
		server.close();
	}

	/**
	 * setup takes the activity through create, start and resume, so the app begins connecting to
	 * ip at once.
	 */
	private void start(String ip) {
		Intent intent = new Intent().putExtra("ServerIPAddress", ip);
		controller = Robolectric.buildActivity(CANBus_Analyzer_Activity.class, intent).setup();
		activity = controller.get();
	}

	/** Starts the screen, accepts its connection and checks the 'T' and 'B' '0' it sends first. */
	private void connect() throws IOException {
		start("127.0.0.1");
		device = server.accept();
		device.setSoTimeout(15000);
		fromApp = new DataInputStream(device.getInputStream());
		toApp = device.getOutputStream();
		// 'T' carries the app's clock as a 4-byte big-endian int of milliseconds after midnight,
		// accepted if it is within 5 seconds of the test's own reading.
		assertEquals('T', fromApp.read());
		long time = fromApp.readInt();
		assertTrue(Math.abs(CANBus_Analyzer_Activity.getTimeInMillisAfterMidnight() - time) < 5000);
		// 'B' followed by the character '0' selects the first rate in the Bitrate menu, which the
		// subtitle shows as 1 MBit/sec.
		assertEquals('B', fromApp.read());
		assertEquals('0', fromApp.read());
		// The latest dialog going away is the test's sign that the app has finished connecting.
		Pages.idleUntil("connected", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Writes time, info and length, then the data. A single negative value marks a remote frame,
	 * sent as length 255 with no data byte, so frame(1700, 0x200007DF, -1) writes 9 bytes of its
	 * 10-byte buffer. Bit 0x20000000 of info marks a standard id, so 0x20000123 is listed as 123h
	 * STD.
	 */
	private void frame(long time, long info, int... data) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(9 + data.length).putInt((int) time).putInt((int) info);
		frame.put((byte) (data.length == 1 && data[0] < 0 ? 255 : data.length));
		for (int value : data)
			if (value >= 0)
				frame.put((byte) value);
		toApp.write(frame.array(), 0, frame.position());
		toApp.flush();
	}

	/**
	 * Gives info in hex, the length in decimal, and each byte in lower-case hex without padding,
	 * so a two-byte frame to id 123 reads "20000123 2 11 a". Length 255 is a remote frame, and no
	 * data follows it.
	 */
	private String readSentFrame() throws IOException {
		assertEquals('S', fromApp.read());
		StringBuilder text = new StringBuilder(Integer.toHexString(fromApp.readInt()));
		int length = fromApp.readUnsignedByte();
		text.append(" ").append(length);
		for (int i = 0; length != 255 && i < length; i++)
			text.append(" ").append(Integer.toHexString(fromApp.readUnsignedByte()));
		return text.toString();
	}

	private ListView list(android.support.v4.app.ListFragment page) {
		return page.getListView();
	}

	/**
	 * The unchecked cast lets the caller's variable type pick T; a wrong type fails with a
	 * ClassCastException at the caller.
	 */
	private <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	private String subtitle() {
		return activity.getSupportActionBar().getSubtitle().toString();
	}

	/**
	 * Notification id 0 is the one the app posts; the lookup gives null once the app has cancelled
	 * it, as the Back test expects.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/**
	 * The notification's RemoteViews are inflated into a throwaway parent so that status_text can
	 * be read like any other view.
	 */
	private String notificationText() {
		View shown = notification().contentView.apply(activity, new FrameLayout(activity));
		return ((TextView) shown.findViewById(R.id.status_text)).getText().toString();
	}

	/** Fills the Send page and clicks Send: id, extended, length and data bytes as typed. */
	private void send(String id, boolean extended, int length, String... data) {
		((CheckBox) view(R.id.chbExtended)).setChecked(extended);
		((EditText) view(R.id.etID)).setText(id);
		((SeekBar) view(R.id.sbLength)).setProgress(length);
		// Only the first data.length fields are set; the static etDataList keeps whatever the
		// other fields held before.
		for (int i = 0; i < data.length; i++)
			CANBus_Analyzer_Activity.etDataList[i].setText(data[i]);
		view(R.id.btnSend).performClick();
	}

	/** Chooses a rate in the Bitrate menu and checks that the device receives 'B' and its digit. */
	private void selectBitrate(int index) throws IOException {
		// The activity fills a fresh menu as the system would. Item 0's submenu holds the rates in
		// the order of their digits, so index 8 sends '8', and the subtitle then shows 10
		// kBit/sec.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0).getSubMenu().getItem(index));
		assertEquals('B', fromApp.read());
		assertEquals('0' + index, fromApp.read());
	}

	@Test
	public void connectSendsTimeAndBitrateAndShowsBusLoadNotification() throws IOException {
		connect();
		// The notification is ongoing, so it stays for as long as the connection does.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Bus Load: 0%", notificationText());
		assertEquals("1 MBit/sec; Bus Load: 0%", subtitle());
	}

	@Test
	public void connectErrorsToastTheCauseAndClose() throws IOException {
		// With nothing listening, the connect is refused; the activity toasts the cause and
		// finishes.
		server.close();
		start("127.0.0.1");
		Pages.idleUntil("refused", activity::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection refused"));
		// start replaces controller and activity, so the first activity is destroyed here rather
		// than in tearDown.
		controller.pause().stop().destroy();
		start("[x]");
		Pages.idleUntil("invalid address", activity::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IP address not valid"));
	}

	@Test
	public void receivedFramesAreListedMergedAndRemoved() throws IOException {
		connect();
		frame(1000, 0x20000123, 0x11, 0x22);
		// 3723004 ms after midnight is 1 h 2 min 3.004 s, shown as 01:02:03.004.
		frame(3723004, 0x18FEF100, 1, 2, 3, 4, 5, 6, 7, 8);
		// Same id and bytes as the first frame, so it merges into row 0: count 2, time 1.500 and
		// period 1500 - 1000 = 500 ms. The frame at 1600 differs in one byte and gets its own row;
		// rows keep the order of first arrival.
		frame(1500, 0x20000123, 0x11, 0x22);
		frame(1600, 0x20000123, 0x11, 0x23);
		frame(1700, 0x200007DF, -1);
		ListView list = list(activity.fragmentRcvdMsgs);
		// Frames are read on the app's own thread, so the rows only appear after the looper has
		// run.
		Pages.idleUntil("four rows", () -> list.getAdapter().getCount() == 4);
		assertEquals(Arrays.asList(
				"123h   STD/Data | 2 Bytes: 11 22 | 00:00:01.500   2   500ms",
				"18FEF100h   EXT/Data | 8 Bytes: 01 02 03 04 05 06 07 08 | 01:02:03.004   1   0ms",
				"123h   STD/Data | 2 Bytes: 11 23 | 00:00:01.600   1   0ms",
				"7DFh   STD/Remote | Remote | 00:00:01.700   1   0ms"), Pages.rows(list));
		// A row view reused for another position removes the message it shows now.
		View row = list.getAdapter().getView(0, null, list);
		// The view made for row 0 is rebound to row 2, so its button removes the 11 23 message,
		// and the remote row moves up to index 2.
		list.getAdapter().getView(2, row, list).findViewById(R.id.buttonRemoveRcvd).performClick();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("123h   STD/Data | 2 Bytes: 11 22 | 00:00:01.500   2   500ms", Pages.rows(list).get(0));
		assertEquals("7DFh   STD/Remote | Remote | 00:00:01.700   1   0ms", Pages.rows(list).get(2));
	}

	@Test
	public void sendPageWritesTheFrameAndAddsItToResend() throws IOException {
		connect();
		((CheckBox) view(R.id.chbGoToResend)).setChecked(true);
		// With chbGoToResend checked, each send switches the pager to page 2, the resend list, as
		// checked further down.
		send("123", false, 2, "11", "a");
		// Only the fields within the length are enabled.
		assertTrue(CANBus_Analyzer_Activity.etDataList[1].isEnabled());
		assertFalse(CANBus_Analyzer_Activity.etDataList[2].isEnabled());
		EditText data1 = CANBus_Analyzer_Activity.etDataList[1];
		// Losing focus reformats the field as two upper-case hex digits; the frame has already
		// gone out with the byte 0x0A, which readSentFrame prints as "a".
		data1.getOnFocusChangeListener().onFocusChange(data1, false);
		assertEquals("0A", data1.getText().toString());
		assertEquals("20000123 2 11 a", readSentFrame());
		// A cleared field is not sent and does not stop the send.
		CANBus_Analyzer_Activity.etDataList[7].setText("");
		// This second 123 frame merges with the first in the resend list, so its row shows a count
		// of 2.
		send("123", false, 2, "11", "0A");
		// An extended id lacks the 0x20000000 bit, so info goes out as typed; length 0 sends no
		// data bytes.
		send("18FEF100", true, 0);
		((CheckBox) view(R.id.chbRemote)).setChecked(true);
		// chbRemote stays checked, so this frame goes out as a remote one, with length 255 and no
		// data.
		send("7DF", false, 0);
		// The first send was read earlier, so these three reads match the last three sends in
		// order.
		assertEquals("20000123 2 11 a", readSentFrame());
		assertEquals("18fef100 0", readSentFrame());
		assertEquals("200007df 255", readSentFrame());
		assertEquals(2, ((android.support.v4.view.ViewPager) view(R.id.pagerAnalyzer)).getCurrentItem());
		java.util.List<String> rows = Pages.rows(list(activity.fragmentSentMsgs));
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("123h   STD/Data | 2 Bytes: 11 0A | ") && rows.get(0).contains("   2   "));
		assertTrue(rows.get(1), rows.get(1).startsWith("18FEF100h   EXT/Data | None"));
		assertTrue(rows.get(2), rows.get(2).startsWith("7DFh   STD/Remote | Remote"));
		// Four sends in all; the counter is updated by the app and is therefore awaited.
		Pages.idleUntil("sent count", () -> ((TextView) view(R.id.tvNumSentMsgs)).getText().toString().equals("Sent:\t4"));
	}

	@Test
	public void idFieldIsClampedToTheIdRange() {
		// Only start is called, because the id checks need no connection.
		start("127.0.0.1");
		EditText id = view(R.id.etID);
		CheckBox extended = view(R.id.chbExtended);
		id.setText("FFF");
		assertEquals("7FF", id.getText().toString());
		id.setText("1a");
		assertEquals("1A", id.getText().toString());
		id.setText("");
		assertEquals("0", id.getText().toString());
		extended.setChecked(true);
		// Extended ids are limited to 1FFFFFFF; unchecking extended clamps the field back to 7FF
		// at once.
		id.setText("FFFFFFFFF");
		assertEquals("1FFFFFFF", id.getText().toString());
		extended.setChecked(false);
		assertEquals("7FF", id.getText().toString());
	}

	@Test
	public void resendListSendsAgainRemovesAndSurvivesRestart() throws IOException {
		connect();
		// Ids 1 to 6, each with its own byte, make six resend rows. The seventh send repeats id 2
		// with byte 02 and merges into row 1 with count 2.
		for (int i = 1; i <= 6; i++)
			send(Integer.toHexString(i), false, 1, "0" + i);
		send("2", false, 1, "02");
		// The frames arrive in send order, so the first six are only skipped.
		for (int i = 1; i <= 6; i++)
			readSentFrame();
		assertEquals("20000002 1 2", readSentFrame());
		ListView list = list(activity.fragmentSentMsgs);
		// Row views are reused when the list scrolls: the buttons act on the row as shown.
		View row = list.getAdapter().getView(1, null, list);
		// The row view made for position 1 is rebound to position 4, so its buttons act on id 5:
		// one more send of it, then its removal.
		list.getAdapter().getView(4, row, list).findViewById(R.id.buttonSendSent).performClick();
		assertEquals("20000005 1 5", readSentFrame());
		list.getAdapter().getView(4, row, list).findViewById(R.id.buttonRemoveSent).performClick();
		java.util.List<String> before = Pages.rows(list);
		assertEquals(5, before.size());
		assertTrue(before.get(1), before.get(1).startsWith("2h   STD/Data | 1 Byte: 02") && before.get(1).contains("   2   "));
		assertFalse(before.toString().contains("5h"));

		// A new activity is built on a new connection without setUp running in between, and it
		// shows the same five rows.
		controller.pause().stop().destroy();
		device.close();
		connect();
		assertEquals(before, Pages.rows(list(activity.fragmentSentMsgs)));
	}

	@Test
	public void traceRingOrLinearBufferClearAndExport() throws IOException {
		connect();
		ListView trace = list(activity.fragmentTrace);
		// 1001 frames with one id and no data. The received page merges them into one row with
		// count 1001, while the ring trace keeps the newest 1000, so time 0 is dropped and row 0
		// shows .001.
		for (int i = 0; i <= 1000; i++)
			frame(i, 0x20000001);
		ListView received = list(activity.fragmentRcvdMsgs);
		Pages.idleUntil("ring full", () -> Pages.rows(received).get(0).contains("   1001   "));
		assertEquals(1000, trace.getAdapter().getCount());
		assertEquals("00:00:00.001   STD/Data   1h   None", Pages.text(trace.getAdapter().getView(0, null, trace)));
		Pages.idleUntil("fill shown", () -> ((TextView) view(R.id.tvTraceBuffer)).getText().toString().equals("1000/1000 Msgs"));
		view(R.id.btnTraceClear).performClick();
		assertEquals(0, trace.getAdapter().getCount());
		// Linear mode keeps the first 1000 entries and drops later ones, including the frame sent
		// below. The count stays at 1000 and row 999 holds time 999, while the received row counts
		// on to 2002.
		view(R.id.rdLinearBuffer).performClick();
		for (int i = 0; i <= 1000; i++)
			frame(i, 0x20000001);
		Pages.idleUntil("linear full", () -> Pages.rows(received).get(0).contains("   2002   "));
		view(R.id.rdRcvdSent).performClick();
		send("7", false, 0);
		assertEquals(1000, trace.getAdapter().getCount());
		assertEquals("00:00:00.999   STD/Data   1h   None", Pages.text(trace.getAdapter().getView(999, null, trace)));

		view(R.id.btnTraceClear).performClick();
		// With only sent frames traced, the received frame at time 5 adds an id 2 row to the
		// received page but nothing to the trace.
		view(R.id.rdSent).performClick();
		frame(5, 0x20000002);
		Pages.idleUntil("received, not traced", () -> received.getAdapter().getCount() == 2);
		send("7", false, 0);
		view(R.id.rdRcvdSent).performClick();
		frame(3723004, 0x20000003);
		Pages.idleUntil("both traced", () -> trace.getAdapter().getCount() == 2);
		assertTrue(Pages.rows(trace).get(0).contains("   STD/Data   7h   None"));
		view(R.id.btnTraceExport).performClick();
		// The toast reads "Dumped in " followed by the file path, so substring(10) is the path;
		// the file's second line must match trace row 1.
		Pages.idleUntil("exported", () -> "Dumped in".equals(String.valueOf(ShadowToast.getTextOfLatestToast()).substring(0, 9)));
		File file = new File(ShadowToast.getTextOfLatestToast().substring(10));
		assertEquals(Pages.rows(trace).get(1), Files.readAllLines(file.toPath()).get(1));
		// After writing the file, the app offers it through a chooser wrapping an application/txt
		// intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("application/txt", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void statsCountMessagesAndPlotTheBusLoad() throws IOException {
		connect();
		frame(1, 0x20000001);
		frame(2, 0x20000002);
		send("7", false, 0);
		Pages.idleUntil("counters", () -> ((TextView) view(R.id.tvNumRcvdMsgs)).getText().toString().equals("Rcvd:\t2")
				&& ((TextView) view(R.id.tvNumSentMsgs)).getText().toString().equals("Sent:\t1"));
		Pages.idleUntil("plotted", () -> plotted().size() > 0);
		View plot = view(R.id.xyPlotBusLoad);
		view(R.id.rdPlot5min).performClick();
		// The radio buttons set PlotTimeLength in seconds: 300 for 5 minutes and 3600 for 60.
		assertEquals(300, CANBus_Analyzer_Activity.PlotTimeLength.get());
		view(R.id.rdPlot60min).performClick();
		assertEquals(3600, CANBus_Analyzer_Activity.PlotTimeLength.get());
		view(R.id.chbDisplay).performClick();
		assertEquals(View.GONE, plot.getVisibility());
		view(R.id.chbDisplay).performClick();
		assertEquals(View.VISIBLE, plot.getVisibility());
	}

	@Test
	public void bitrateMenuSendsItAndIsTheBaseOfTheBusLoad() throws IOException {
		connect();
		selectBitrate(8);
		// Four standard frames of 8 bytes are 4 x 111 bits: 4% of 10 kBit/sec for one second.
		for (int i = 0; i < 4; i++)
			frame(i, 0x20000001, 1, 2, 3, 4, 5, 6, 7, 8);
		Pages.idleUntil("4%", () -> plotted().contains(4));
		Pages.idleUntil("subtitle", () -> subtitle().startsWith("10 kBit/sec; Bus Load: "));
		// The notification shows the newest point of the plot.
		assertEquals("Bus Load: " + plotted().get(plotted().size() - 1) + "%", notificationText());
		// 100 extended 8-byte frames overload the bus, and the plotted load is expected to stop at
		// 100.
		selectBitrate(9);
		for (int i = 0; i < 100; i++)
			frame(i, 0x18FEF100, 1, 2, 3, 4, 5, 6, 7, 8);
		Pages.idleUntil("clipped", () -> plotted().contains(100));
		assertTrue(plotted().stream().allMatch(load -> load <= 100));
	}

	/**
	 * Reads the first series of the bus-load plot, with each y value truncated to an int
	 * percentage.
	 */
	private java.util.List<Integer> plotted() {
		com.androidplot.xy.XYPlot plot = view(R.id.xyPlotBusLoad);
		com.androidplot.xy.XYSeries series = (com.androidplot.xy.XYSeries) plot.getSeriesSet().iterator().next();
		java.util.List<Integer> loads = new java.util.ArrayList<Integer>();
		for (int i = 0; i < series.size(); i++)
			loads.add(series.getY(i).intValue());
		return loads;
	}

	@Test
	public void backSendsDAndDestroyClosesTheConnection() throws IOException {
		connect();
		// Back sends 'D' and finishes the activity. Destroying the activity then closes the
		// socket, so the next read sees end of stream (-1), and the notification is cancelled.
		activity.onBackPressed();
		assertEquals('D', fromApp.read());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(-1, fromApp.read());
		assertEquals(null, notification());
	}
}
