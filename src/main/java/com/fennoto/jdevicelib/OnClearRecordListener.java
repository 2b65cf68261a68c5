/*
 * Completion callback handed to the native ClearRecords through JComm.clearRecords.
 */
package com.fennoto.jdevicelib;

public interface OnClearRecordListener 
{ 
	public void onFinished(int isOk);
}
