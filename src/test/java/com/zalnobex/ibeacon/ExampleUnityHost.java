package com.zalnobex.ibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example start: plays Unity's part on a device with Bluetooth LE turned on, hands the
 * plug-in's scan callback the records of the file -Drecords names and prints what Unity receives.
 * mvn test -Dtest=ExampleUnityHost -Drecords=example/records.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleUnityHost {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity; // as Unity's player does
		BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

		BeaconService service = new BeaconService();
		System.out.println("IsBLEFeatured: " + service.IsBLEFeatured());
		System.out.println("IsBluetoothAvailable: " + service.IsBluetoothAvailable());
		System.out.println("IsBluetoothTurnedOn: " + service.IsBluetoothTurnedOn());
		service.Init(true);

		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("records")))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.trim().split("\\s+");
			callback.onLeScan(adapter.getRemoteDevice(fields[0]), Integer.parseInt(fields[1]),
					HexFormat.of().parseHex(fields[2]));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the scan window ends

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("Unity received " + item.msg);
		}
		service.Stop();
	}
}
