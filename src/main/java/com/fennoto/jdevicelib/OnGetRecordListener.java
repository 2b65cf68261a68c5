/*
 * Progress and completion callbacks handed to the native record download calls.
 */
package com.fennoto.jdevicelib;

public interface OnGetRecordListener
{  
	public void onGetRecords(int record, int total);
	public void onFinished(int isOk);
}
