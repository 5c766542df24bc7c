package com.zalnobex.ibeacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.altbeacon.bluetooth.BluetoothCrashResolver;

/**
 * Android plugin to provide scanning and interpretation of iBeacons for Unity.
 * 
 * Unity C# API:
 * // init BeaconService and it will start & repeat actual scanning, 
 * public void Init(bool logging) {}
 *
 * // stop BeaconService from scanning
 * public void Stop() {}
 * 
 * // request bluetooth enable, if it is currently off
 * public void EnableBluetooth() {}
 * 
 * // sends results back as ';'-separated Beacon.toString() entries
 * public void RangeBeacons(String beacondata) {}
 * 
 * // sends current status of the BluetoothService back
 * public void ReportBluetoothStateChange(String state) {}
 * 
 */
public class BeaconService extends PluginBase {

	private boolean logging = false;
	
	/**
	 * Keyed by device address, so each device keeps only its latest reading per scan window.
	 */
	private HashMap<String, Beacon> beacons = new HashMap<String, Beacon>(); // beacon objects go here, initially as a map for uniqueness
	private Handler handler;                // Handler elements are used to plan scanning actions
    /**
     * Length of each scan window in milliseconds. With the 1000 ms pause below, one full cycle
     * takes about 2 seconds.
     */
    private final int SCAN_PERIOD = 1000;   // Stops scanning after 1 second. 
    private BluetoothAdapter bluetoothAdapter; // Bluetooth adapter for the application

    private boolean scanning; // scanning status
    
    private BluetoothCrashResolver bluetoothCrashResolver; // added to enable fixing the Android Bluetooth stack

    /**
     * Initializes & starts the BeaconService
     * @param loggingStatus
     */
    public void Init(final boolean loggingStatus) {
    	
    	logging = loggingStatus; // set class-wide logging to match initialized
    	
    	// register for Bluetooth state change (ON/OFF) notifications 
    	IntentFilter btStateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    	
    	// Must exist before scanning starts, because both the scan callback and the stop runnable
    	// call it.
    	bluetoothCrashResolver = new BluetoothCrashResolver(getActivity().getApplicationContext());
    	
    	getActivity().registerReceiver(btStateChangeReceiver, btStateChangeFilter);
    	
    	// The Handler binds to the UI thread's Looper. scanLeDevice dereferences handler, so Scan
    	// before Init throws NullPointerException.
    	runSafelyOnUiThread(new Runnable() {
    		  public void run() {    			  
    			  handler = new Handler(); // create UI Thread Handler to implement stopping scanning after defined period
    			  scanLeDevice(true); 	
    		  }
    	});
   
    	if (logging) { Log.i("UNITY_BEACON", "Initialized BeaconService"); }
        
    }
	
	
    /**
     * Stops the BeaconService
     */
    public void Stop() {
    	// Removing the pending callbacks also cancels the scheduled restart, which ends the cycle.
    	scanning = false;
    	
    	// stop scanning, if still running
    	if (getBluetoothAdapter() != null) {
	        getBluetoothAdapter().stopLeScan(leScanCallback);
	        if (handler != null) { // Prevent call on null handler
	        	handler.removeCallbacksAndMessages(null); // Remove all pending Handler operations
	        }
    	}
    }
	

    /**
     * Starts scanning, and then restarts the scan periodically until stopped
     */
    public void Scan() {
    	// Requires Init to have run first, since handler is created there.
    	scanLeDevice(true); // start scanning
    }
    
    
    /**
     * Checks if Bluetooth Low Energy is supported on the device
     * @return true, if BLE is supported
     */
    public boolean IsBLEFeatured(){
    	// The BLE scan APIs used here need API level 18.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        
        PackageManager packageManager = getActivity().getPackageManager();
        
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	return true;
        }
        
