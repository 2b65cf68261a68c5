/*
 * Bridges Android USB access to the native library behind JDevice. openDevice opens the first
 * attached device that is in the list and that Android lets it open, then hands its name, file
 * descriptor and IDs to JDevice.OpenDevice. Most other methods just delegate to JDevice;
 * setDateTime, getRecords and clearRecords first run native Verify with the stored level and
 * return early if it is negative. initUsb separately gets the user's USB permission and reports
 * the outcome on the main thread. Each open closes the previous usbConnection.
 */
package com.fennoto.jdevicelib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class JComm
{	
    private Context context = null;

    private UsbDeviceConnection usbConnection = null;
    private UsbManager mUsbManager;
    private OnInitUsbListener mListener;
    private Handler mHandler;
    /**
     * Level stored by openDevice once a connection opens and passed to JDevice.Verify before every
     * clock or record command; 0 before any such open.
     */
    private int mVerify = 0;

	public JComm(Context context) 
	{		
		this.context = context;
	}
	
	/**
	 * Returns -128 without a USB service, -129 when no listed device could be opened, otherwise
	 * the native open result.
	 */
	public long openDevice(int verify)
	{
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (mUsbManager == null)
		{
			return -128L;
		}
		
		if(null != usbConnection) 
			usbConnection.close();

		HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();

		StringBuilder sb = new StringBuilder();
		while (deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			// Each ID becomes four upper-case hex digits, so vendor 0x1A86 with product 0xE010
			// gives 1A86:E010, the form stored in includeVidPids.
			String vidpid = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
			sb.append(vidpid).append("\r\n");
			if (!includeVidPids.contains(vidpid))
				continue;
			
			usbConnection = mUsbManager.openDevice(device);
			// A null connection moves on to the next listed device rather than failing outright.
			if (usbConnection != null) 
			{
				long ret = JDevice.OpenDevice(new JDriver(device.getDeviceName(), usbConnection.getFileDescriptor(), device.getVendorId(), device.getProductId()));
				// Stored even when the native open returns an error code.
				mVerify = verify;
				return ret;
			}
		}
		return -129L;
	}
	
	// Supported devices as "VID:PID" in upper-case hex
	Set<String> includeVidPids = new HashSet<String>() 
	{
		{
			add("10C4:EA80");
			add("1A86:E010");
		}
	};

	private void saveToFile(StringBuilder sb)
	{
		Log.d("mydebug", "vidpids");
		Log.d("mydebug", sb.toString());
		
		File f = new File("/sdcard/vidpids.log");
		try 
		{
			String s = String.valueOf(sb.length()) + "\r\n" + sb.toString();
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(s.getBytes());
			fos.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public long closeDevice()
	{
		// The native side is closed before the Java connection whose file descriptor it was given.
		long ret = JDevice.CloseDevice();
		if(null != usbConnection)
		{
			usbConnection.close();
			usbConnection = null;
		}
		return ret;
	}

	public long getDeviceId()
	{
		return JDevice.GetDeviceId();
	}

	private long verify(int verify)
	{
		return JDevice.Verify(verify);
	}
	
	public long setDateTime(Date dt)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		long ret = verify(mVerify);
		if(ret < 0) return ret;
		// Calendar months run from 0, so a March date is 2 in Calendar and 3 here.
		return JDevice.SetDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	public long getRecords(String fileName, OnGetRecordListener listener)
	{
		long ret = verify(mVerify);
		if(ret < 0) return ret;
		return JDevice.GetRecords(fileName, listener);
	}

	public long getRecords(String fileName, int compress, OnGetRecordListener listener)
	{
		long ret = verify(mVerify);
		if(ret < 0) return ret;
		return JDevice.GetRecords2(fileName, compress, listener);
	}
	
	public long clearRecords(OnClearRecordListener listener)
	{
		long ret = verify(mVerify);
		if(ret < 0) return ret;
		return JDevice.ClearRecords(listener);
	}

	public long getDeviceType()
	{
		return JDevice.GetDeviceType();
	}

	public long getProtocol()
	{
		return JDevice.GetProtocol();
	}
	
	public JValue getManufacturer() 
	{
		return JDevice.GetManufacturer();
	}		
	
	/**
	 * The first listed device that already has permission is opened and ends the scan; each listed
	 * device met before it gets a permission request, answered later through mUsbReceiver. With no
	 * listed device attached, the listener is never called.
	 */
	public void initUsb(OnInitUsbListener listener)
	{	
		mListener = listener;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
		while (deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			String vidpid = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
	    	if (!includeVidPids.contains(vidpid)) 
	    		continue;
			
			// mHandler is assigned only here, so openUsb and onConnectFailed depend on initUsb
			// having reached a listed device.
			mHandler = new Handler(context.getMainLooper());
	    	if (mUsbManager.hasPermission(device))
			{
	    		openUsb(device);
	    		return;
			}
	    	
			// The system fills the answer into this intent, so from Android 12 it must be mutable, and
			// from 14 a mutable one must name this package.
			int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
	        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
	        // RECEIVER_NOT_EXPORTED exists from API 33 and stops other apps from delivering
	        // broadcasts to this receiver.
	        if (Build.VERSION.SDK_INT >= 33)
	        	context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	        else
	        	context.registerReceiver(mUsbReceiver, filter);
            mUsbManager.requestPermission(device, mPermissionIntent);    	
		}		
	}

	/**
	 * Posted callbacks read mListener when they run, so a listener set here before then receives
	 * them.
	 */
	public void setInitUsbListener(OnInitUsbListener listener)
	{
		mListener = listener;
	}
	
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			Log.d("mydebug", "xxxxxxxxxxxxx:" + action);
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Unregistered on the first reply, so each registration handles one permission
				// answer.
				context.unregisterReceiver(this);
				synchronized (this) 
				{
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);               
					// A missing grant extra counts as refusal, and so does a missing device.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) 
					{
			            openUsb(device);
			        }
					else 
					{
						onConnectFailed();
			        }
			    }
			}
	 	}
	 };
	 	   
	/**
	 * Only opens the Android connection; native setup happens in openDevice. The result reaches
	 * the listener via mHandler on the main looper.
	 */
	private void openUsb(UsbDevice device) 
	{
		if(null != usbConnection) 
			usbConnection.close();
		usbConnection = mUsbManager.openDevice(device);
		if (null == usbConnection) 
		{
			onConnectFailed();
			return;
		}
		mHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				if (mListener != null)
				{
					mListener.onInitUsbSucessed();
				}
			}
		});
	} 

	private void onConnectFailed() 
	{ 	
	    mHandler.post(new Runnable() 
	    {
		    @Override 
		    public void run() 
		    {
		    	if (mListener != null)
		    	{
				    mListener.onInitUsbFailed();
		    	}
		    }
        });
  	}

	public SdkInfo getSdkInfo()
	{	
		return new SdkInfo();
	}
}
