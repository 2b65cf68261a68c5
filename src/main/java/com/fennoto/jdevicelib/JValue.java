/*
 * A result code and a text value; this class never assigns either, so both stay 0 and null unless
 * set from outside.
 */
package com.fennoto.jdevicelib;

/**
 * Answer of JDevice.GetManufacturer, filled by the native side: its result, negative on a
 * failure, and the manufacturer's name.
 */
public class JValue
{
	private long result;
	private String value;
	
	public long getResult(){
		return result;
	}
	
	public String getValue(){
		return value;
	}
}
