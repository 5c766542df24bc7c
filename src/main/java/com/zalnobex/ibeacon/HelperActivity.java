/*
 * Shows the system dialog asking the user to turn Bluetooth on, reports an accepted request to
 * Unity as "3" through _receiver, then closes itself.
 */
package com.zalnobex.ibeacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class HelperActivity extends Activity {
	public static final int START_BLUETOOTH_DIALOG = 114;
	/**
	 * Set by BeaconService.EnableBluetooth before it starts this activity; gets the user's answer.
	 */
	public static BeaconService _receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Helper", "Helping");
		
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    
	    startActivityForResult(enableBtIntent, START_BLUETOOTH_DIALOG);
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A refused or cancelled dialog sends nothing to Unity.
	    if (requestCode == START_BLUETOOTH_DIALOG && resultCode == RESULT_OK) {
	    	_receiver.UnitySendMessage("ReportBluetoothStateChange", "3");
	    }
	    // Finishing on every result keeps this blank helper from staying on screen.
	    this.finish();
	}		

	
}
