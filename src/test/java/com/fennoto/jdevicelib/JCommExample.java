/*
 * Drives the library end to end with Robolectric standing in for the phone. It fills the simulated
 * device memory, attaches a device that lacks permission, and calls initUsb. It then sends the
 * granted answer, whose callback runs use. use opens the device with the stored code, reads its
 * identity and versions, sets the clock, exports the records plain and zipped, lists the written
 * files, clears the records and closes. The order matters: the answer must follow initUsb, which
 * registers the receiver, and openDevice must come before every other device call.
 */
package com.fennoto.jdevicelib;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app would, with Robolectric as the host:
 * mvn -B test -Dtest=JCommExample
 */
@RunWith(RobolectricTestRunner.class)
public class JCommExample
{
	@Test
	public void run() throws Exception
	{
		// The host's part: a device with a few records, plugged in, and the user's "allow".
		Context context = RuntimeEnvironment.getApplication();
		JCommTest.writeMemory("2026-12-01 08:00 120/80\n2026-12-02 08:10 118/79\n");
		// Attached without permission, so initUsb has to ask, and only the answer sent below
		// reaches the listener.
		UsbDevice device = JCommTest.attach(context, 0x10C4, false);

		JComm comm = new JComm(context);
		comm.initUsb(new OnInitUsbListener()
		{
			public void onInitUsbSucessed() { use(context, comm); }
			public void onInitUsbFailed() { System.out.println("no permission for the device"); }
		});
		// Idles the main looper after broadcasting, so use runs inside this test before it
		// returns.
		JCommTest.answer(context, device, true);
	}

	static void use(Context context, JComm comm)
	{
		OnGetRecordListener progress = new OnGetRecordListener()
		{
			public void onGetRecords(int record, int total) { System.out.println("record " + record + " of " + total); }
			public void onFinished(int isOk) { System.out.println("finished: " + isOk); }
		};
		// Prints 0 on success; the code has to match the fourth field written to the memory
		// header.
		System.out.println("openDevice: " + comm.openDevice(JCommTest.CODE));
		System.out.println("device id " + comm.getDeviceId() + ", type " + comm.getDeviceType() + ", protocol " + comm.getProtocol()
				+ ", manufacturer " + comm.getManufacturer().getValue());
		System.out.println("so version " + comm.getSdkInfo().getSoVer() + ", jar version " + comm.getSdkInfo().getJarVer());
		System.out.println("setDateTime: " + comm.setDateTime(new Date()));
		System.out.println("getRecords: " + comm.getRecords("records.txt", progress));
		// With the extra argument 1, JCommTest shows that only records2.txt.zip is left in the
		// files directory, holding an entry named records2.txt.
		System.out.println("getRecords zipped: " + comm.getRecords("records2.txt", 1, progress));
		System.out.println("files: " + Arrays.toString(context.getExternalFilesDir(null).list()));
		// Prints how many records were removed; the listener is called once, with 1.
		System.out.println("clearRecords: " + comm.clearRecords(isOk -> System.out.println("cleared: " + isOk)));
		System.out.println("closeDevice: " + comm.closeDevice());
	}
}
