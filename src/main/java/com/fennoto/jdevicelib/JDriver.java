/*
 * Carries an opened USB device's path, file descriptor and vendor and product ids; the class has
 * no getters, so the constructor is the only place these fields are set in Java.
 */
package com.fennoto.jdevicelib;

/**
 * The opened USB device as JComm hands it to JDevice.OpenDevice; the native side reads these
 * fields.
 */
public class JDriver
{
	private String deviceName;
	private int fd;
	private int vendorId;
	private int productId;
	
	public JDriver(String deviceName, int fd, int vendorId, int productId)
	{
		this.deviceName = deviceName;
		this.fd = fd;
		this.vendorId = vendorId;
		this.productId = productId;
	}
}