        return false;  
    }
    
    
    /**
     * Checks if Bluetooth is available in the system or not
     * @return true, if Bluetooth is available, to tell it apart from iOS situation which will always return true
     */
    public boolean IsBluetoothAvailable() {
    	if (getBluetoothAdapter() == null) {
    		return false;
    	}
    	return true;
    }
    
    
    /**
     * Checks if Bluetooth is currently turned on
     * @return true if Bluetooth is ON, false if OFF
     */
    public boolean IsBluetoothTurnedOn() {  	
    	// getBluetoothAdapter returns null below API 18 or when there is no adapter, so check
    	// IsBluetoothAvailable first.
    	return getBluetoothAdapter().isEnabled();
    }

    
    /**
     * Shows the Android dialog asking to turn Bluetooth on, returns right away
     * without actual knowledge if Bluetooth was switched on
     */
    public void EnableBluetooth() {
    	// There is no way to just put on BT, so HelperActivity starts the system request activity
    	HelperActivity._receiver = this;
    	Intent intent = new Intent(getActivity(), HelperActivity.class);
        // HelperActivity reports an accepted request, and btStateChangeReceiver the state change.
        getActivity().startActivity(intent);

    }
    

    /**
     * Checks if the BLE is available, and if so, starts scanning the environment
     * @param enable, true to start scanning
     */
    @SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
        if (enable) {
        	// The stop runnable is posted before the start attempt. Every failure path below calls
        	// removeCallbacksAndMessages, which cancels it so no rescan happens, and a scan that
        	// already runs removes it, so that the running window ends only once.
        	final Runnable stopScan = new Runnable() {
                @Override
                public void run() {

                    // Cleared so the next scanLeDevice call can start a new scan.
                    scanning = false;
                    getBluetoothAdapter().stopLeScan(leScanCallback);
                    bluetoothCrashResolver.stop();
                    
                    StringBuilder sb = new StringBuilder();
                    
                    // create and send to unity a string containing Beacon objects' .toString() representations
                    if (beacons != null) {
                    	if (!beacons.isEmpty()) {

                    		// Every entry is followed by ';', including the last one.
                    		Iterator<Map.Entry<String, Beacon>> it = beacons.entrySet().iterator();
                    		while (it.hasNext()) {
                    			Map.Entry<String, Beacon> pair = it.next();
                    			sb.append(pair.getValue().toString());
                    			sb.append(";");
                    		}
                    		// Unity gets no message at all when no beacons were found.
                    		UnitySendMessage("RangeBeacons", sb.toString());
                    		
                    	} 
                    	else {
                    		Log.i("UNITY_BEACON", "No beacons found");
                    	}
                    }
                    
                    // Cleanup to help GC
                    if (beacons != null) {
                    	beacons.clear(); }
                    // A late onLeScan recreates the map, and starting a scan always replaces it.
                    beacons = null;

                    // Repeat the scan after a pause, as it was on initialization
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            scanLeDevice(true);
                        }
                    }, 1000);
                    
                }
            };
            handler.postDelayed(stopScan, SCAN_PERIOD);
        
	        // Start scanning, if we have a valid BLE Adapter
            try {
            	if (getBluetoothAdapter() != null) {
            		if (getBluetoothAdapter().isEnabled()) {
            			
            			if (scanning) {
            				// Checking value to prevent concurrent scans, if this method is accidentally called by the user
            				Log.w("UNITY_BEACON", "Already scanning, no need to start another one");
            				handler.removeCallbacks(stopScan);
            			}
            			else {
            				scanning = true;
            				beacons = new HashMap<String, Beacon>();
            				getBluetoothAdapter().startLeScan(leScanCallback);
            				bluetoothCrashResolver.start();
            			}
            		}
            		else {
                		Log.w("UNITY_BEACON", "BluetoothAdapter is disabled");
                		
                		// prevent scanning start attempts until Bluetooth is enabled again
                		handler.removeCallbacksAndMessages(null);
                	}
            	}
            	else {
            		Log.w("UNITY_BEACON", "Bluetoothadapter is null for some reason");
            		handler.removeCallbacksAndMessages(null);
            	}            	
        	} catch (Exception e) {
        		// stop the scan cycle if scanning could not be started
        		Log.e("UNITY_BEACON", "Exceptions while starting to scan");
        		e.printStackTrace();
        		handler.removeCallbacksAndMessages(null);
        	}
        }
    }

    /**
     * Checks if Bluetooth is ready to be used with BLE and returns the BluetoothAdapter for future use.
     * @return
     */
    private BluetoothAdapter getBluetoothAdapter() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.w("UNITY_BEACON", "Android SDK Version insufficient for Bluetooth Low Energy");
            return null;
        }
        if (bluetoothAdapter == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter;
    }
    
    
    /**
     * LeScanCallback used for scanning and collecting beacon data from the environment
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
    	
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) { // scan record is the data record
        	
        	// Called for every scanned device, including devices that are not beacons.
        	bluetoothCrashResolver.notifyScannedDevice(device, leScanCallback);
        	
        	// Non-iBeacon records are dropped before parsing.
        	if (!Beacon.IsBeaconData(scanRecord)) { return; }
        	
        	Beacon beacon = new Beacon(scanRecord, rssi);
        	
        	// Results can arrive after the stop runnable set the map to null.
        	if (beacons == null) {
        		beacons = new HashMap<String, Beacon>(); // initialize map again if needed
            }
            beacons.put(device.getAddress(), beacon); // Use a map for now, so that each BT device-iBeacon pair adds a new unique row     
        }
        
    };
    
    /**
     * Creates a receiver for listening Bluetooth On/Off events
     */
    private final BroadcastReceiver btStateChangeReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
			    	
	    	if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	    		
	    		// Defaults to ERROR when the extra is missing, and ERROR sends nothing.
	    		int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		   		   
    			switch (adapterState) {
	    		
	    		// Codes sent to Unity: 5 = on, 4 = off, 1 = turning either way. HelperActivity
	    		// sends 3.
	    		case BluetoothAdapter.STATE_ON:
	    			// Notify Unity that Bluetooth was turned ON
	    			UnitySendMessage("ReportBluetoothStateChange", "5");
	    			break;
	    		case BluetoothAdapter.ERROR:

	    			break;
	    		case BluetoothAdapter.STATE_OFF:
	    			// Notify Unity that Bluetooth was turned OFF
	    			UnitySendMessage("ReportBluetoothStateChange", "4");
	    			break;
	    		case BluetoothAdapter.STATE_TURNING_OFF:
	    			// Notify Unity that Bluetooth is turning OFF
	    			UnitySendMessage("ReportBluetoothStateChange", "1");
	    			break;
	    		case BluetoothAdapter.STATE_TURNING_ON:
	    			// Notify Unity that Bluetooth is turning ON
	    			UnitySendMessage("ReportBluetoothStateChange", "1");
	    			break;
	    		}
	    	}
    	}
    };
}
