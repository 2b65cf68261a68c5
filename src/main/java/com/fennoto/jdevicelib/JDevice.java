/*
 * Declares the JNI entry points of the native jcomm library, loaded once when the class
 * initialises; JComm and SdkInfo call these. Most return a long status or value, GetManufacturer
 * returns a JValue, and listeners are passed down for native callbacks.
 */
package com.fennoto.jdevicelib;

class JDevice
{
	static
	{
		System.loadLibrary("jcomm");
	}
	
	public static native long OpenDevice(JDriver driver);
	
	public static native long CloseDevice();
	
	public static native long GetDeviceId();

	public static native long SetDateTime(int year, int month, int date, int hour, int minute, int second);
	
	public static native long ClearRecords(OnClearRecordListener listener);
	
	public static native long GetRecords(String fileName, OnGetRecordListener listener);
	
	public static native long GetRecords2(String fileName, int compress, OnGetRecordListener listener);
	
	public static native long GetDeviceType();
	
	public static native long GetProtocol();
	
	public static native long GetSoVer();
	
	public static native JValue GetManufacturer();

	public static native long Verify(int t);
}
