/*
 * Drives BeaconService through a Robolectric activity and Bluetooth adapter, standing in for Unity
 * and the radio. Each test feeds advertisement records to the adapter's registered scan callback
 * and advances the main looper's clock. It then checks two things: the messages Unity got, read
 * back from the log under the "UnityPlayer" tag, and whether a scan callback is registered.
 */
package com.zalnobex.ibeacon;

import static com.zalnobex.ibeacon.BeaconTest.OTHER;
import static com.zalnobex.ibeacon.BeaconTest.UUID;
import static com.zalnobex.ibeacon.BeaconTest.iBeacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

	/**
	 * A second proximity UUID, so one window can hold two distinct beacons.
	 */
	static final String UUID2 = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	private Activity activity;
	private BluetoothAdapter adapter;
	private BeaconService service;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// PluginBase.getActivity reads this static, so the service uses this test activity; it
		// must be set before the service is built or called.
		UnityPlayer.currentActivity = activity;
		adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
		// Enabled here so that Init scans by default; individual tests turn the adapter off to
		// check the other path.
		shadowOf(adapter).setEnabled(true);
		service = new BeaconService();
	}

	/** What Unity received, as "method: message". */
	private List<String> unity() {
		// Cuts the "BeaconService." prefix: GAME_OBJECT has 13 characters plus 1 for the dot, so
		// "BeaconService.RangeBeacons: x" becomes "RangeBeacons: x".
		return ShadowLog.getLogsForTag("UnityPlayer").stream()
				.map(item -> item.msg.substring(PluginBase.GAME_OBJECT.length() + 1))
				.collect(Collectors.toList());
	}

	private void idle(int millis) {
		// Moves the main looper's clock forward and runs every task that falls due, which is how
		// scan windows and pauses end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void scanned(String address, int rssi, byte[] record) {
		// Calls the single registered scan callback as if the radio had seen this device with this
		// signal strength and record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), rssi, record);
	}

	@Test
	public void initReportsEachIBeaconFoundInTheWindow() {
		service.Init(true);
		scanned("00:11:22:33:44:01", -60, iBeacon(UUID, 1, 2));
		scanned("00:11:22:33:44:02", -50, iBeacon(UUID2, 3, 4));
		scanned("00:11:22:33:44:03", -40, OTHER);
		// The window lasts 1000 ms: nothing is sent at 999 ms, and one report follows one
		// millisecond later.
		idle(999);
		assertTrue(unity().isEmpty());
		idle(1);

		List<String> messages = unity();
		assertEquals(1, messages.size());
		String prefix = "RangeBeacons: ";
		assertTrue(messages.get(0).startsWith(prefix) && messages.get(0).endsWith(";"));
		// Entries are ";"-terminated, so split drops the trailing empty piece; the check uses
		// contains, so entry order is not fixed.
		List<String> entries = Arrays.asList(messages.get(0).substring(prefix.length()).split(";"));
		assertEquals(2, entries.size());
		assertTrue(entries.contains(new Beacon(iBeacon(UUID, 1, 2), -60).toString()));
		assertTrue(entries.contains(new Beacon(iBeacon(UUID2, 3, 4), -50).toString()));
	}

	@Test
	public void aWindowWithoutIBeaconsSendsNothing() {
		service.Init(false);
		scanned("00:11:22:33:44:03", -40, OTHER);
		// A window holding only non-iBeacon records ends without a message rather than sending an
		// empty list.
		idle(1000);
		assertTrue(unity().isEmpty());
	}

	@Test
	public void theCycleRestartsAfterThePauseUntilStop() {
		service.Init(false);
		idle(1000);
		// Timeline: scan 0–1000 ms, pause 1000–2000 ms with no callback, scan 2000–3000 ms, whose
		// beacon is reported at 3000.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		idle(1000);
		scanned("00:11:22:33:44:01", -60, iBeacon(UUID, 1, 2));
		idle(1000);
		assertEquals(1, unity().size());

		idle(1000);
		service.Stop();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// Ten seconds span several cycles, so Stop must also cancel the pending restart, not just
		// the running scan.
		idle(10000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void scanStartsAgainAfterStop() {
		service.Init(false);
		service.Stop();
		service.Scan();
		scanned("00:11:22:33:44:01", -60, iBeacon(UUID, 1, 2));
		idle(1000);
		assertEquals(1, unity().size());
	}

	@Test
	public void scanWhileAWindowRunsChangesNothing() {
		service.Init(false);
		// Extra Scan calls during a window add no second callback or report; scanned() needs
		// exactly one callback.
		service.Scan();
		service.Scan();
		scanned("00:11:22:33:44:01", -60, iBeacon(UUID, 1, 2));
		idle(1000);
		assertEquals(1, unity().size());
		idle(1000);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		idle(1000);
		// The second window gets no records, so the count stays at one.
		assertEquals(1, unity().size());
	}

	@Test
	public void noScanWhileBluetoothIsOff() {
		shadowOf(adapter).setEnabled(false);
		service.Init(false);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		shadowOf(adapter).setEnabled(true);
		// Turning Bluetooth on later does not start scanning by itself, even after five seconds.
		idle(5000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void reportsWhetherBluetoothLowEnergyIsThere() {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertTrue(service.IsBLEFeatured());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(service.IsBLEFeatured());
	}

	@Test
	public void bluetoothIsNotAvailableWithoutAnAdapter() {
		assertTrue(service.IsBluetoothAvailable());
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// A new service is built after the adapter is reported unsupported.
		assertFalse(new BeaconService().IsBluetoothAvailable());
	}

	@Test
	public void reportsWhetherBluetoothIsOn() {
		assertTrue(service.IsBluetoothTurnedOn());
		shadowOf(adapter).setEnabled(false);
		assertFalse(service.IsBluetoothTurnedOn());
	}

	@Test
	public void reportsBluetoothStateChangesToUnity() {
		service.Init(false);
		for (int state : new int[] { BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON,
				BluetoothAdapter.ERROR, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF }) {
			activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_STATE, state));
		}
		// Broadcasts are queued on the main looper; idle() delivers them. Five states yield the
		// four messages asserted, in send order.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ReportBluetoothStateChange: 1", "ReportBluetoothStateChange: 5",
				"ReportBluetoothStateChange: 1", "ReportBluetoothStateChange: 4"), unity());
	}

	@Test
	public void enableBluetoothReportsTheUsersAnswerThroughHelperActivity() {
		service.EnableBluetooth();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelperActivity.class.getName(), started.getComponent().getClassName());

		for (int answer : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			// The same start intent is used for each answer, with a fresh HelperActivity each
			// time, which must finish once it gets the result.
			HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, started).setup().get();
			ShadowActivity.IntentForResult request = shadowOf(helper).getNextStartedActivityForResult();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
			assertEquals(114, request.requestCode);
			shadowOf(helper).receiveResult(request.intent, answer, null);
			assertTrue(helper.isFinishing());
		}
		// Between them the two answers give a single message.
		assertEquals(Arrays.asList("ReportBluetoothStateChange: 3"), unity());
	}
}
