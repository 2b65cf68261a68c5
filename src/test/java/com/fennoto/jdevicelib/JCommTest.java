/*
 * Tests JComm against a simulated device whose memory is the text file named by JCOMM_DEVICE. Its
 * first line holds id, type, protocol, code and manufacturer, its second the clock, and each
 * further line one record. Before each test the file gets three records and a permitted device
 * with vendor 0x10C4 is attached through Robolectric's UsbManager shadow; the device is closed
 * after each test. The checks follow that file: the identity values, clock writes gated by the
 * code, records exported plain or zipped with progress calls, clearing, failures with nothing
 * open, another vendor turned away, and the permission flow.
 */
package com.fennoto.jdevicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fennoto.device.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JCommTest
{
	/**
	 * The variable must be set before this class loads, because new File throws
	 * NullPointerException on a null path.
	 */
	static final File MEMORY = new File(System.getenv("JCOMM_DEVICE"));
	static final int CODE = 1234;

	private final Context context = RuntimeEnvironment.getApplication();
	private final File dir = context.getExternalFilesDir(null);
	private final JComm comm = new JComm(context);
	/**
	 * A new list for each test, because JUnit builds a fresh instance per test method.
	 */
	private final List<String> calls = new ArrayList<>();

	/** The simulated device's memory: id type protocol code manufacturer, its clock, records. */
	static void writeMemory(String records) throws Exception
	{
		// For example, "r1\nr2\n" gives four lines: the header, the clock at index 1 (read by
		// clock) and two records.
		Files.writeString(MEMORY.toPath(), "7 2 3 " + CODE + " Fennoto Ltd\n2020-06-01 00:00:00\n" + records);
	}

	/** Attaches a USB device to the host, as the system does when one is plugged in. */
	static UsbDevice attach(Context context, int vendorId, boolean permission)
	{
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		// Set by reflection because newInstanceOf built the object without running a constructor.
		ReflectionHelpers.setField(device, "mVendorId", vendorId);
		ReflectionHelpers.setField(device, "mProductId", 0xEA80);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		// The flag decides whether the manager reports permission for this device.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/** The system's answer to JComm's permission request. */
	static void answer(Context context, UsbDevice device, boolean granted)
	{
		// The action must be the one JComm's receiver listens for; the extras carry the device and
		// the user's choice.
		context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		// The broadcast is delivered on the main looper, so idling it runs the receiver and the
		// listener before this method returns.
		ShadowLooper.idleMainLooper();
	}

	private final OnGetRecordListener recordListener = new OnGetRecordListener()
	{
		// Logs each step as "record/total", for example "2/3".
		public void onGetRecords(int record, int total) { calls.add(record + "/" + total); }
		public void onFinished(int isOk) { calls.add("finished " + isOk); }
	};

	@Before
	public void setUp() throws Exception
	{
		writeMemory("r1\nr2\nr3\n");
		attach(context, 0x10C4, true);
	}

	@After
	public void tearDown()
	{
		// Tests that never opened a device get a negative result here, which is ignored.
		comm.closeDevice();
	}

	private String clock() throws Exception
	{
		return Files.readAllLines(MEMORY.toPath()).get(1);
	}

	@Test
	public void openDeviceReadsTheDevice()
	{
		// 0 means success; 7, 2 and 3 are the first three header fields.
		assertEquals(0, comm.openDevice(CODE));
		assertEquals(7, comm.getDeviceId());
		assertEquals(2, comm.getDeviceType());
		assertEquals(3, comm.getProtocol());
		JValue manufacturer = comm.getManufacturer();
		assertEquals(0, manufacturer.getResult());
		assertEquals("Fennoto Ltd", manufacturer.getValue());
		assertEquals(1, comm.getSdkInfo().getSoVer());
		assertEquals(0, comm.closeDevice());
	}

	@Test
	public void setDateTimeSendsTheMonthFromOneAndOnlyWithTheRightCode() throws Exception
	{
		// Opens with a code that does not match the stored one; the result is not checked, but the
		// clock write must then fail and leave the clock line as it was.
		comm.openDevice(CODE + 1);
		assertTrue(comm.setDateTime(new GregorianCalendar(2025, 0, 2, 3, 4, 5).getTime()) < 0);
		assertEquals("2020-06-01 00:00:00", clock());

		comm.openDevice(CODE);
		assertEquals(0, comm.setDateTime(new GregorianCalendar(2025, 0, 2, 3, 4, 5).getTime()));
		// The calendar's month 0 comes out as 01 in the file, which is the "month from one" in the
		// test name.
		assertEquals("2025-01-02 03:04:05", clock());
	}

	@Test
	public void getRecordsWritesTheRecordsPlainOrZipped() throws Exception
	{
		comm.openDevice(CODE);
		// Returns the record count, with one progress call per record followed by finished 1.
		assertEquals(3, comm.getRecords("records.txt", recordListener));
		assertEquals(List.of("1/3", "2/3", "3/3", "finished 1"), calls);
		assertEquals(List.of("r1", "r2", "r3"), Files.readAllLines(new File(dir, "records.txt").toPath()));

		assertEquals(3, comm.getRecords("records2.txt", 1, recordListener));
		// Zipped output leaves only the .zip file, not the plain file.
		assertFalse(new File(dir, "records2.txt").exists());
		try (ZipFile zip = new ZipFile(new File(dir, "records2.txt.zip")))
		{
			assertNotNull(zip.getEntry("records2.txt"));
		}
	}

	@Test
	public void clearRecordsKeepsIdAndClock() throws Exception
	{
		comm.openDevice(CODE);
		assertEquals(3, comm.clearRecords(isOk -> calls.add("cleared " + isOk)));
		assertEquals(List.of("cleared 1"), calls);
		// Only the header and clock lines are left.
		assertEquals(2, Files.readAllLines(MEMORY.toPath()).size());
		assertEquals(0, comm.getRecords("records.txt", recordListener));
	}

	@Test
	public void jobsFailWithoutAnOpenDevice() throws Exception
	{
		// Nothing has been opened yet, so every call is negative and no listener is called.
		assertTrue(comm.closeDevice() < 0);
		assertTrue(comm.getDeviceId() < 0);
		assertTrue(comm.getManufacturer().getResult() < 0);
		assertTrue(comm.getRecords("records.txt", recordListener) < 0);
		assertTrue(comm.clearRecords(isOk -> calls.add("cleared")) < 0);
		assertTrue(calls.isEmpty());

		MEMORY.delete();
		// With the memory file gone, even the right code fails.
		assertTrue(comm.openDevice(CODE) < 0);
	}

	@Test
	public void openDeviceSkipsUnsupportedDevices()
	{
		// Uses the same path as setUp's device; this vendor is expected to give -129.
		attach(context, 0x1234, true);
		assertEquals(-129, comm.openDevice(CODE));
	}

	@Test
	public void initUsbReportsThePermissionAnswer()
	{
		OnInitUsbListener listener = new OnInitUsbListener()
		{
			public void onInitUsbSucessed() { calls.add("ok"); }
			public void onInitUsbFailed() { calls.add("failed"); }
		};
		// Android 14 refuses a receiver without an export flag, and 12 a permission intent that
		// the system could not fill in.
		context.getApplicationInfo().targetSdkVersion = 34;
		// Makes Robolectric reject a receiver registered without an export flag.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		// setUp's device already has permission, so this first call adds "ok" without any
		// broadcast.
		comm.initUsb(listener);
		ShadowLooper.idleMainLooper();
		// Reattaches the same path without permission, so the next initUsb has to send a request.
		UsbDevice device = attach(context, 0x10C4, false);
		comm.initUsb(listener);
		// FLAG_NO_CREATE returns only the PendingIntent that JComm built; its flags must be
		// exactly FLAG_MUTABLE so that the system can add the device extras.
		PendingIntent request = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION")
				.setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE);
		assertEquals(PendingIntent.FLAG_MUTABLE, shadowOf(request).getFlags());
		answer(context, device, true);
		comm.initUsb(listener);
		// A refusal makes the third initUsb add "failed".
		answer(context, device, false);
		assertEquals(List.of("ok", "ok", "failed"), calls);
	}

	@Test
	public void utilsFiles() throws Exception
	{
		// Returns -1 when the named file does not exist in the external files directory.
		assertEquals(-1, Utils.compressFile(context, "missing.txt"));
		File file = new File(dir, "old.txt");
		file.createNewFile();
		// Deletes by name inside the app's external files directory.
		Utils.delFile(context, "old.txt");
		assertFalse(file.exists());
	}
}
