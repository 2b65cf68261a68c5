/*
 * Reports the native library version and a fixed Java-side version number.
 */
package com.fennoto.jdevicelib;

public class SdkInfo
{
	private long soVer;
	
	public long getSoVer(){
		return JDevice.GetSoVer();
	}
	
	public long getJarVer(){
		return 20220129L;
	}
}
