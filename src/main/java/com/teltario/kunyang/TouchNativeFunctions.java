/*
 * Declares JNI entry points for touch-controller operations; the touch-jni native library loads
 * once when this class initialises.
 */
package com.teltario.kunyang;

public class TouchNativeFunctions {

	static{  
	    System.loadLibrary("touch-jni");  
	}
	
	public native int touchHWReset();
	public native int firmwareUpdate(String file_name, int ic_num);
	public native int getIapModeVersion();
	public native int checkLastPage();
	public native String getFirmwareVersion();
	public native int CheckAdcDiscFineTune(int check_type);

}
