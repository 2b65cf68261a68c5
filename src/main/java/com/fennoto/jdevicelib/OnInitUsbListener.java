/*
 * Receives initUsb's open outcome, posted to the main thread by JComm.
 */
package com.fennoto.jdevicelib;

public interface OnInitUsbListener 
{
    public void onInitUsbSucessed();
    public void onInitUsbFailed();  
}
