/*
 * Zips and deletes files in the app's external files directory: compressFile puts fileName into
 * fileName.zip beside it and returns 0, or -1 if zipping throws.
 */
package com.fennoto.device;

import android.content.Context;

import java.io.File;

import net.lingala.zip4j.ZipFile;

public class Utils 
{
	
	public static int compressFile(Context context, String fileName) 
	{ 
		String storePath = context.getExternalFilesDir(null).getAbsolutePath(); 
		try 
		{ 
			new ZipFile(new File(storePath, fileName + ".zip")).addFile(new File(storePath, fileName)); 
			// Reached only if adding to the zip threw nothing, so a failed zip keeps the source
			// file.
			File fileT = new File(storePath, fileName); 
			if (fileT.exists())   
				fileT.delete();
			return 0;
		} 
		catch (Exception e) 
		{ 
			return -1;
		} 
	}	

	public static void delFile(Context context, String fileName) 
	{ 
		File fileT = new File(context.getExternalFilesDir(null) + "/" + fileName); 
		if (fileT.exists())   
			fileT.delete();
	}	
}
