/*
 * Runs a CAN-bus analyzer session over TCP. It connects to the analyzer, sends the time of day and
 * a default bitrate, and then reads binary CAN frames on a background task that feeds five tabs.
 * Received frames are merged by ID, length and data into a counted list, and can also be copied
 * into a 1000-entry trace buffer that is dumped to a text file and shared. Frames typed on the
 * Send tab go to the socket and into a resend list, which a db4o database keeps between sessions.
 * Timed tasks turn the counted bits into a bus-load percentage, and static fields carry the views
 * and flags that the static fragments create and the tasks read.
 */
package com.ixletix.canbusanalyzer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidplot.Plot;
import com.androidplot.util.PaintUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CANBus_Analyzer_Activity extends SherlockFragmentActivity
{
	/**
	 * Log tag, used when the receive loop ends because of a read failure.
	 */
	private final static String logTag 	= "com.ixletix.canbusanalyzer";
	/**
	 * Bitrate menu labels, parallel to BITRATES_INT by index. Index i is also the command digit
	 * '0' + i sent to the analyzer, so reordering either array changes which bitrate each menu
	 * item selects.
	 */
	private final static String BITRATES_STRINGS[]	=
	{
		"1 MBit/sec",
		"800 kBit/sec",
		"500 kBit/sec",
		"250 kBit/sec",
		"125 kBit/sec",
		"100 kBit/sec",
		"50 kBit/sec",
		"20 kBit/sec",
		"10 kBit/sec",
		"5 kBit/sec"
	};
	/**
	 * Each entry is the bitrate in bits per second divided by 100, so the bits counted over one
	 * second divided by this entry give a percent. For example, 1 MBit/sec is 1,000,000 / 100 =
	 * 10000.
	 */
	private static final int BITRATES_INT[]	=
	{
		10000,
		8000,
		5000,
		2500,
		1250,
		1000,
		500,
		200,
		100,
		50
	};
	
	/**
	 * Socket to the analyzer. Closing it in onDestroy makes the blocked read in
	 * TCPClientReceiveTask throw, which ends that task.
	 */
	private Socket analyzerSocket;
	/**
	 * Fixed TCP port of the analyzer; only the host address comes from the launching intent.
	 */
	private final static int TCP_SERVER_PORT = 1337;
	/**
	 * Set by the connect task and read only by TCPClientReceiveTask, which starts after a
	 * successful connect.
	 */
	private BufferedInputStream bufferedInputStream;
	/**
	 * Static so the static adapters can send through it. It stays null until the connect task
	 * succeeds, which is why onBackPressed checks it.
	 */
	static BufferedOutputStream bufferedOutputStream;
	private TCPClientConnectTask tcpClientConnectTask;
	private TCPClientReceiveTask tcpClientReceiveTask;
	private ProgressDialog progressDialogConnection;
	
	private BusLoadCalcTask busLoadCalcTask;
	
	/**
	 * Filled in onCreate from the launching intent's ServerIPAddress extra and used once by the
	 * connect task.
	 */
	private String serverIPAddress = "";
	
	private NotificationManager notificationManager;
	/**
	 * The single ongoing notification, with id 0. onCreate creates it, BusLoadCalcTask refreshes
	 * it every second and onDestroy cancels it.
	 */
	private Notification notification;
	
	/**
	 * Tab titles, indexed by page position in getPageTitle, so their order has to match the order
	 * the fragments are added in onCreate.
	 */
	private static final String[] CONTENT 	= new String[] { "Receive", "Send", "Resend", "Trace", "Stats" };
	private List<Fragment> fragments;
	private MyFragmentPagerAdapter myFragmentPagerAdapter;
	private ViewPager viewPager;
	private PageIndicator pageIndicator;
	FragmentRcvdMsgs fragmentRcvdMsgs;
	FragmentSendMsgs fragmentSendMsgs;
	FragmentSentMsgs fragmentSentMsgs;
	FragmentTrace fragmentTrace;
	FragmentStatistics fragmentStatistics;
	/**
	 * Application context kept for getAppContext; it stays null until onCreate has run.
	 */
	private static volatile Context context;
	static volatile Window window;
	
	/**
	 * Received frames, merged so each distinct info word, length and data appears once. Every
	 * access except the adapter's count and item reads locks on the list itself.
	 */
	static ArrayList<GenericMessage> RcvdMsgsList;
	/**
	 * Trace buffer of received and sent frames, shown on the Trace tab and dumped to a file.
	 * Callers cap it at TraceBufferLength under ring or linear rules, holding the list's own lock.
	 */
	static CircularArrayList<GenericMessage> RcvdSentMsgsList;
	/**
	 * Frames sent from the Send tab, merged the same way as received ones. The list is loaded from
	 * the database in onCreate and stored back in onDestroy.
	 */
	static ArrayList<GenericMessage> SentMsgsList;
	static MyBaseAdapterRcvd myBaseAdapterRcvd;
	static MyBaseAdapterRcvdSent myBaseAdapterRcvdSent;
	static MyBaseAdapterSent myBaseAdapterSent;
	/**
	 * Embedded db4o container, opened in onCreate and closed in onDestroy after the resend list is
	 * stored.
	 */
	ObjectContainer objectContainer;
	ObjectSet<GenericMessage> objectSet;
	
	private ProgressDialog progressDialogTraceBufferDump;
	/**
	 * The capacity of RcvdSentMsgsList and the trace progress bar maximum.
	 */
	private static final int TraceBufferLength = 1000;
	/**
	 * Trace tab views, assigned in FragmentTrace.onCreateView and read every 250 ms by
	 * TraceBufferUpdateTask.
	 */
	private static ProgressBar pbTraceBuffer;
	private static TextView tvTraceBuffer;
	private static RadioButton rdRingBuffer;
	private static RadioButton rdLinearBuffer;
	private static RadioButton rdRcvd;
	private static RadioButton rdSent;
	private static RadioButton rdRcvdSent;
	/**
	 * 0 selects a ring buffer, which drops the oldest entry when full; 1 selects a linear buffer,
	 * which stops adding when full. It is created in FragmentTrace.onCreateView, so the receive
	 * and send paths need that view to exist before they trace.
	 */
	static AtomicInteger TraceBufferType;
	/**
	 * 1 traces received frames and 0 does not. The Trace tab radio buttons set it, and
	 * TraceBufferDumpTask sets it to 0 while it dumps.
	 */
	static AtomicInteger enableTraceRcvdMessages;
	static AtomicInteger enableTraceSentMessages;
	private TraceBufferUpdateTask traceBufferUpdateTask;
	private TraceBufferDumpTask traceBufferDumpTask;
	
	private UserInterfaceUpdateTask userInterfaceUpdateTask;
	/**
	 * Count of received frames, incremented on the receive thread and read each second by
	 * UserInterfaceUpdateTask; the atomic type keeps both threads consistent.
	 */
	private static AtomicLong NumRcvdMsgs;
	static AtomicLong NumSentMsgs;
	private static TextView tvNumRcvdMsgs;
	private static TextView tvNumSentMsgs;
	
	/**
	 * Bus-load points, one per second, with x as milliseconds after midnight and y as a percent
	 * from 0 to 100. It is created in FragmentStatistics.onCreateView.
	 */
	private static SimpleXYSeries busLoadSeries;
	private static XYPlot xyPlotBusLoad;
	private static CheckBox chbDisplay;
	private static RadioButton rdPlot60min;
	private static RadioButton rdPlot5min;
	private static RadioButton rdPlot1min;
	/**
	 * Maximum number of points kept in busLoadSeries. At one point per second, 60, 300 and 3600
	 * cover 1, 5 and 60 minutes.
	 */
	static AtomicInteger PlotTimeLength;
	
	private static CheckBox chbExtended;
	private static CheckBox chbRemote;
	private static EditText etID;
	/**
	 * The eight data-byte fields, where index i holds data byte i in hex.
	 */
	static EditText[] etDataList = new EditText[8];
	static SeekBar sbLength;
	private static CheckBox chbGoToResend;
	
	/**
	 * Subtitle parts: bitrate label, separator and bus load, joined for the action bar. The array
	 * is the lock, because the menu handler and BusLoadCalcTask write parts while
	 * UserInterfaceUpdateTask reads them.
	 */
	private String subTitle[] = {"1 MBit/sec", "; Bus Load: ", "0%"};
	
	static boolean RcvdMsgsListUpdateAllowed = false;
	
	private final LockDisplayOrientation lockDisplayOrientation = LockDisplayOrientation.getInstance();
	
	/**
	 * Bits counted from received frames since the last bus-load tick. It is only touched while
	 * holding NumBitsLock and is reset to 0 at each tick.
	 */
	private int NumBits = 0;
	/**
	 * Monitor for NumBits. NumBits is reassigned on every frame, but this object never is, so
	 * every synchronized block on it locks the same object.
	 */
	private Integer NumBitsLock = new Integer(NumBits);
	/**
	 * Index into BITRATES_INT of the active bitrate. It starts at 0 to match the 'B','0' command
	 * the connect task sends.
	 */
	private AtomicInteger selectedBaudrate;

	/**
	 * Sets up lists, counters, the database, tabs and the notification, then starts the connect
	 * task. The receive and periodic tasks start only after the connection succeeds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_analyzer);
		
		// Tile the striped action bar backgrounds on API levels lower than 14
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(bg);

			BitmapDrawable bgSplit = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);
			bgSplit.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setSplitBackgroundDrawable(bgSplit);
		}
		
		lockDisplayOrientation.lock(this);
		
		context = this.getApplicationContext();
		window = this.getWindow();
		
		// Init all members 
		RcvdMsgsList = new ArrayList<GenericMessage>();
		SentMsgsList = new ArrayList<GenericMessage>();
		// The capacity is given here, but the ring and linear logic elsewhere also checks the size
		// against TraceBufferLength before each add.
		RcvdSentMsgsList = new CircularArrayList<GenericMessage>(TraceBufferLength);
		NumRcvdMsgs = new AtomicLong(0);
		NumSentMsgs = new AtomicLong(0);
		selectedBaudrate = new AtomicInteger(0);
		
		// Initialize database
		objectContainer = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(), "/data/data/" + getPackageName() + "/database");
		
		// Read in all stored SentMsgs
		objectSet = objectContainer.query(GenericMessage.class);
		// Each stored message is moved into SentMsgsList and deleted from the database. Because
		// onDestroy stores the whole list again, entries are not duplicated from one session to
		// the next.
		while(objectSet.hasNext())
		{
			GenericMessage tempGenericMessage = objectSet.next();
			SentMsgsList.add(tempGenericMessage);
			objectContainer.delete(tempGenericMessage);
		}
		
		// Retrieve IP address sent by CANBus_Analyzer_ConnectionActivity using Intents
		serverIPAddress = getIntent().getExtras().getString("ServerIPAddress");
		
		// Action Bar
		setTitle(getString(R.string.app_name));
		// Shows "1 MBit/sec; Bus Load: 0%" until UserInterfaceUpdateTask first rewrites it.
		getSupportActionBar().setSubtitle(subTitle[0] + subTitle[1] + subTitle[2]);
		
		// Fragments are added in the order of CONTENT: Receive, Send, Resend, Trace, Stats.
		// onClickSendButton's setCurrentItem(2) relies on the resend list being third.
		fragments = new Vector<Fragment>();
		fragmentRcvdMsgs	= new FragmentRcvdMsgs();
		fragmentSendMsgs	= new FragmentSendMsgs();
		fragmentSentMsgs	= new FragmentSentMsgs();
		fragmentTrace		= new FragmentTrace();
		fragmentStatistics	= new FragmentStatistics();
		
		fragments.add(fragmentRcvdMsgs);
		fragments.add(fragmentSendMsgs);
		fragments.add(fragmentSentMsgs);
		fragments.add(fragmentTrace);
		fragments.add(fragmentStatistics);
	    
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);	
        viewPager = (ViewPager)findViewById(R.id.pagerAnalyzer);
        // With the limit equal to the page count, all five pages are kept alive. The tasks write
        // to static view references set in each fragment's onCreateView, and these would otherwise
        // point at views that were torn down.
        viewPager.setOffscreenPageLimit(myFragmentPagerAdapter.getCount());
        viewPager.setAdapter(myFragmentPagerAdapter);
        pageIndicator = (TabPageIndicator)findViewById(R.id.indicatorAnalyzer);
        pageIndicator.setViewPager(viewPager);
        
        progressDialogConnection = new ProgressDialog(this);
        progressDialogTraceBufferDump = new ProgressDialog(this);

        // Create a new notification that will be modified to contain the current bus load
		Intent notificationIntent = new Intent(this, CANBus_Analyzer_ConnectionActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification opens CANBus_Analyzer_ConnectionActivity through a
		// main/launcher intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		notification = new Notification(R.drawable.ic_launcher, "CAN-Bus Analyzer", System.currentTimeMillis());
		// The ongoing flag keeps the notification in place while the session runs, until onDestroy
		// cancels id 0.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_bus_load);
		notification.contentIntent = pendingIntent;
		notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_launcher);
		notification.contentView.setTextViewText(R.id.status_text, "Bus Load: " + "0" + "%");
		// The progress bar is scaled 0 to 100, so BusLoadCalcTask can pass the bus-load percent
		// directly.
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(0, notification);
		
        tcpClientConnectTask = new TCPClientConnectTask();
    	// On API 11 and later, plain execute() runs tasks one after another, so the thread pool
    	// executor keeps the connect from waiting behind other AsyncTasks.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		// API level 11 or greater
    		tcpClientConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         else
        	// API level lower than 11
			tcpClientConnectTask.execute();
	}
	
	/**
	 * Closes the socket first, so the receive task's blocking read fails and its loop ends. It
	 * then cancels the polling tasks, which notice the cancel after their current sleep, and
	 * finally saves the resend list.
	 */
	@Override
	protected void onDestroy()
	{
        if(analyzerSocket != null)
        	try
			{
				analyzerSocket.close();
			}
        	catch(IOException e)
			{
				e.printStackTrace();
			}
        	
        // Cancel any active async tasks
        if(busLoadCalcTask != null)
        	busLoadCalcTask.cancel(true);
		if(userInterfaceUpdateTask != null)
			userInterfaceUpdateTask.cancel(true);
		if(traceBufferUpdateTask != null)
			traceBufferUpdateTask.cancel(true);
				
		// Remove the connection status notification
		notificationManager.cancel(0);
		
		// Write all SentMsgs to the database
		for(int i = 0; i < SentMsgsList.size(); i++)
			objectContainer.store(SentMsgsList.get(i));
		// Runs after every entry of SentMsgsList has been stored, so the database holds the resend
		// list as it was at exit.
		objectContainer.close();
		
		super.onDestroy();
	}

	// Overwrite back button press to send message to NetUSB2CAN to close server connection to client, i.e. stop all activity
	@Override
	public void onBackPressed()
	{
		// Notify NetUSB2CAN to stop sending data to the client
		if(bufferedOutputStream != null)
			try
			{
				// The stream is null when the connection never completed, and then no command is
				// sent.
				bufferedOutputStream.write('D');
				bufferedOutputStream.flush();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		
		// Give the opposite side time to process the disconnect request
		SystemClock.sleep(1000);

		// The sleep above blocks the UI thread for one second before the activity finishes and
		// onDestroy closes the socket.
		super.onBackPressed();
	}

	/**
	 * Opens the socket on a worker thread and sends the clock and default bitrate. It records the
	 * outcome in ConnectErrorMessageType, which onPostExecute uses either to start the session
	 * tasks or to report the error and finish.
	 */
	private class TCPClientConnectTask extends AsyncTask<Void, Void, Void>
	{
		// Variable indicating any occurred connection errors
		int ConnectErrorMessageType = -1;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Show a progress spinner while trying to connect
			progressDialogConnection.setCancelable(false);
			progressDialogConnection.setTitle(Html.fromHtml("<font color='white'>Please Wait</font>"));
			progressDialogConnection.setMessage(Html.fromHtml("<font color='white'>Trying to establish connection to the CAN-Bus Analyzer...</font>"));
			progressDialogConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialogConnection.show();
		}
		
		/**
		 * Sets the socket and stream fields that TCPClientReceiveTask, the send handlers and
		 * onBackPressed use afterwards.
		 */
		protected Void doInBackground(Void...params)
		{
			try
			{
				// Open a stream-oriented connection to NetUSB2CAN and set up data streams
				analyzerSocket = new Socket();
				analyzerSocket.setSoTimeout(0);				// Sets blocking mode (reading from the socket will block until enough bytes are available)
				// Gives up after 5000 ms with SocketTimeoutException, reported as code 1. A
				// refused connection raises ConnectException, code 2.
				analyzerSocket.connect(new InetSocketAddress(serverIPAddress, TCP_SERVER_PORT), 5000);
				bufferedInputStream	= new BufferedInputStream(analyzerSocket.getInputStream());
				bufferedOutputStream = new BufferedOutputStream(analyzerSocket.getOutputStream());
				
				// Connection established
				ConnectErrorMessageType = 0;
				
				// Send timestamp to set internal timer 
				bufferedOutputStream.write('T');
				// The time of day goes out as 4 bytes, most significant first; a day has at most
				// 86,400,000 ms, which fits in 32 bits. For example, 01:00:00.000 is 3,600,000 =
				// 0x0036EE80 and is sent after 'T' as 00 36 EE 80.
				long InitTimeStamp = getTimeInMillisAfterMidnight();
				bufferedOutputStream.write((int)((InitTimeStamp&0xFF000000L)>>24));
				bufferedOutputStream.write((int)((InitTimeStamp&0x00FF0000L)>>16));
				bufferedOutputStream.write((int)((InitTimeStamp&0x0000FF00L)>>8));
				bufferedOutputStream.write((int)(InitTimeStamp&0x000000FFL));
				bufferedOutputStream.flush();
				
				// Send command '0' to set the bitrate to 1 MBit/sec
				bufferedOutputStream.write('B');
				// 'B' followed by a digit character selects a bitrate. '0' is index 0 of
				// BITRATES_STRINGS and matches the initial selectedBaudrate and subtitle.
				bufferedOutputStream.write('0');
				bufferedOutputStream.flush();
			}
			catch(SocketTimeoutException e) { ConnectErrorMessageType = 1; e.printStackTrace(); }
			catch(ConnectException e) { ConnectErrorMessageType = 2; e.printStackTrace(); }
			catch(SocketException e) { ConnectErrorMessageType = 3; e.printStackTrace(); }
			catch(UnknownHostException e) { ConnectErrorMessageType = 3; e.printStackTrace(); }
			catch(IllegalArgumentException e) { ConnectErrorMessageType = 4; e.printStackTrace(); }
			catch(IOException e) { ConnectErrorMessageType = 5; e.printStackTrace(); }
			
			// Codes: 0 connected, 1 timeout, 2 refused, 3 other socket error or unknown host, 4
			// bad argument such as a null address, 5 other I/O. A write that fails after
			// connecting overwrites the 0 with 5. The subclasses are caught before SocketException
			// and IOException so each keeps its own code.
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			progressDialogConnection.dismiss();
			
			switch(ConnectErrorMessageType)
			{
				// Starts the receive loop on its own executor and the three polling loops on
				// another. A SynchronousQueue hands each task straight to a thread, and the
				// maximum pool size is unbounded, so no loop waits behind another.
				case 0:
					// No errors, continue
					
					// Thread pool with a dynamic number of threads
					// Executor for the TCPClientReceiveTask 
					ThreadPoolExecutor threadPoolExecutorReceive = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 10L, TimeUnit.SECONDS,
							new SynchronousQueue<Runnable>());
					
					// Executor for the other tasks
					ThreadPoolExecutor threadPoolExecutorOthers = new ThreadPoolExecutor(10, Integer.MAX_VALUE, 10L, TimeUnit.SECONDS,
						new SynchronousQueue<Runnable>());
					
					// Start the receiving TCPClientReceiveTask task in his own thread
					tcpClientReceiveTask = new TCPClientReceiveTask();
			    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    		// API level 11 or greater
			    		tcpClientReceiveTask.executeOnExecutor(threadPoolExecutorReceive);
			        else
			        	// API level lower than 11
			    		tcpClientReceiveTask.execute();
			    	
			    	// Start the BusLoadCalcTask
			    	busLoadCalcTask = new BusLoadCalcTask();
			    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    		// API level 11 or greater
			    		busLoadCalcTask.executeOnExecutor(threadPoolExecutorOthers);
			        else
			        	// API level lower than 11
			    		busLoadCalcTask.execute();
			    	
			    	// Start the UserInterfaceUpdateTask
			    	userInterfaceUpdateTask = new UserInterfaceUpdateTask();
			    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    		// API level 11 or greater
			    		userInterfaceUpdateTask.executeOnExecutor(threadPoolExecutorOthers);
			        else
			        	// API level lower than 11
			    		userInterfaceUpdateTask.execute();
			    	
			    	// Start the TraceBufferUpdateTask
			    	traceBufferUpdateTask = new TraceBufferUpdateTask();
			    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    		// API level 11 or greater
			    		traceBufferUpdateTask.executeOnExecutor(threadPoolExecutorOthers);
			        else
			        	// API level lower than 11
			    		traceBufferUpdateTask.execute();
			    	
			    	// The tasks keep their threads until they end; no new task comes to these executors
			    	threadPoolExecutorReceive.shutdown();
			    	threadPoolExecutorOthers.shutdown();
					break;
					
				// Every failure case shows a toast and finishes the activity, so onDestroy still
				// cancels the notification and closes the database.
				case 1:
					Toast.makeText(getApplicationContext(), "Connection timed out: \n" + "Check IP address!", Toast.LENGTH_LONG).show();
					finish();
					break;	
					
				case 2:
					Toast.makeText(getApplicationContext(), "Connection refused: \n" + "Check IP address!", Toast.LENGTH_LONG).show();
					finish();
					break;
					
				case 3:
					Toast.makeText(getApplicationContext(), "IP address not valid: \n" + "Enter valid IP address!", Toast.LENGTH_LONG).show();
					finish();
					break;
					
				case 4:
					Toast.makeText(getApplicationContext(), "IllegalArgumentException!", Toast.LENGTH_LONG).show();
					finish();
					break;
					
				case 5:
					Toast.makeText(getApplicationContext(), "IOException!", Toast.LENGTH_LONG).show();
					finish();
					break;
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Blocking loop that decodes frames from the socket, adds their bits to NumBits, counts them
	 * and publishes each one to the UI thread, where it is traced and merged into RcvdMsgsList. It
	 * ends at end of stream or on a read failure and closes the socket in both cases.
	 */
	private class TCPClientReceiveTask extends AsyncTask<Void, GenericMessage, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			long MsgInfo;
			long standardFlag;
			short MsgDataLen;
			short[] MsgDataBytes = new short[8];
			
			try
			{
				// Each frame is 4 bytes of time in ms after midnight, 4 bytes of info word, 1
				// length byte, and then as many data bytes as the length for lengths 1 to 8.
				// Multi-byte values come most significant first, and the info word has the same
				// layout onClickSendButton builds: the 0x20000000 flag plus the ID.
				while(true)
				{
					
					// The four reads are evaluated left to right, so the first byte read lands in
					// bits 24 to 31.
					long MsgTimeMs = (((long)(bufferedInputStream.read() << 24)) | ((long)(bufferedInputStream.read() << 16)) |
							((bufferedInputStream.read() << 8)) | ((bufferedInputStream.read())));
					MsgInfo		= ((long)(bufferedInputStream.read() << 24)) | ((long)(bufferedInputStream.read() << 16)) |
									(bufferedInputStream.read() << 8) | (bufferedInputStream.read());
					// read() returns -1 at end of stream, and cast to short it stays -1, which the
					// check below catches. The time and info of that last partial frame are
					// discarded.
					MsgDataLen	= (short) bufferedInputStream.read();

					// Stop when the analyzer has closed the connection
					if(MsgDataLen < 0)
						break;

					// Lengths 0, 255 (the remote frame value onClickSendButton uses) and anything
					// above 8 read no data bytes. The array is reused, so the bytes past the
					// length still hold values from earlier frames.
					switch(MsgDataLen)
					{
						case 0:
							// do nothing
							break;
							
						case 1:
							MsgDataBytes[0] = (short) bufferedInputStream.read();
							break;
							
						case 2:
							MsgDataBytes[0] = (short) bufferedInputStream.read();
							MsgDataBytes[1] = (short) bufferedInputStream.read();
							break;
							
						case 3:
							MsgDataBytes[0] = (short) bufferedInputStream.read();
							MsgDataBytes[1] = (short) bufferedInputStream.read();
							MsgDataBytes[2] = (short) bufferedInputStream.read();
							break;
							
						case 4:
							MsgDataBytes[0] = (short) bufferedInputStream.read();
							MsgDataBytes[1] = (short) bufferedInputStream.read();
							MsgDataBytes[2] = (short) bufferedInputStream.read();
							MsgDataBytes[3] = (short) bufferedInputStream.read();
							break;
							
						case 5:
							MsgDataBytes[0] = (short) bufferedInputStream.read();
							MsgDataBytes[1] = (short) bufferedInputStream.read();
							MsgDataBytes[2] = (short) bufferedInputStream.read();
							MsgDataBytes[3] = (short) bufferedInputStream.read();
							MsgDataBytes[4] = (short) bufferedInputStream.read();
							break;
							
						case 6:
							MsgDataBytes[0] = (short) bufferedInputStream.read();
							MsgDataBytes[1] = (short) bufferedInputStream.read();
							MsgDataBytes[2] = (short) bufferedInputStream.read();
							MsgDataBytes[3] = (short) bufferedInputStream.read();
							MsgDataBytes[4] = (short) bufferedInputStream.read();
							MsgDataBytes[5] = (short) bufferedInputStream.read();
							break;
							
						case 7:
							MsgDataBytes[0] = (short) bufferedInputStream.read();
							MsgDataBytes[1] = (short) bufferedInputStream.read();
							MsgDataBytes[2] = (short) bufferedInputStream.read();
							MsgDataBytes[3] = (short) bufferedInputStream.read();
							MsgDataBytes[4] = (short) bufferedInputStream.read();
							MsgDataBytes[5] = (short) bufferedInputStream.read();
							MsgDataBytes[6] = (short) bufferedInputStream.read();
							break;
							
						case 8:
							MsgDataBytes[0] = (short) bufferedInputStream.read();
							MsgDataBytes[1] = (short) bufferedInputStream.read();
							MsgDataBytes[2] = (short) bufferedInputStream.read();
							MsgDataBytes[3] = (short) bufferedInputStream.read();
							MsgDataBytes[4] = (short) bufferedInputStream.read();
							MsgDataBytes[5] = (short) bufferedInputStream.read();
							MsgDataBytes[6] = (short) bufferedInputStream.read();
							MsgDataBytes[7] = (short) bufferedInputStream.read();
							break;
								
						default:
							// do nothing
							break;
					}
					
					// Increase the number of received bits (as long as no UI thread calculates and resets it at the same time) 
					synchronized(NumBitsLock)
					{
						// Standard IDs carry the 0x20000000 flag. Each frame adds a fixed count,
						// 47 for standard or 67 for extended, plus 8 per data byte, and a remote
						// frame (length 255) adds only the fixed count. For example, an 8-byte
						// standard frame adds 47 + 64 = 111 bits.
						standardFlag = 0x20000000 & MsgInfo;
						if(standardFlag != 0)
						{
							// Standard message (flag is set for non-extended IDs)
							if(MsgDataLen != 255)
								NumBits += (47 + 8*MsgDataLen);
							else
								NumBits += (47);
						}
						else
						{
							// Extended message
							if(MsgDataLen != 255)
								NumBits += (67 + 8*MsgDataLen);
							else
								NumBits += (67);
						}
					}
					
					// Increase the message counter
					NumRcvdMsgs.incrementAndGet();
					
					// Pass the received message to the onProgressUpdate method (in the GUI thread)
					publishProgress(new GenericMessage(MsgTimeMs, MsgInfo, MsgDataLen, MsgDataBytes));
				}
			}
			catch(IOException e)
			{
				// Closing the socket from onDestroy ends the loop here, so a log line is written
				// instead of showing an error.
				Log.i(logTag, "doInBackground: TCPClientTask has most likely been cancelled by the back button.");
				
				// No need to open a dialog each time a task has been requested to cancel. It is obvious this will
				// happen when the user clicks on the back button which is very likely when leaving this activity 	
			}
			finally
			{
				// This also runs when onDestroy has already closed the socket, and closing a
				// closed Socket has no effect.
				if(analyzerSocket != null)
					try
					{
						analyzerSocket.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
			}
       		return null;
     	}
		
		@Override
		protected void onProgressUpdate(GenericMessage... rcvdGenericMessage)
		{
			super.onProgressUpdate();
			
			// Tracing of received frames is skipped while the Trace tab has it off, and also
			// during a dump, which sets this flag to 0.
			if(enableTraceRcvdMessages.get() == 1)
			{
				synchronized(RcvdSentMsgsList)
				{
					// In ring mode a full buffer loses its oldest entry before the new one is
					// added, so it stays at 1000. In linear mode frames are dropped once it holds
					// 1000, until the Clear button empties it.
					if(TraceBufferType.get() == 0)
					{
						// Ring Buffer
						if(RcvdSentMsgsList.size() >= TraceBufferLength)
							RcvdSentMsgsList.remove(0);
						
						RcvdSentMsgsList.add(rcvdGenericMessage[0]);
						
						myBaseAdapterRcvdSent.notifyDataSetChanged();
					}
					else if (TraceBufferType.get() == 1)
					{
						// Linear Buffer
						if(RcvdSentMsgsList.size() < TraceBufferLength)
						{
							RcvdSentMsgsList.add(rcvdGenericMessage[0]);
							myBaseAdapterRcvdSent.notifyDataSetChanged();
						}
					}
				}				
			}
			
			// Merging into RcvdMsgsList: an entry with the same info word, length and data gets
			// Update with the new time, and otherwise a new entry is appended. For length 0 or 255
			// only the info word and length are compared.
			boolean MessageUpdated = false;
			GenericMessage tempGenericMessage;
			
			// Send the received message to the RcvdMsgsList inside of the GUI thread for graphical display
			synchronized(RcvdMsgsList)
			{
				for(int i=0; i<RcvdMsgsList.size(); i++)
				{
					tempGenericMessage = RcvdMsgsList.get(i);
					
					if(tempGenericMessage.GetInfo() == rcvdGenericMessage[0].GetInfo() && tempGenericMessage.GetLen() == rcvdGenericMessage[0].GetLen())
					{
						// ID and length are equal
						
						// Go through and check all DataBytes to see if they are equal too
						boolean DataBytesEqual = true;
						if(tempGenericMessage.GetLen() != 255 && tempGenericMessage.GetLen() > 0)
						{
							for(int j = 0; j < tempGenericMessage.GetLen(); j++)
								if(tempGenericMessage.GetDataByte(j) != rcvdGenericMessage[0].GetDataByte(j))
									DataBytesEqual = false;
						}
						
						if(DataBytesEqual)
						{
							// All DataBytes are equal, update the existing entry
							tempGenericMessage.Update(rcvdGenericMessage[0].GetTime());
							myBaseAdapterRcvd.notifyDataSetChanged();
							MessageUpdated = true;
						}
					}
					// The loop stops at the first match, so each distinct frame maps to one entry.
					if(MessageUpdated)
						break;
				}
				
				if(!MessageUpdated)
				{
					// A new GenericMessage is built from the published frame's getters rather than
					// storing the published object itself.
					RcvdMsgsList.add(new GenericMessage(rcvdGenericMessage[0].GetTime(), rcvdGenericMessage[0].GetInfo(), rcvdGenericMessage[0].GetLen(), rcvdGenericMessage[0].GetDataBytes()));
					myBaseAdapterRcvd.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Once a second, on the UI thread, turns the bits counted since the last tick into a percent
	 * of the selected bitrate. It then appends that value to the plot series, trims the series to
	 * the chosen span, redraws, and refreshes the notification.
	 */
	private class BusLoadCalcTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// The loop runs until onDestroy cancels the task, checking once per sleep, so it stops
			// within about a second.
			while(!busLoadCalcTask.isCancelled())
			{
				// Wait
				SystemClock.sleep(1000);
				
				// Notify the UI thread
				publishProgress();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... params)
		{
			super.onProgressUpdate();
			
			// It stays 0 when no bits arrived, so an idle bus plots 0%.
			int BusLoad = 0;
			
			// subTitle is locked before NumBitsLock. The receive thread takes only NumBitsLock and
			// the other subTitle users take only subTitle, so this nesting is the only place both
			// are held.
			synchronized(subTitle)
			{
				// Calculate the new BusLoad
				
				synchronized(NumBitsLock)
				{
					if(NumBits > 0)
					{
						// Example: at 500 kBit/sec (index 2, divisor 5000) with 12,500 bits
						// counted, 12500 / 5000 = 2, shown as 2%. Integer division drops the
						// fraction, and a value above 100 is clipped below.
						BusLoad	= NumBits / BITRATES_INT[selectedBaudrate.get()];	// BusLoad in %
						// The reset happens under the same lock as the read, so bits the receive
						// thread adds in between are not lost.
						NumBits = 0;
					}
				}
				
				// Clip BusLoad at 100%
				if(BusLoad > 100)
					BusLoad = 100;
				
				subTitle[2] = String.format("%d", BusLoad) + "%";
				
				// Add a new BusLoad value to the busLoadSeries
				busLoadSeries.addLast(getTimeInMillisAfterMidnight(), BusLoad);
			}
			
			// Get rid of old Values that are older than the plots' time span
			int TimeLength = PlotTimeLength.get();
			// One point is added per tick, so keeping PlotTimeLength points shows roughly that
			// many seconds. After switching to a shorter span, the excess points are dropped at
			// the next tick.
			while(busLoadSeries.size() > (TimeLength))
			   busLoadSeries.removeFirst();
			
			// redraw the busLoadXYPlot
			xyPlotBusLoad.redraw();
			
			// Also update the notification
			if(!busLoadCalcTask.isCancelled())
			{
				// Reached only while the task is not cancelled, so a late tick cannot repost the
				// notification after onDestroy has cancelled id 0.
				notification.contentView.setTextViewText(R.id.status_text, "Bus Load: " + Integer.toString(BusLoad) + "%");
				notification.contentView.setProgressBar(R.id.status_progress, 100, BusLoad, false);
				notificationManager.notify(0, notification);	
			}
		}
	}
	
	/**
	 * Send tab. It assigns the ID, flag, length and data widgets to the static fields read by
	 * etIDCheck and onClickSendButton. Its listeners keep the ID in range, enable only as many
	 * data fields as the length, and pad single hex digits to two.
	 */
	public static class FragmentSendMsgs extends SherlockFragment
	{
		/**
		 * Becomes true once onViewCreated has run, and getViewCreatedStatus reports it; each tab
		 * fragment keeps the same flag.
		 */
		private boolean viewCreated = false;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Retrieve the layout
	    	LinearLayout LinearLayoutFragmentSendMsgs = (LinearLayout) inflater.inflate(R.layout.fragment_send_msgs, container, false);
	    	
	    	// Initialize the layout
	    	etID = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etID);
	    	chbExtended	= (CheckBox) LinearLayoutFragmentSendMsgs.findViewById(R.id.chbExtended);
	    	chbRemote = (CheckBox) LinearLayoutFragmentSendMsgs.findViewById(R.id.chbRemote);
	    	
	    	etDataList[0] = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etData0);
	    	etDataList[1] = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etData1);
	    	etDataList[2] = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etData2);
	    	etDataList[3] = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etData3);
	    	etDataList[4] = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etData4);
	    	etDataList[5] = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etData5);
	    	etDataList[6] = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etData6);
	    	etDataList[7] = (EditText) LinearLayoutFragmentSendMsgs.findViewById(R.id.etData7);
	    	sbLength = (SeekBar) LinearLayoutFragmentSendMsgs.findViewById(R.id.sbLength);
	    	chbGoToResend = (CheckBox) LinearLayoutFragmentSendMsgs.findViewById(R.id.chbGoToResend);
	        
	        // Take care of ID EditText
	        etID.addTextChangedListener(new TextWatcher()
	        {
	        	public void afterTextChanged(Editable s)
				{
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
	
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// etIDCheck may call setText, which fires this watcher again. The second pass
					// finds the text already in canonical form and changes nothing, so there is no
					// loop.
					etIDCheck();
				}        	
	        });
	        
	        // Take care of extended EditText
	        chbExtended.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// 8 hex digits hold the extended maximum 0x1FFFFFFF and 3 hold the standard
					// maximum 0x7FF. etIDCheck then clamps the text already present: with 1ABCDEF0
					// entered, unchecking gives 7FF.
					if(isChecked)
					{
						// switch to 8-chars max
						InputFilter[] extendedIdFilters = new InputFilter[2];
						extendedIdFilters[0] = new InputFilter.LengthFilter(8);
						extendedIdFilters[1] = new InputFilter.AllCaps();
						etID.setFilters(extendedIdFilters);
					}
					else
					{
						// switch to 3-chars max
						InputFilter[] standardIdFilters = new InputFilter[2];
						standardIdFilters[0] = new InputFilter.LengthFilter(3);
						standardIdFilters[1] = new InputFilter.AllCaps();
						etID.setFilters(standardIdFilters);
					}
					
					etIDCheck();
				}
			});
	        
	        // Take care of remote checkbox
	        chbRemote.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// A remote frame carries no data, so the data fields and the length slider are
					// disabled while it is checked. Unchecking enables all eight fields whatever
					// the slider shows.
					for(int i = 0; i <= 7; i++)
						etDataList[i].setEnabled(!isChecked);
					
					sbLength.setEnabled(!isChecked);
				}
			});
	        
	        // Take care of SeekBar
	        sbLength.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				    // Enables the first progress fields, so progress 3 enables fields 0 to 2 and
				    // disables 3 to 7.
				    for(int i = 0; i <= 7; i++)
						if(i < progress)
							etDataList[i].setEnabled(true);
						else
							etDataList[i].setEnabled(false);
				}
			});
	        
	        // Take care of Data EditText's
	        for(int i = 0; i <= 7; i++)
	        {
	        	// The index is copied into a final local so each listener keeps its own field
	        	// index.
	        	final int num = i;
	        	etDataList[num].setOnFocusChangeListener(new OnFocusChangeListener()
				{
					public void onFocusChange(View v, boolean hasFocus)
					{
						// When a field loses focus, a single digit is padded and upper-cased, so
						// "a" becomes "0A". Empty and two-digit text is left as it is.
						if((!hasFocus) && (etDataList[num] != null) && (etDataList[num].getText().toString() != null))
						{
							if(etDataList[num].getText().length() == 1)
							{
								String dataText = "0" + etDataList[num].getText().toString();
								etDataList[num].setText(dataText.toUpperCase(Locale.ENGLISH));
							}
						}
					}
				});
	        }
	        
	        return LinearLayoutFragmentSendMsgs;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			viewCreated = true;
		}
		
		public boolean getViewCreatedStatus()
		{
			return viewCreated;
		}
	}
	
	/**
	 * Receive tab list. It creates the static adapter that TCPClientReceiveTask notifies on every
	 * frame, so this view needs to exist before frames arrive.
	 */
	public static class FragmentRcvdMsgs extends SherlockListFragment
	{
		private boolean viewCreated = false;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Retrieve the layout
			LinearLayout LinearLayoutFragmentRcvdMsgs = (LinearLayout) inflater.inflate(R.layout.fragment_rcvd_msgs, container, false);
			
			// Make an adapter giving it the data
	    	myBaseAdapterRcvd = new MyBaseAdapterRcvd(inflater);
	    	// Assign adapter to the listView
	    	setListAdapter(myBaseAdapterRcvd);
			
			return LinearLayoutFragmentRcvdMsgs;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			viewCreated = true;
		}
		
		public boolean getViewCreatedStatus()
		{
			return viewCreated;
		}
	}
	
	/**
	 * List adapter over the static RcvdMsgsList. Each row shows ID and type, then data, then time,
	 * count and period, with a remove button.
	 */
	static class MyBaseAdapterRcvd extends BaseAdapter
	{
		private LayoutInflater layoutInflater;

		public MyBaseAdapterRcvd(LayoutInflater inflater)
		{
			layoutInflater = inflater;
		}

		private class ViewHolder
		{
			TextView textLineRcvd1;
			TextView textLineRcvd2;
			TextView textLineRcvd3;
			Button buttonRemoveRcvd;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public int getCount()
		{
			// Locks the same monitor that the receive update and the remove button use.
			synchronized(RcvdMsgsList)
			{
				return RcvdMsgsList.size();
			}
		}

		@Override
		public Object getItem(int position)
		{
			synchronized(RcvdMsgsList)
			{
				return RcvdMsgsList.get(position);
			}
		}

		/**
		 * Reuses row views through a ViewHolder. Listeners are attached only when a row is first
		 * inflated, and they read the row's current position from the button tag.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			GenericMessage tempGenericMessage;

			// General list item construction, we have the choice to create a new list item or reuse a previously instantiated one
			if(convertView == null)
			{
				// Instantiate a new list item layout
				convertView = layoutInflater.inflate(R.layout.list_element_rcvd, null);

				// Construct the viewHolder holding references to the individual elements of the row
				viewHolder = new ViewHolder();
				viewHolder.textLineRcvd1 = (TextView) convertView.findViewById(R.id.textLineRcvd1);
				viewHolder.textLineRcvd2 = (TextView) convertView.findViewById(R.id.textLineRcvd2);
				viewHolder.textLineRcvd3 = (TextView) convertView.findViewById(R.id.textLineRcvd3);
				viewHolder.buttonRemoveRcvd = (Button) convertView.findViewById(R.id.buttonRemoveRcvd);
				
				// Set the onClickListener to remove the given list item
				viewHolder.buttonRemoveRcvd.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Row views are reused, so the position comes from the row as it is shown now
						int position = (Integer) v.getTag();
						synchronized(RcvdMsgsList)
						{
							// Skips a position past the end, such as a row tagged before the list
							// shrank.
							if(position < RcvdMsgsList.size())
							{
								RcvdMsgsList.remove(position);
								myBaseAdapterRcvd.notifyDataSetChanged();
							}
						}
					}
				});
				viewHolder.buttonRemoveRcvd.setOnTouchListener(new OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// The button is red while pressed and pale on any other touch event.
						// Returning false lets the click listener still run.
						if(event.getAction() == MotionEvent.ACTION_DOWN)
						{
							v.setBackgroundColor(Color.rgb(227, 33, 39));
						}
						else
						{
							v.setBackgroundColor(Color.rgb(246, 227, 227));
						}
						return false;
					}
				});
				
				// Bind the viewHolder to the convertView
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();
			// Retagged on every bind, because a reused row may now show a different position.
			viewHolder.buttonRemoveRcvd.setTag(position);

			// Compose the content of the ListElement
			// ---------------------------------------------------------------------------
			synchronized(RcvdMsgsList)
			{
				tempGenericMessage = RcvdMsgsList.get(position);
			}
			
			viewHolder.textLineRcvd1.setText(tempGenericMessage.GetCANIdString() + "   " + tempGenericMessage.GetCANMsgTypeString());
			viewHolder.textLineRcvd2.setText(tempGenericMessage.GetMsgDataString());
			viewHolder.textLineRcvd3.setText(tempGenericMessage.GetMsgTimeString() + "   " + Long.toString(tempGenericMessage.GetCount()) + "   " + tempGenericMessage.GetMsgPeriodTimeString());
			
			return convertView;
		}
	}
	
	/**
	 * Every 250 ms, on the UI thread, refreshes the trace fill bar and its count text, for example
	 * "250/1000 Msgs".
	 */
	private class TraceBufferUpdateTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			while(!traceBufferUpdateTask.isCancelled())
			{
				// Wait
				SystemClock.sleep(250);
				
				// Notify the UI thread
				publishProgress();
			}
			return null;
		}
		
		protected void onProgressUpdate(Void... params)
		{
			super.onProgressUpdate();
			
			synchronized(RcvdSentMsgsList)
			{
				// The bar's maximum is TraceBufferLength, so the list size maps directly to the
				// fill.
				pbTraceBuffer.setProgress(RcvdSentMsgsList.size());
				tvTraceBuffer.setText(Integer.toString(RcvdSentMsgsList.size()) + "/" + Integer.toString(TraceBufferLength) + " Msgs");
			}
		}
	}
	
	/**
	 * Trace tab. It assigns the fill views, creates the trace flags (ring buffer, received frames
	 * only) and maps the radio buttons onto them. It also creates the adapter that every traced
	 * add notifies.
	 */
	public static class FragmentTrace extends SherlockListFragment
	{
		private boolean viewCreated = false;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{ 
			LinearLayout LinearLayoutFragmentTrace = (LinearLayout) inflater.inflate(R.layout.fragment_trace, container, false);
			
			pbTraceBuffer = (ProgressBar) LinearLayoutFragmentTrace.findViewById(R.id.pbTraceBuffer);
			pbTraceBuffer.setMax(TraceBufferLength);
			tvTraceBuffer = (TextView) LinearLayoutFragmentTrace.findViewById(R.id.tvTraceBuffer);
			
			rdRingBuffer = (RadioButton) LinearLayoutFragmentTrace.findViewById(R.id.rdRingBuffer);
			rdLinearBuffer = (RadioButton) LinearLayoutFragmentTrace.findViewById(R.id.rdLinearBuffer);
			rdRcvd = (RadioButton) LinearLayoutFragmentTrace.findViewById(R.id.rdRcvd);
			rdSent = (RadioButton) LinearLayoutFragmentTrace.findViewById(R.id.rdSent);
			rdRcvdSent = (RadioButton) LinearLayoutFragmentTrace.findViewById(R.id.rdRcvdSent);
			// These flags are recreated whenever this view is built, which resets tracing to a
			// ring buffer with received frames only.
			TraceBufferType = new AtomicInteger(0);
			enableTraceRcvdMessages = new AtomicInteger(1);		// Initially enabled
			enableTraceSentMessages = new AtomicInteger(0);
			
			// Each listener acts only when its button becomes checked, so a button being unchecked
			// leaves the flags alone.
			rdRingBuffer.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						TraceBufferType.set(0);
				}
			});
			
			rdLinearBuffer.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						TraceBufferType.set(1);
				}
			});
			
			// The three source options set the received/sent flags to Rcvd 1/0, Sent 0/1 and both
			// 1/1.
			rdRcvd.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						enableTraceRcvdMessages.set(1);
						enableTraceSentMessages.set(0);
					}
				}
			});
			
			rdSent.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						enableTraceRcvdMessages.set(0);
						enableTraceSentMessages.set(1);
					}
				}
			});
			
			rdRcvdSent.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						enableTraceRcvdMessages.set(1);
						enableTraceSentMessages.set(1);
					}
				}
			});
			
			// Make an adapter giving it the data
			myBaseAdapterRcvdSent = new MyBaseAdapterRcvdSent(inflater);
	    	// Assign adapter to the listView
	    	setListAdapter(myBaseAdapterRcvdSent);
			
			return LinearLayoutFragmentTrace;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			viewCreated = true;
		}
		
		public boolean getViewCreatedStatus()
		{
			return viewCreated;
		}
	}
	
	/**
	 * List adapter over the trace buffer, one line per frame: time, type, ID and data.
	 */
	static class MyBaseAdapterRcvdSent extends BaseAdapter
	{
		private LayoutInflater layoutInflater;

		public MyBaseAdapterRcvdSent(LayoutInflater inflater)
		{
			layoutInflater = inflater;
		}

		private class ViewHolder
		{
			TextView textLineRcvdSent1;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public int getCount()
		{
			synchronized(RcvdSentMsgsList)
			{
				return RcvdSentMsgsList.size();
			}
		}

		@Override
		public Object getItem(int position)
		{
			synchronized(RcvdSentMsgsList)
			{
				return RcvdSentMsgsList.get(position);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			GenericMessage tempGenericMessage;

			// General list item construction, we have the choice to create a new list item or reuse a previously instantiated one
			if(convertView == null)
			{
				// Instantiate a new list item layout
				convertView = layoutInflater.inflate(R.layout.list_element_trace, null);

				// Construct the viewHolder holding references to the individual elements of the row
				viewHolder = new ViewHolder();
				viewHolder.textLineRcvdSent1 = (TextView) convertView.findViewById(R.id.textLineRcvdSent1);
				
				// Bind the viewHolder to the convertView
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();
			
			// Compose the content of the ListElement
			// ---------------------------------------------------------------------------
			synchronized(RcvdSentMsgsList)
			{
				tempGenericMessage = RcvdSentMsgsList.get(position);
			}

			viewHolder.textLineRcvdSent1.setText(tempGenericMessage.GetMsgTimeString() + "   " + tempGenericMessage.GetCANMsgTypeString() + 
					"   " + tempGenericMessage.GetCANIdString() + "   " + tempGenericMessage.GetMsgDataString());
			
			return convertView;
		}
	}
	
	/**
	 * Writes the trace buffer to CAN-Bus_Analyzer/TracedMessages.txt on external storage while
	 * showing progress, then offers the file through a share chooser. Tracing is paused during the
	 * dump, and the previous flags are restored afterwards.
	 */
	private class TraceBufferDumpTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * The flag values from before the dump, restored in onPostExecute whether or not the dump
		 * worked.
		 */
		int TraceRcvdMessagesBackup;
		int TraceSentMessagesBackup;
		/**
		 * Set only after every line is written and flushed. It is cleared again if closing the
		 * stream fails.
		 */
		boolean Dumped = false;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Pause the tracing of messages while dumping
			TraceRcvdMessagesBackup = enableTraceRcvdMessages.get();
			TraceSentMessagesBackup = enableTraceSentMessages.get();
			enableTraceRcvdMessages.set(0);
			enableTraceSentMessages.set(0);
			
			// Show a progress bar while dumping
			progressDialogTraceBufferDump.setCancelable(false);
			progressDialogTraceBufferDump.setTitle(Html.fromHtml("<font color='white'>Please Wait</font>"));
			progressDialogTraceBufferDump.setMessage(Html.fromHtml("<font color='white'>Dumping messages to file... (tracing is paused meanwhile)</font>"));
			progressDialogTraceBufferDump.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The maximum is taken from the size at the start; with tracing paused, the receive
			// and send paths add nothing while the dump runs.
			progressDialogTraceBufferDump.setMax(RcvdSentMsgsList.size());
			progressDialogTraceBufferDump.show();			
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			OutputStreamWriter outputStreamWriter = null;
			try
			{
				// Create a new directory 
				File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CAN-Bus_Analyzer");
				// The result is not checked; if the folder is still missing, opening the file
				// below throws a FileNotFoundException, which the IOException catch handles.
				directory.mkdirs();
				
				// Create new file or overwrite existing one
				File file = new File(directory, "TracedMessages.txt");
				// FileOutputStream truncates an existing file, so each dump replaces the previous
				// one.
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				outputStreamWriter = new OutputStreamWriter(fileOutputStream);
				
				// Dump all items
				GenericMessage tempGenericMessage;
				for(int i = 0; i < RcvdSentMsgsList.size(); i++)
				{
					tempGenericMessage = RcvdSentMsgsList.get(i);
					// Same field order as the trace list line, ended with CRLF.
					outputStreamWriter.write(tempGenericMessage.GetMsgTimeString() + "   " + tempGenericMessage.GetCANMsgTypeString() + 
							"   " + tempGenericMessage.GetCANIdString() + "   " + tempGenericMessage.GetMsgDataString() + "\r\n");			
					// Reports the index just written, so the bar ends at size - 1.
					publishProgress(i);
				}
				
				// Write stream
				outputStreamWriter.flush();
				Dumped = true;
			}
			catch(IOException e){ e.printStackTrace(); }
			finally
			{
				// Close the stream also when a write failed
				try { if(outputStreamWriter != null) outputStreamWriter.close(); } catch(IOException e){ e.printStackTrace(); Dumped = false; }
			}
			
			progressDialogTraceBufferDump.dismiss();
			
			// Without a written file there is nothing to send
			if(!Dumped)
				return null;
			
			// Send the newly created file via email
        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		intent.setType("application/txt");
    		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "CAN-Bus Analyzer: Traced Messages");
    		// The attachment path is rebuilt from the same folder and file name used when writing.
    		intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/CAN-Bus_Analyzer/" + "TracedMessages" + ".txt")));
    		intent.putExtra(android.content.Intent.EXTRA_TEXT, "The traced messages can be found in the attached file " + "TracedMessages" + ".txt");
    		startActivity(Intent.createChooser(intent, "Choose app to send email:"));
    		
    		return null;
		}
		
		protected void onProgressUpdate(Integer... itemCount)
		{
			super.onProgressUpdate(itemCount);
			
			progressDialogTraceBufferDump.setProgress(itemCount[0]);
		}
			
		@Override
		protected void onPostExecute(Void result)
		{
			progressDialogTraceBufferDump.dismiss();
			String dumpPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CAN-Bus_Analyzer/" + "TracedMessages" + ".txt";
			if(Dumped)
				Toast.makeText(getApplicationContext()  , "Dumped in " + dumpPath, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplicationContext()  , "Dumping to " + dumpPath + " failed", Toast.LENGTH_LONG).show();
			
			// Re-enable the tracing since the file has been dumped
			enableTraceRcvdMessages.set(TraceRcvdMessagesBackup);
			enableTraceSentMessages.set(TraceSentMessagesBackup);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs the dump on a fresh single-core executor. Shutting it down right away lets its thread
	 * end once the dump finishes.
	 */
	public void onClickTraceExportButton(View view)
	{
		ThreadPoolExecutor threadPoolExecutorOthers = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 10L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		
		// Start the traceBufferDumpTask
		traceBufferDumpTask = new TraceBufferDumpTask();
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		// API level 11 or greater
    		traceBufferDumpTask.executeOnExecutor(threadPoolExecutorOthers);
        else
        	// API level lower than 11
    		traceBufferDumpTask.execute();
    	threadPoolExecutorOthers.shutdown();
	}
	
	/**
	 * Empties the trace buffer under its lock and refreshes the list. A full linear buffer accepts
	 * frames again afterwards.
	 */
	public void onClickTraceClearButton(View view)
	{
		synchronized(RcvdSentMsgsList)
		{
			RcvdSentMsgsList.clear();
			myBaseAdapterRcvdSent.notifyDataSetChanged();
		}
	}
	
	/**
	 * Once a second, copies the subtitle parts and the received and sent counters into the action
	 * bar and the Stats tab.
	 */
	private class UserInterfaceUpdateTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			while(!userInterfaceUpdateTask.isCancelled())
			{
				// Wait
				SystemClock.sleep(1000);
				
				// Notify the UI thread
				publishProgress();
			}
			return null;
		}
		
		protected void onProgressUpdate(Void... params)
		{
			super.onProgressUpdate();
			
			synchronized(subTitle)
			{
				// Joins the parts, for example "500 kBit/sec; Bus Load: 2%".
				getSupportActionBar().setSubtitle(subTitle[0] + subTitle[1] + subTitle[2]);
			}
			
			// These views come from FragmentStatistics.onCreateView, so that view needs to exist
			// by the first tick.
			tvNumRcvdMsgs.setText("Rcvd:\t" + NumRcvdMsgs.get());
			tvNumSentMsgs.setText("Sent:\t" + NumSentMsgs.get());
		}
	}
	
	/**
	 * Stats tab. It assigns the counter views, sets up the plot visibility and span controls,
	 * styles the bus-load plot and creates busLoadSeries, which BusLoadCalcTask appends to.
	 */
	public static class FragmentStatistics extends  SherlockFragment
	{
		private boolean viewCreated = false;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			LinearLayout LinearLayoutFragmentStatistics = (LinearLayout) inflater.inflate(R.layout.fragment_statistics, container, false);
			
			tvNumRcvdMsgs = (TextView) LinearLayoutFragmentStatistics.findViewById(R.id.tvNumRcvdMsgs);
			tvNumSentMsgs = (TextView) LinearLayoutFragmentStatistics.findViewById(R.id.tvNumSentMsgs);
			
			chbDisplay = (CheckBox) LinearLayoutFragmentStatistics.findViewById(R.id.chbDisplay);
			rdPlot60min = (RadioButton) LinearLayoutFragmentStatistics.findViewById(R.id.rdPlot60min);
			rdPlot5min = (RadioButton) LinearLayoutFragmentStatistics.findViewById(R.id.rdPlot5min);
			rdPlot1min = (RadioButton) LinearLayoutFragmentStatistics.findViewById(R.id.rdPlot1min);
			
			chbDisplay.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						xyPlotBusLoad.setVisibility(XYPlot.VISIBLE);
					}
					else
					{
						xyPlotBusLoad.setVisibility(XYPlot.GONE);
					}	
				}
			});
			
			// Set the PlotTimeLength
			PlotTimeLength = new AtomicInteger(60);
			
			// Spans are point counts at one point per second: 3600 for 60 min, 300 for 5 min and
			// 60 for 1 min. The default of 60 is set just above.
			rdPlot60min.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						PlotTimeLength.set(3600);
					}	
				}
			});
			
			rdPlot5min.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						PlotTimeLength.set(300);
					}	
				}
			});
			
			rdPlot1min.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						PlotTimeLength.set(60);
					}	
				}
			});
			
			xyPlotBusLoad = (XYPlot) LinearLayoutFragmentStatistics.findViewById(R.id.xyPlotBusLoad);
			
			// Disable all plot markup to start with a clean slate for finer-grained markup configuration.
			xyPlotBusLoad.setMarkupEnabled(false);
			
			// Make the background transparent and do not show any lines
			xyPlotBusLoad.getBackgroundPaint().setAlpha(0);
			xyPlotBusLoad.getGraphWidget().getBackgroundPaint().setAlpha(0);
			xyPlotBusLoad.getGraphWidget().getGridBackgroundPaint().setAlpha(0);
			xyPlotBusLoad.setBorderStyle(Plot.BorderStyle.NONE, null, null);
			xyPlotBusLoad.getGraphWidget().setMarginTop(25);
			xyPlotBusLoad.getGraphWidget().setMarginBottom(20);
			xyPlotBusLoad.getGraphWidget().setMarginLeft(5);
			xyPlotBusLoad.getGraphWidget().setMarginRight(50);
			
			// Set font size and vertical offset of the title
			PaintUtils.setFontSizeDp(xyPlotBusLoad.getTitleWidget().getLabelPaint(), 15);
			xyPlotBusLoad.getTitleWidget().pack();
			xyPlotBusLoad.getTitleWidget().setMarginTop(10);
			
			// Set up the domain (horizontal axis)
			xyPlotBusLoad.getDomainLabelWidget().setVisible(false);
			xyPlotBusLoad.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
			xyPlotBusLoad.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
			PaintUtils.setFontSizeDp(xyPlotBusLoad.getGraphWidget().getDomainOriginLabelPaint(), 12);
			PaintUtils.setFontSizeDp(xyPlotBusLoad.getGraphWidget().getDomainLabelPaint(), 12);
			
			// Have a mark every 5 seconds
			xyPlotBusLoad.setDomainStepValue(5);
			
			// Format the domain tick labels to reflect the shortened time value
			xyPlotBusLoad.setDomainValueFormat(new Format()
			{
				@Override
				public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field)
				{
					// Formats x (ms after midnight) as mm:ss and drops the hours. For example,
					// 3,725,000 ms is 3725 s, which gives 62 % 60 = 2 minutes and 5 seconds, shown
					// as "02:05".
					long timeInSeconds = ((Number) object).longValue()/1000;
					long minutes       = (timeInSeconds / 60) % 60;
			        long seconds       = timeInSeconds % 60;
					return buffer.append(String.format("%02d:%02d", minutes, seconds));
				}
				
				@Override
				public Object parseObject(String string, ParsePosition position)
				{
					// Only formatting is implemented; parsing returns null.
					return null;
				}
			});
			
			// Set up the range axis
			xyPlotBusLoad.getRangeLabelWidget().setVisible(false);
			xyPlotBusLoad.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
			xyPlotBusLoad.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
			PaintUtils.setFontSizeDp(xyPlotBusLoad.getGraphWidget().getRangeOriginLabelPaint(), 12);
			PaintUtils.setFontSizeDp(xyPlotBusLoad.getGraphWidget().getRangeLabelPaint(), 12);
			
			// Format the range tick labels to reflect no decimal places
			xyPlotBusLoad.setRangeValueFormat(new DecimalFormat("0"));
			
			// Adjust the range boundaries
			xyPlotBusLoad.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
			
			// Set number of displayed ranges to 10
			xyPlotBusLoad.setRangeStep(XYStepMode.SUBDIVIDE, 11);
			
			// Set up the grid lines
			xyPlotBusLoad.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
			xyPlotBusLoad.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);
			xyPlotBusLoad.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 2, 1, 2}, 0));
			xyPlotBusLoad.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 2, 1, 2}, 0));
			
			// Don't display a legend
			xyPlotBusLoad.getLegendWidget().setVisible(false);

			// The series is drawn as a blue line with no vertex, fill or label formats, and the
			// stroke is widened to 3.
			final LineAndPointFormatter lineAndPointFormatterSeries = new LineAndPointFormatter(Color.rgb(51, 181, 229), null, null, null);
			Paint paintSeries = lineAndPointFormatterSeries.getLinePaint();
			paintSeries.setStrokeWidth(3);
			lineAndPointFormatterSeries.setLinePaint(paintSeries);
			
			// Set up the series containing the BusLoad
			busLoadSeries = new SimpleXYSeries("Bus Load");
			// The plot holds this series object, so the addLast and removeFirst calls in
			// BusLoadCalcTask show up on the next redraw.
			xyPlotBusLoad.addSeries(busLoadSeries, lineAndPointFormatterSeries);
			
			return LinearLayoutFragmentStatistics;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			viewCreated = true;
		}
		
		public boolean getViewCreatedStatus()
		{
			return viewCreated;
		}
	}
	
	/**
	 * Builds the Bitrate submenu with item ids of 48 + index, which are the characters '0' to '9',
	 * so onOptionsItemSelected can send the id as the command digit. For example, 250 kBit/sec is
	 * index 3, id 51, sent as '3'.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		SubMenu sub = menu.addSubMenu("Bitrate");
		for(int i=0; i<BITRATES_STRINGS.length; i++)
			sub.add(Menu.NONE, i + 48, i, BITRATES_STRINGS[i]);
		
	    sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	
		return true;
	}
	
	/**
	 * Ids for home and Menu.NONE return false. Any other id is treated as a bitrate item: it is
	 * written after 'B', turned back into an index into BITRATES_INT by subtracting 48, and its
	 * title goes into the subtitle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
	    if(item.getItemId() == android.R.id.home || item.getItemId() == Menu.NONE)
	    {
	        // Home not supported in action bar
	    	return false;
	    }
	    else
	    {
	    	// Send command to set bitrate 
	    	try
		    {	    	
	    		bufferedOutputStream.write('B');
	    		// write(int) sends the low byte, which here is the digit character itself.
	    		bufferedOutputStream.write(item.getItemId());
	    		bufferedOutputStream.flush();
	    	}
			catch(IOException e){ e.printStackTrace(); }
	    	
	    	// Store the selectedBaudrate
	    	selectedBaudrate.set(item.getItemId() - 48);
	    	
	    	// Modify subTitle
			synchronized(subTitle)
			{
				subTitle[0] = (String) item.getTitle();
			}
	    }
		return true;
	}
	
	/**
	 * Resend tab list. It creates the static adapter that onClickSendButton notifies when the sent
	 * list changes.
	 */
	public static class FragmentSentMsgs extends SherlockListFragment
	{
		private boolean viewCreated = false;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Retrieve the layout
			LinearLayout LinearLayoutFragmentSentMsgs = (LinearLayout) inflater.inflate(R.layout.fragment_sent_msgs, container, false);
			
			// Make an adapter giving it the data
	    	myBaseAdapterSent = new MyBaseAdapterSent(inflater);
	    	// Assign adapter to the listView
	    	setListAdapter(myBaseAdapterSent);
			
			return LinearLayoutFragmentSentMsgs;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			viewCreated = true;
		}
		
		public boolean getViewCreatedStatus()
		{
			return viewCreated;
		}
	}
	
	/**
	 * List adapter over SentMsgsList. Each row has a remove button and a resend button.
	 */
	static class MyBaseAdapterSent extends BaseAdapter
	{
		private LayoutInflater layoutInflater;

		public MyBaseAdapterSent(LayoutInflater inflater)
		{
			layoutInflater = inflater;
		}

		private class ViewHolder
		{
			TextView textLineSent1;
			TextView textLineSent2;
			TextView textLineSent3;
			Button buttonRemoveSent;
			Button buttonSendSent;			
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public int getCount()
		{
			return SentMsgsList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return SentMsgsList.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			GenericMessage tempGenericMessage;

			// General list item construction, we have the choice to create a new list item or reuse a previously instantiated one
			if(convertView == null)
			{
				// Instantiate a new list item layout
				convertView = layoutInflater.inflate(R.layout.list_element_sent, null);

				// Construct the viewHolder holding references to the individual elements of the row
				viewHolder = new ViewHolder();
				viewHolder.textLineSent1 = (TextView) convertView.findViewById(R.id.textLineSent1);
				viewHolder.textLineSent2 = (TextView) convertView.findViewById(R.id.textLineSent2);
				viewHolder.textLineSent3 = (TextView) convertView.findViewById(R.id.textLineSent3);
				viewHolder.buttonRemoveSent = (Button) convertView.findViewById(R.id.buttonRemoveSent);
				viewHolder.buttonSendSent = (Button) convertView.findViewById(R.id.buttonSendSent);
				
				// Set the onClickListener to remove the given list item
				viewHolder.buttonRemoveSent.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The position comes from the tag set at bind time, so a reused row
						// removes the entry it currently shows.
						int position = (Integer) v.getTag();
						// Removes the selected item from the SentMsgsList
						SentMsgsList.remove(position);
						myBaseAdapterSent.notifyDataSetChanged();
					}
				});
				
				// Set the onClickListener to resend the given list item
				viewHolder.buttonSendSent.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Resends the stored message unchanged and counts it. It traces it under
						// the same ring or linear rules as onClickSendButton, and the stored
						// entry's count and time are not updated.
						int position = (Integer) v.getTag();
						// Send the selected message
						SentMsgsList.get(position).SendMsg(bufferedOutputStream);
						NumSentMsgs.incrementAndGet();
						
						// Add the message to the traceBuffer if the according option is selected
						if(enableTraceSentMessages.get() == 1)
						{
							synchronized(RcvdSentMsgsList)
							{
								if(TraceBufferType.get() == 0)
								{
									// Ring Buffer
									if(RcvdSentMsgsList.size() >= TraceBufferLength)
										RcvdSentMsgsList.remove(0);
									
									// The stored list entry itself is added to the trace buffer.
									RcvdSentMsgsList.add(SentMsgsList.get(position));
									myBaseAdapterRcvdSent.notifyDataSetChanged();
								}
								else if(TraceBufferType.get() == 1)
								{
									// Linear Buffer
									if(RcvdSentMsgsList.size() < TraceBufferLength)
									{
										RcvdSentMsgsList.add(SentMsgsList.get(position));
										myBaseAdapterRcvdSent.notifyDataSetChanged();
									}
								}
							}	
						}
					}
				});
				
				// Bind the viewHolder to the convertView
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();
			// Row views are reused, so the buttons take the position they show now
			viewHolder.buttonRemoveSent.setTag(position);
			viewHolder.buttonSendSent.setTag(position);
			
			// Compose the content of the ListElement
			// ---------------------------------------------------------------------------
			tempGenericMessage = SentMsgsList.get(position);
			viewHolder.textLineSent1.setText(tempGenericMessage.GetCANIdString() + "   " + tempGenericMessage.GetCANMsgTypeString());
			viewHolder.textLineSent2.setText(tempGenericMessage.GetMsgDataString());
			viewHolder.textLineSent3.setText(tempGenericMessage.GetMsgTimeString() + "   " + Long.toString(tempGenericMessage.GetCount()) + "   " + tempGenericMessage.GetMsgPeriodTimeString());
			
			return convertView;
		}
	}
	

	/**
	 * Clamps the ID text to the standard (0x7FF) or extended (0x1FFFFFFF) maximum and rewrites it
	 * as upper-case hex without leading zeros, moving the cursor to the end when the text changes.
	 * For example, standard "800" (2048) becomes "7FF", and "07" becomes "7".
	 */
	static void etIDCheck()
	{
		long tempMax;
		
		if(chbExtended.isChecked())
			tempMax = 0x1FFFFFFF;
		else
			tempMax = 0x7FF;
		
		long tempValue = 0;
		String tempValueString = etID.getText().toString();
		
		// Empty text leaves tempValue at 0, so the field is rewritten to "0".
		if(tempValueString.length() >= 1)
			tempValue = Long.parseLong(tempValueString, 16);

		// tempMax now holds the smaller of the entered value and the maximum.
		if(tempValue < tempMax)
			tempMax = tempValue;
			
		// Rewrites only when the text differs from the canonical form, which is what stops the
		// text watcher from re-entering.
		if(!tempValueString.equals(Long.toHexString(tempMax).toUpperCase(Locale.ENGLISH)))
		{
			etID.setText(Long.toHexString(tempMax).toUpperCase(Locale.ENGLISH));
			etID.setSelection(etID.getText().length());
		}
	}
	
	/**
	 * Builds a frame from the Send tab and traces it, then merges it into SentMsgsList by info
	 * word, length and data. It writes the frame to the socket, counts it, and jumps to the Resend
	 * tab if that option is checked.
	 */
	public void onClickSendButton(View view)
	{
    	// Read the properties of the CAN message the user entered and add it to the SentMsgsList
		long MsgTimeMs = getTimeInMillisAfterMidnight();
		long MsgInfo = 0;
		short MsgDataLen;
		short[] MsgDataBytes = new short[8];
		
		// Set the InfoBits
		// ---------------------------------------------------------------------------
		if(chbExtended.isChecked() == false)
			MsgInfo |= 0x20000000;
		// The ID is parsed as hex and ORed in below the flag. etIDCheck keeps it at most
		// 0x1FFFFFFF, so it stays clear of bit 0x20000000; for example, standard ID 123 gives info
		// 0x20000123. A remote frame uses length 0xFF, and each empty data field stays 0.
		MsgInfo|=Integer.parseInt(etID.getText().toString(), 16);
		
		// Set the length
		if(chbRemote.isChecked() == false)
			MsgDataLen = (short) sbLength.getProgress();
		else
			MsgDataLen = 0xFF;
		
		// Set the DataBytes
		// ---------------------------------------------------------------------------
		// A cleared field counts as 00
		for(int i = 0; i <= 7; i++)
			if(etDataList[i].getText().length() >= 1)
				MsgDataBytes[i] = Short.parseShort(etDataList[i].getText().toString(), 16);

		// Compose the resulting message object
		GenericMessage sendGenericMessage = new GenericMessage(MsgTimeMs, MsgInfo, MsgDataLen, MsgDataBytes);
		
		// Add message to the traceList of traced messages
		if(enableTraceSentMessages.get() == 1)
		{
			// Same ring and linear rules as the receive path.
			synchronized(RcvdSentMsgsList)
			{
				if(TraceBufferType.get() == 0)
				{
					// Ring Buffer
					if(RcvdSentMsgsList.size() >= TraceBufferLength)
						RcvdSentMsgsList.remove(0);
					
					RcvdSentMsgsList.add(sendGenericMessage);
					myBaseAdapterRcvdSent.notifyDataSetChanged();
				}
				else if(TraceBufferType.get() == 1)
				{
					// Linear Buffer
					if(RcvdSentMsgsList.size() < TraceBufferLength)
					{
						RcvdSentMsgsList.add(sendGenericMessage);
						myBaseAdapterRcvdSent.notifyDataSetChanged();
					}
				}
			}
		}
		
		// Search the list of sent messages for a matching list element 
		synchronized(SentMsgsList)
		{
			// Same merge as for received frames: a match updates the existing entry's time, and
			// otherwise a copy of the frame is appended.
			boolean MessageUpdated = false;
			GenericMessage tempGenericMessage;
			
			for(int i=0; i<SentMsgsList.size(); i++)
			{
				tempGenericMessage = SentMsgsList.get(i);
				
				if(tempGenericMessage.GetInfo() == MsgInfo && tempGenericMessage.GetLen() == MsgDataLen)
				{
					// ID and length are equal
					
					// Go through and check all DataBytes to see if they are equal too
					boolean DataBytesEqual = true;
					if(tempGenericMessage.GetLen() != 0xFF && tempGenericMessage.GetLen() > 0)
					{
						for(int j = 0; j < tempGenericMessage.GetLen(); j++)
							if(tempGenericMessage.GetDataByte(j) != MsgDataBytes[j])
								DataBytesEqual = false;
					}
					
					if(DataBytesEqual)
					{
						// All DataBytes are equal, update the existing entry
						tempGenericMessage.Update(MsgTimeMs);
						myBaseAdapterSent.notifyDataSetChanged();
						MessageUpdated = true;
					}
				}
				if(MessageUpdated)
					break;
			}
			if(!MessageUpdated)
			{
				// add the message to the list and notify
				SentMsgsList.add(new GenericMessage(MsgTimeMs, MsgInfo, MsgDataLen, MsgDataBytes));
				myBaseAdapterSent.notifyDataSetChanged();
			}
		}
		
		// Send the message to the TCP socket
		sendGenericMessage.SendMsg(bufferedOutputStream);
		
		// Increase the MsgCount 
		NumSentMsgs.incrementAndGet();
		
		// Check the GoToResendCheckbox
		if(chbGoToResend.isChecked())
		{
			// Page 2 is the Resend tab, the third fragment added in onCreate.
			viewPager.setCurrentItem(2);
		}
	}

	/**
	 * Milliseconds since local midnight today, for example 13:05:00.250 gives 47,100,250. On a
	 * regular day the value stays below 86,400,000 and fits in the 4 bytes of the 'T' command.
	 */
	static long getTimeInMillisAfterMidnight()
	{
		Calendar now = Calendar.getInstance();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		
		return now.getTimeInMillis() - midnight.getTimeInMillis();
	}
	
	/**
	 * Serves the fixed fragment list to the ViewPager and titles each page from CONTENT in upper
	 * case, so page 3 is "TRACE".
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter
	{
		private final List<Fragment> fragments;
		
		public MyFragmentPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments)
		{
			super(fragmentManager);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position)
		{
			return this.fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return this.fragments.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			return CONTENT[position % CONTENT.length].toUpperCase(Locale.ENGLISH);
		}
	}
	
	/**
	 * Returns the application context captured in onCreate, or null before the first onCreate.
	 */
	public static Context getAppContext()
	{
		return CANBus_Analyzer_Activity.context;
	}
}
