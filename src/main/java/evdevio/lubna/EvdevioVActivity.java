package evdevio.lubna;

import android.app.TabActivity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EvdevioVActivity extends TabActivity
{
	// Read & save
	EditText EditTextServerIP;
	EditText EditTextRefreshInterval;
	ProgressBar RefreshProgressBar;
	Button ButtonAutoRefresh;
	TableLayout dataTableLayout;
	// Settings
	String serverIP = "192.168.1.1";
	/**
	 * Refresh period in seconds; RefreshTask multiplies it by 10 because the timer ticks every 100
	 * ms.
	 */
	int refreshInterval = 10;
	String autoRefreshON = "Auto Refresh - ON"; 
	String autoRefreshOFF = "Auto Refresh - OFF";
	/**
	 * Text of the last page shown; it starts empty, so the first page with content always counts
	 * as new and is displayed.
	 */
	String lastPageData = "";
	/**
	 * Errors counted since auto refresh was last switched on; a successful load does not reset it.
	 */
	int pageLoadErrorCount = 0;
	int stopByErrosCount = 5;
	EvdevioVActivity activity = this;
	/**
	 * True while refreshTimer is running; toggleAutoRefresh is the only method that changes it.
	 */
	Boolean autoRefresh = false;
	// Functionality
	DefaultHttpClient client;
	String pageData;
	TabHost tabHost;
	/**
	 * A new Timer is made each time auto refresh starts, because a cancelled Timer cannot schedule
	 * again.
	 */
	Timer refreshTimer;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Resource object to get Drawables
        Resources res = getResources();
        // Reusable TabSpec for each tab
        TabHost.TabSpec spec1;
        TabHost.TabSpec spec2;
        
        // The activity TabHost
        tabHost = getTabHost(); 
    
        // Create tab 1
        spec1 = tabHost.newTabSpec("Tab 1");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("",res.getDrawable(R.drawable.icon));
        // Create tab 2
        spec2 = tabHost.newTabSpec("Tab 2");
        spec2.setIndicator("",res.getDrawable(R.drawable.settings));
        spec2.setContent(R.id.tab2);
        //Add Tabs to tabs
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        // UI setup (find views)
        EditTextServerIP=(EditText)findViewById(R.id.editTextServerIP);
        EditTextRefreshInterval=(EditText)findViewById(R.id.editTextRefreshInterval);
        RefreshProgressBar=(ProgressBar)findViewById(R.id.refreshProgressBar);
        ButtonAutoRefresh=(Button)findViewById(R.id.buttonAutoRefresh);
        dataTableLayout=(TableLayout)findViewById(R.id.dataTableLayout);
        // Recover saved settings
        loadSettings();
        // Update UI with recover data
        settingsToUi();
        // Register tab change event
        tabHost.setOnTabChangedListener(AppOnTabChangeListener);
        
        // A single client is shared by every loader thread, so it takes its connections from a
        // thread safe pool instead of the default single connection.
        DefaultHttpClient defaultClient = new DefaultHttpClient();
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(defaultClient.getParams(), defaultClient.getConnectionManager().getSchemeRegistry()), defaultClient.getParams());
    }
    
    public void textToast (String textToDisplay, int duration)
    {
    	Toast.makeText(activity, textToDisplay, duration).show();
    }
    
    public void textToast (String textToDisplay)
    {
    	Toast.makeText(activity, textToDisplay, Toast.LENGTH_SHORT).show();
    }
    
    private void settingsToUi()
    {
    	EditTextServerIP.setText(serverIP);
    	EditTextRefreshInterval.setText(Integer.toString(refreshInterval));
    }
    
    private void loadSettings()
    {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        serverIP = settings.getString("ServerIP", serverIP);
        refreshInterval = settings.getInt("RefreshInterval", refreshInterval);
    }
    
    private void saveSettings()
    {
    	// Save user preferences. We need an Editor object to
        // make changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ServerIP", serverIP);
        editor.putInt("RefreshInterval", refreshInterval);
        // Commit the edits!
        editor.commit();
    }
    
    public static final String PREFS_NAME = "EvdevioV";
    
    @Override
	protected void onStop() 
	{
		super.onStop();
		// Settings are saved whenever the activity leaves the screen, so values applied in this
		// session survive a process kill.
		saveSettings();
	};
    
    @Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Stop the timer, else it keeps loading data for the closed activity.
		if (autoRefresh == true)
			toggleAutoRefresh();
	}
    
    private TabHost.OnTabChangeListener AppOnTabChangeListener = new TabHost.OnTabChangeListener()
    {
        public void onTabChanged(String tab)
        {
    			// Switching to the settings tab refills the fields from the current settings,
    			// dropping any edits that were never applied.
    			if (tab == "Tab 2")
    			{
    				settingsToUi();
    			}
        }
    };
    
    /**
     * Created on the main thread, so its messages from the load thread are handled there and may
     * touch views; what 0 means the page is in pageData, any other value means it failed.
     */
    private Handler dataLoadFinishedHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	if (msg.what == 0) // All right
        	{
        		showLoadedData();
        	}
        	else // Error
        	{
        		textToast("Error while loading Data !\nPlease check settings tab ...", Toast.LENGTH_LONG);
        		// With stopByErrosCount at 5, errors one to five raise the count from 0 to 5, and
        		// the sixth error counted since auto refresh started switches it off.
        		if (autoRefresh == true && pageLoadErrorCount >= stopByErrosCount)
        		{
        			toggleAutoRefresh();
        		}
        		else 
        		{
        			pageLoadErrorCount++;
        		}
        	}
        }
    };
    
    /**
     * Moves the timer's refresh request from the Timer thread onto the main thread before starting
     * a load.
     */
    private Handler refreshTimeHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	loadAndShowData();
        }
    };
    
	/**
	 * Runs every 100 ms and counts ticks, so it also drives the progress bar toward the next
	 * refresh.
	 */
	class RefreshTask extends TimerTask
	{
		int time = 0;
		/**
		 * Fixed when the task is built, so a new interval takes effect only after auto refresh is
		 * restarted. For example, 10 seconds gives 100 ticks.
		 */
		int finallTime = refreshInterval * 10;
        public void run() 
        {
        	time ++;
        	// A refresh is requested on every finallTime-th tick, not at start. With 100 ticks the
        	// first load comes after 10 seconds, and time goes back to 0.
        	if (time == finallTime)
        	{
        		time = 0;
        		refreshTimeHandler.sendEmptyMessage(0);
        	}
        	RefreshProgressBar.setProgress(time);
        }
	}
	
	public void showLoadedData()
    {
		// Compares the text fetched by loadData with the last page shown; identical text leaves
		// the table untouched and shows no toast.
		if (lastPageData.compareTo(pageData) != 0) // generate new UI only when new data have been downloaded
		{
			// Saved before parsing, so a page that fails to parse is not parsed or reported again
			// until its text changes.
			lastPageData = pageData;
			
			textToast("New data loaded !");
			
			try
			{
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        // Refuse DOCTYPE declarations and entity expansion where the parser supports it
		        try
		        {
		        	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        }
		        catch (Exception ignored) {}
		        factory.setExpandEntityReferences(false);
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        InputStream is = new ByteArrayInputStream(pageData.getBytes("UTF-8"));
		        Document dom = builder.parse(is);
		        // The root element must be named Data; any other root is rejected and the old
		        // table is kept.
		        if( dom.getDocumentElement().getNodeName().compareTo("Data") != 0 )
		        {
					throw new Exception("Unknown root element \"" + dom.getDocumentElement().getNodeName() + "\" !");
		        }
		        // Collects every Row element in document order, at any depth under the root.
		        NodeList rowsList = dom.getElementsByTagName("Row");
		        if( rowsList.getLength() <= 0 )
		        {
					throw new Exception("No data !");
		        }
		        else
		        {
		        	// New data downloaded ...
		        	dataTableLayout.removeAllViews();
		        	for (int rowIndex = 0; rowIndex < rowsList.getLength(); rowIndex++)
		        	{
		        		// Create line
		        		TableRow dataRow = new TableRow(this);
		        		Node rowNode = rowsList.item(rowIndex);
		        	    if( rowNode.getNodeType() == Node.ELEMENT_NODE )
		        	    {
			        		NodeList  colsList = rowNode.getChildNodes();
			        		for (int colIndex = 0; colIndex < colsList.getLength() ; colIndex++)
			        		{
			        			// Create new column
			        			Node colNode = colsList.item(colIndex);
			        	        // Only element children become cells, so whitespace text between
			        	        // tags is skipped. For example, <Row><A>1</A><B>2</B></Row> gives
			        	        // one row with cells "1" and "2".
			        	        if( colNode.getNodeType() == Node.ELEMENT_NODE )
			        	        {
				        			TextView dataText = new TextView(this);
				        			dataText.setText(colNode.getTextContent());
				    				dataText.setPadding(3, 3, 3, 5);		        		
				        			dataRow.addView(dataText);
			        	        }
			        		}
		        	    }
		        		// A Row with no element children still adds an empty row.
		        		dataTableLayout.addView(dataRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));	        		
		        	}
		        }
			}
			catch (Exception e)
			{
				// Invalid XML
				textToast("Error while parsing data !\n" + e.toString());
			}
		}
    }
	
    public void loadData()
    {
    	// The network call runs off the main thread; the result reaches the UI only through
    	// dataLoadFinishedHandler.
    	Thread loadThread = new Thread(new Runnable()
    	{	
    		public void run()
    	 	{
    			try 
    	        {
    	        	HttpGet request = new HttpGet();
    	        	request.setURI(new URI("http://" + serverIP + "/XML/"));
    	        	HttpResponse response = client.execute(request);
    	        	StatusLine status = response.getStatusLine();
    	        	if (status.getStatusCode() == HttpStatus.SC_OK)
    	        	{
    		            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    		            StringBuffer sb = new StringBuffer("");
    		            String line = "";
    		            // Lines are joined with the platform separator, so the stored text can
    		            // differ from the raw bytes in line endings.
    		            String NL = System.getProperty("line.separator");
    		            try
    		            {
    		            	while ((line = in.readLine()) != null)
    		            		sb.append(line + NL);
    		            }
    		            finally
    		            {
    		            	in.close();
    		            }
    		            // pageData is set before message 0 is sent, so showLoadedData sees this
    		            // page when it handles that message.
    		            pageData = sb.toString();
    		            dataLoadFinishedHandler.sendEmptyMessage(0);
    	        	}
    	        	else
    	        	{
    	        		// Read the rest of the answer so that its connection goes back to the pool.
    	        		if (response.getEntity() != null)
    	        			response.getEntity().consumeContent();
    	      	      dataLoadFinishedHandler.sendEmptyMessage(1);
    	        	}
    	        }
    			catch(Exception e)
    			{
    				Log.v("CS", e.toString());
    				// Any failure, including a malformed URI built from serverIP, is reported the
    				// same way as a non-200 status.
    				dataLoadFinishedHandler.sendEmptyMessage(1);
    			}
    	 	}
    	 });
    	loadThread.start();
    }
    
    /**
     * Only starts the load; the table is updated later, when dataLoadFinishedHandler handles the
     * result.
     */
    public void loadAndShowData()
    {
    	loadData();
    }
    
    public void buttonRefreshClick(View view)
    {
    	loadAndShowData();
    }
    
    public void toggleAutoRefresh()
    {
    	if (autoRefresh == true)
    	{
    		refreshTimer.cancel();
    		refreshTimer.purge();
    		autoRefresh = false;
    		ButtonAutoRefresh.setText(autoRefreshOFF);
    		RefreshProgressBar.setProgress(0);
    	}
    	else
    	{
    		// Ticks run from 1 to finallTime - 1 before resetting to 0, so this maximum lets the
    		// bar fill just before each refresh.
    		RefreshProgressBar.setMax(refreshInterval * 10 - 1);
    		refreshTimer = new Timer();
    		// Each auto-refresh session starts with a fresh error count.
    		pageLoadErrorCount = 0;
    		refreshTimer.schedule(new RefreshTask(), 0, 100);
    		autoRefresh = true;
    		ButtonAutoRefresh.setText(autoRefreshON);
    	}
    }
    
    public void buttonAutoRefreshClick(View view)
    {
    	toggleAutoRefresh();
    }
    
    /**
     * arg1 carries the outcome code set by testConnectionClick and obj carries the exception text;
     * codes outside 0 to 3 are ignored.
     */
    private Handler connectionTestResult = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
    	{    		
    		switch (msg.arg1)
    		{
				case 0: // All right
				{
					textToast("Connection test sucessful !", Toast.LENGTH_LONG);
				}
				break;
				case 1: // UnknownHostException
				{
					textToast("Connection error :\nUnknown host !\n" + msg.obj, Toast.LENGTH_LONG);
				}
				break;
				case 2: // IOException
				{
					textToast("Connection error :\nCouldn't get connection to " + serverIP + " !\n" + msg.obj, Toast.LENGTH_LONG);
				}
				break;
				case 3: // Unknown
				{
					textToast("Connection error :\nUnknown error !\n" + msg.obj, Toast.LENGTH_LONG);
				}
				break;
	    		default:
	    			break;
    		}
		}
	};
    
    public void testConnectionClick(View view)
    {
    	new Thread(new Runnable() 
    	{
	    	public void run()
	    	{
	        	// One Message is filled and sent from whichever branch runs.
	        	Message msg = new Message();
	    		try
				{
					Socket testSocket = new Socket();
				    // Uses the text in the address field rather than serverIP, so it tests what is
				    // typed even before it is applied; the port is fixed at 80 and the connect
				    // timeout is 10 seconds.
				    SocketAddress sockaddr = new InetSocketAddress(EditTextServerIP.getText().toString(), 80);
				    testSocket.connect(sockaddr, 10000);
		 			testSocket.close();
		 			msg.arg1 = 0;
		 			connectionTestResult.sendMessage(msg);
				}
	    		catch (UnknownHostException e)
	    		{
	    			msg.arg1 = 1;
	    			msg.obj = e.toString();
		 			connectionTestResult.sendMessage(msg);
	    		}
				catch (IOException e)
				{
					msg.arg1 = 2;
					msg.obj = e.toString();
		 			connectionTestResult.sendMessage(msg);
				}
				catch (Exception e)
				{
					msg.arg1 = 3;
					msg.obj = e.toString();
		 			connectionTestResult.sendMessage(msg);
				}
	 		}
		}).start();
    }
    
    public void applayClick(View view)
    {
    	// Stop timer of it's running for safety reasons ...
    	if (autoRefresh == true)
			toggleAutoRefresh();
    	
    	// Apply application settings
    	String oldIP = serverIP;
    	serverIP = EditTextServerIP.getText().toString();
    	String intervalText = EditTextRefreshInterval.getText().toString();
    	int interval = 0;
    	// Text that does not parse leaves interval at 0.
    	try {interval = Integer.parseInt(intervalText);} catch (Exception e) {}
    	// Intervals under 4 seconds become 4. For example, "2" gives 4, "abc" gives 0 and then 4,
    	// and "15" stays 15.
    	if (intervalText == "" || interval < 4)
    		interval = 4;
    	refreshInterval = interval;
    	saveSettings();
    	// Writes the clamped interval back into the field, so the user sees the value actually in
    	// use.
    	settingsToUi();
    	// The connection is tested only when the address has changed; the test reads the field,
    	// which now holds the applied address.
    	if (serverIP.compareTo(oldIP) != 0)
    		testConnectionClick(null);
    }
    
    public void discartClick(View view)
    {
    	// Drops unapplied edits by refilling the fields from the current settings.
    	settingsToUi();
    }
}
