/*
 * Drives EvdevioVActivity under Robolectric against a local HTTP server that answers every path
 * under /XML/ with the current status, body and delay fields and counts each request. setUp starts
 * that server, builds the activity and then points its serverIP at the server's port, so every
 * load goes to the local server unless a test changes the address. Loads run on worker threads and
 * post their results to the main looper, which Robolectric runs only when idled, so tests wait
 * with waitFor or settle, which sleep and then idle it. Toasts and the table rows show the outcome
 * of each load.
 */
package evdevio.lubna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvdevioVActivityTest
{
	/**
	 * The second row has a single cell, so a test can check that each row gets only as many cells
	 * as its XML gives.
	 */
	static final String TWO_ROWS = "<Data><Row><Cell>Temp</Cell><Cell>21</Cell></Row><Row><Cell>Hum</Cell></Row></Data>";
	HttpServer server;
	/**
	 * The server's thread reads these three fields on each request, hence volatile; a test may
	 * change them between loads or while one is running.
	 */
	volatile int status = 200;
	volatile String body = TWO_ROWS;
	volatile int delay = 0;
	AtomicInteger requests = new AtomicInteger();
	ActivityController<EvdevioVActivity> controller;
	EvdevioVActivity activity;

	@Before
	public void setUp() throws Exception
	{
		// The data device, served on 127.0.0.1 at a free port
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/XML/", exchange ->
		{
			// Counted before the delay, so a test can see that a request arrived while its answer
			// is still held back.
			requests.incrementAndGet();
			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException e) {}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		start();
		activity.serverIP = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		// Turns auto refresh off if a test left it on, before the server goes away.
		if (activity.autoRefresh)
			activity.toggleAutoRefresh();
		server.stop(0);
	}

	void start()
	{
		controller = Robolectric.buildActivity(EvdevioVActivity.class).setup();
		activity = controller.get();
	}

	/** Runs what the worker threads post to the UI thread until done holds, for 5 s at most. */
	void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// 100 rounds of 50 ms give the 5 s limit; the condition is checked before each sleep, and
		// the final assert fails the test if time ran out.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Gives a worker thread time to post what it would, then runs it. */
	void settle() throws InterruptedException
	{
		// Used where the expected outcome is that nothing more happens, so there is no condition
		// to wait for.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitForToast(String start) throws InterruptedException
	{
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
	}

	void refresh(String expectedToast) throws InterruptedException
	{
		// Waiting for the count to rise first stops an older toast with the same text from passing
		// the check.
		int toasts = ShadowToast.shownToastCount();
		activity.buttonRefreshClick(null);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		waitForToast(expectedToast);
	}

	String cell(int row, int col)
	{
		return ((TextView)((TableRow)activity.dataTableLayout.getChildAt(row)).getChildAt(col)).getText().toString();
	}

	String field(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTwoTabsAndDefaultSettings()
	{
		int[][] tabs = {{R.id.tab1, R.drawable.icon}, {R.id.tab2, R.drawable.settings}};
		for (int tab = 0; tab < 2; tab++)
		{
			ShadowTabSpec spec = shadowOf(shadowOf(activity.getTabHost()).getSpecByTag("Tab " + (tab + 1)));
			assertEquals(tabs[tab][0], spec.getContentViewId());
			assertEquals(tabs[tab][1], shadowOf(spec.getIndicatorIcon()).getCreatedFromResId());
		}
		assertEquals("192.168.1.1", field(R.id.editTextServerIP));
		assertEquals("10", field(R.id.editTextRefreshInterval));
	}

	@Test
	public void refreshShowsRowsAndCells() throws Exception
	{
		refresh("New data loaded !");
		assertEquals(2, activity.dataTableLayout.getChildCount());
		assertEquals("Temp", cell(0, 0));
		assertEquals("21", cell(0, 1));
		assertEquals("Hum", cell(1, 0));
		assertEquals(1, ((TableRow)activity.dataTableLayout.getChildAt(1)).getChildCount());
	}

	@Test
	public void badDataIsReportedAndSameDataIsNotRenderedAgain() throws Exception
	{
		body = "<Other><Row><Cell>x</Cell></Row></Other>";
		// The root element must be Data, and a Data element with no rows is rejected too.
		refresh("Error while parsing data !\njava.lang.Exception: Unknown root element \"Other\"");
		body = "<Data></Data>";
		refresh("Error while parsing data !\njava.lang.Exception: No data !");
		assertEquals(0, activity.dataTableLayout.getChildCount());
		body = TWO_ROWS;
		refresh("New data loaded !");
		Object firstRow = activity.dataTableLayout.getChildAt(0);
		int toasts = ShadowToast.shownToastCount();
		// Compared by reference below: each fetch stores a new String even when its text is equal.
		String firstPage = activity.pageData;
		activity.buttonRefreshClick(null);
		waitFor(() -> activity.pageData != firstPage);
		settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Same row object and no new toast: the identical page was fetched but the table was not
		// rebuilt.
		assertTrue(firstRow == activity.dataTableLayout.getChildAt(0));
	}

	@Test
	public void goodAnswerAfterNon200sAndOverlappingRefreshesIsShown() throws Exception
	{
		status = 500;
		refresh("Error while loading Data !");
		refresh("Error while loading Data !");
		status = 200;
		refresh("New data loaded !");
		assertEquals("Temp", cell(0, 0));
		// A second refresh while the first still waits for its answer: both loads succeed
		body = "<Data><Row><Cell>Wind</Cell></Row></Data>";
		// The first request is held 500 ms; delay returns to 0 only after the first request has
		// been counted, so the second is answered at once and finishes first.
		delay = 500;
		activity.buttonRefreshClick(null);
		waitFor(() -> requests.get() == 4);
		activity.buttonRefreshClick(null);
		delay = 0;
		waitFor(() -> requests.get() == 5);
		settle();
		// Only the two 500 answers count; the three successful loads neither raised nor reset the
		// count.
		assertEquals(2, activity.pageLoadErrorCount);
		assertEquals("Wind", cell(0, 0));
	}

	@Test
	public void autoRefreshReloadsOnTimerAndToggles() throws Exception
	{
		activity.refreshInterval = 1;
		activity.buttonAutoRefreshClick(null);
		assertEquals("Auto Refresh - ON", activity.ButtonAutoRefresh.getText().toString());
		waitForToast("New data loaded !");
		// The only request came from the timer, not from a click.
		assertEquals(1, requests.get());
		assertEquals("Temp", cell(0, 0));
		activity.buttonAutoRefreshClick(null);
		assertEquals("Auto Refresh - OFF", activity.ButtonAutoRefresh.getText().toString());
		// Closing the activity stops the timer: no reload comes after the interval
		activity.buttonAutoRefreshClick(null);
		controller.pause().stop().destroy();
		// About 1.6 s in all, more than the interval of 1 set above.
		for (int wait = 0; wait < 8; wait++)
			settle();
		assertEquals(1, requests.get());
	}

	@Test
	public void autoRefreshTurnsOffAfterMoreThanFiveErrors() throws Exception
	{
		// No server at that port
		server.stop(0);
		activity.buttonAutoRefreshClick(null);
		// Auto refresh is still on before each of six failed loads and off after the sixth.
		for (int error = 1; error <= 6; error++)
		{
			assertTrue(activity.autoRefresh);
			refresh("Error while loading Data !");
		}
		assertEquals(false, activity.autoRefresh);
		assertEquals("Auto Refresh - OFF", activity.ButtonAutoRefresh.getText().toString());
	}

	@Test
	public void testConnectionSucceeds() throws Exception
	{
		// A bound ServerSocket completes connections into its backlog without accept being called,
		// which is enough for the connection test.
		try (ServerSocket device = new ServerSocket(80, 1, InetAddress.getLoopbackAddress()))
		{
			activity.EditTextServerIP.setText("127.0.0.1");
			activity.testConnectionClick(null);
			waitForToast("Connection test sucessful !");
		}
	}

	@Test
	public void testConnectionReportsUnknownHostAndRefusal() throws Exception
	{
		// The .invalid top-level domain is reserved and never resolves.
		activity.EditTextServerIP.setText("no-such-host.invalid");
		activity.testConnectionClick(null);
		waitForToast("Connection error :\nUnknown host !");
		// Nothing listens on port 80
		activity.EditTextServerIP.setText("127.0.0.1");
		activity.testConnectionClick(null);
		waitForToast("Connection error :\nCouldn't get connection to ");
	}

	@Test
	public void applyFloorsIntervalSavesAndTestsChangedAddress() throws Exception
	{
		// Differs from the address entered below, so apply sees a changed address and runs the
		// connection test.
		activity.serverIP = "192.168.1.1";
		activity.buttonAutoRefreshClick(null);
		activity.EditTextServerIP.setText("127.0.0.1");
		activity.EditTextRefreshInterval.setText("2");
		activity.applayClick(null);
		assertEquals(false, activity.autoRefresh);
		// An entered interval of 2 is raised to 4 on apply and stored as 4.
		assertEquals("4", field(R.id.editTextRefreshInterval));
		SharedPreferences prefs = activity.getSharedPreferences("EvdevioV", Context.MODE_PRIVATE);
		assertEquals("127.0.0.1", prefs.getString("ServerIP", null));
		assertEquals(4, prefs.getInt("RefreshInterval", 0));
		// Matches both the success and the error toast; only that a test ran is checked.
		waitForToast("Connection");
		// The same address again runs no test
		int toasts = ShadowToast.shownToastCount();
		activity.applayClick(null);
		settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void discardRestoresAppliedValues()
	{
		activity.EditTextServerIP.setText("127.0.0.2");
		activity.EditTextRefreshInterval.setText("7");
		activity.discartClick(null);
		// Discard copies the applied values, not the defaults, back into the fields, so the field
		// shows the local server's address and port.
		assertEquals(activity.serverIP, field(R.id.editTextServerIP));
		assertEquals("10", field(R.id.editTextRefreshInterval));
	}

	@Test
	public void settingsAreShownOnTabChangeAndKeptAcrossStop()
	{
		activity.refreshInterval = 7;
		activity.EditTextRefreshInterval.setText("9");
		// Switching tabs refills the fields from the applied values, dropping the unapplied 9.
		activity.getTabHost().setCurrentTabByTag("Tab 2");
		assertEquals("7", field(R.id.editTextRefreshInterval));
		String applied = activity.serverIP;
		controller.pause().stop().destroy();
		// The new activity shows the values the closed one held, so they survive the pause, stop
		// and destroy sequence.
		start();
		assertEquals(applied, field(R.id.editTextServerIP));
		assertEquals("7", field(R.id.editTextRefreshInterval));
	}
}
