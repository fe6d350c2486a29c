/*
 * Drives a touch-panel maintenance screen with three jobs: calibration, device information and
 * firmware update. Calibration starts from the button or from a USB disconnect broadcast. It runs
 * as a chain of delayed messages on mHandler: a ready countdown, then the calibration shell
 * commands, then a second countdown that restores the UI. Firmware update runs the native update
 * on a worker thread while mProgressHandler shows a dialog and polls a progress file; the worker
 * posts back to mHandler, which schedules the dialog's dismissal. Both handlers run on the UI
 * thread and the worker touches no views, exchanging state only through mFwName, mIcNumber and
 * mUpdateResult.
 */
package com.teltario.kunyang;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ME370TouchToolActivity extends Activity {

	/**
	 * Codes are dispatched per handler, so a value only needs to be unique within one handler;
	 * START_FW_UPDATE opens the dialog on mProgressHandler and FINISH_FW_UPDATE marks the end of
	 * an update on mHandler.
	 */
	private static final int CHECKTOUCH              = 4;
	private static final int CHECKTOUCH_FINETUNE     = 7;
	public  static final int START_FW_UPDATE         = 11;
	private static final int FINISH_FW_UPDATE        = 11;
	public  static final int FW_PROGRESS_UPDATE      = 12;
	public  static final int END_FW_UPDATE           = 13;
	private static final int CHECKTOUCH_DISC         = 6;
	private static final int START_COMMAND           = 0;
	private static final int START_CALIBRATE         = 1;
	/**
	 * arg1 of READY_COUNT_DOWN and SECOND_COUNT_DOWN carries the seconds left, and WAITING_TIME
	 * (5) is the starting value for both countdowns.
	 */
	private static final int WAITING_TIME            = 5;
	private static final int SECOND_COUNT_DOWN       = 2;
	private static final int CHECKLASTPAGE           = 3;
	public static final String TAG                   = "TouchCalibrate";
	private static final int GETFW_VERSION           = 8;
	private static final int READY_COUNT_DOWN        = 9;
	private static final int GET_DEVICE_INFOR        = 10;
	
	/**
	 * Compared with the board project id read by getProductName after its last character is
	 * dropped.
	 */
	public static final String PROJECT_TF300T        = "02";
	public static final String PROJECT_TF300TG       = "03";
	public static final String PROJECT_TF700T        = "04";
	public static final String PROJECT_TF300TL       = "05";

	/**
	 * Run one after the other by calibrate through /system/bin/sh -c.
	 */
	private static final String TEST_COMMAND         = "echo FF > /proc/ektf_dbg";
	private static final String TEST_COMMAND2        = "cat /sys/bus/i2c/drivers/elan-ktf3k/1-0010/re_calibrate";
	/**
	 * Polled by the progress dialog; its text is parsed as an integer and shown on a bar whose
	 * maximum is 100.
	 */
	private static final String TOUCH_UPDATE_PROGRESS= "/data/touch_fw_update_progress";
	private static String UPDATE_CMD                 = "/system/bin/touch_fw_update";

	public static final String ACTION_USB_DISCONNECTED  = "android.hardware.action.USB_DISCONNECTED";

	/**
	 * Initialising this field loads the touch-jni library through the static block of
	 * TouchNativeFunctions.
	 */
	private static TouchNativeFunctions mNativeFunctions = new TouchNativeFunctions();
	public RelativeLayout mRelative;

	private Button mButton;
	private Button mCheckLastPage;
	private TextView mTextView;
	private TextView mTextView_Result;
	private TextView mTextView_Result_ADC;
	private TextView mTextView_Result_DISC;
	private TextView mTextView_Result_FINETUNE;
	private TextView mCountDown;

	private Button mButton_test;
	private Button mButton_device;
	private TextView mTextView_Device_Infor;
	private TextView mTextView_Test_Infor;

	private Button mFwUpdate;
	private EditText mFileName;
	private String mFwName;
	private RadioGroup mRadioGroup;
	private ProgressDialog mProgressDialog;

	//default : 1; 01: touch ic number 1, 02: touch ic number 2
	private int mIcNumber = 1;
	/**
	 * Set by UpdateThread from the native update's return value; END_FW_UPDATE treats any non-zero
	 * value as failure.
	 */
	private int mUpdateResult = 0;
	/**
	 * Holds the latest CheckAdcDiscFineTune result and is reset to -1 before each self-test step.
	 */
	private int result_check=-1;

	/**
	 * Assigned in setBcastReceiver from onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver powerMonitor = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Here the last-page check only logs; 1 counts as written and any other value as not
		// written.
		if(mNativeFunctions.checkLastPage() == 1){
			Log.d(TAG, "Last_Page have write");
		}else{
			Log.d(TAG, "Last_Page have not write");
		}

		mRelative = (RelativeLayout) findViewById(R.id.background);
		mCountDown = (TextView) findViewById(R.id.count_down);
		// The countdown overlay stays hidden until START_COMMAND shows it.
		mRelative.setVisibility(View.GONE);

		mButton = (Button) findViewById(R.id.button1);
		mTextView = (TextView) findViewById(R.id.tv1);

		mButton_device = (Button) findViewById(R.id.button_infor);
		mTextView_Device_Infor = (TextView) findViewById(R.id.device_infor);

		// calibrating onClick event
		mButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Calibration is started only by posting START_COMMAND, so the button and the USB
				// broadcast run the same message sequence.
				Message msg = mHandler.obtainMessage();
				msg.what = START_COMMAND;
				msg.sendToTarget();
			}
		});

		mButton_device.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Message msg = mHandler.obtainMessage();
				msg.what = GET_DEVICE_INFOR;
				msg.sendToTarget();

			}
		});

		mFileName = (EditText)findViewById(R.id.editText1);
		mFwUpdate = (Button)findViewById(R.id.button2);
		// firmware update onClick event
		mFwUpdate.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mFwName = mFileName.getText().toString().trim();
				// Only a path to an existing regular file ending in ekt or bin starts an update;
				// anything else shows an alert and leaves the button enabled.
				if((mFwName != null) && checkFileFormat(mFwName)){
					// Disabling the button blocks a second concurrent update until
					// FINISH_FW_UPDATE re-enables it.
					new Thread(new UpdateThread()).start();
					mProgressHandler.sendEmptyMessage(START_FW_UPDATE);
					mFwUpdate.setEnabled(false);
				}else{
					Log.e(TAG, "The file format is error or not exist! =>"+mFwName);
					AlertDialog alertdialog = new AlertDialog.Builder(ME370TouchToolActivity.this)
					.setTitle("Firmware File not exist")
					.setMessage("Please assign the correct firmware file path.")
					.setPositiveButton("OK", null)
					.create();
					alertdialog.setCancelable(true);
					alertdialog.show();					
				}			
			}
		});

		mRadioGroup = (RadioGroup)findViewById(R.id.radiogroup);
		mRadioGroup.setOnCheckedChangeListener(
		new RadioGroup.OnCheckedChangeListener() {
			// Ids other than the two radio buttons leave mIcNumber unchanged; UpdateThread reads
			// it once when it calls the native update, so a change during an update does not
			// affect it.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.radioButton1: mIcNumber = 1; break;
				case R.id.radioButton2: mIcNumber = 2; break;
				default: break;
			}
		}
		});


		// new receiver about USB
		setBcastReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(powerMonitor);
		super.onDestroy();
	}

	// read firmware update progress from file
	private int getUpdatingProgress(String namepath) {
		// Reads up to 512 characters, trims them and parses an integer, e.g. "42\n" gives 42. A
		// missing file, an empty file or non-numeric text all yield 0, so the bar shows 0 until
		// the updater writes a number.
		int ret = 0;

		try {
			char[] buf = new char[512];
			FileReader fr = new FileReader(namepath);
			int n = fr.read(buf, 0, 512);
			fr.close();

			String p = new String(buf, 0, n).trim();

			ret = Integer.valueOf(p);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "getUpdateProgress file not fould");
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		return ret;
	}

	// update progress dialog show
	private Handler mProgressHandler = new Handler() {
		// START_FW_UPDATE builds the dialog, FW_PROGRESS_UPDATE polls the progress file, and
		// END_FW_UPDATE tears the dialog down and reports the result.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_FW_UPDATE:			
				mProgressDialog = new ProgressDialog(ME370TouchToolActivity.this);
				mProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
				mProgressDialog.setTitle("ME370T firmware update");
				mProgressDialog.setMessage("Please don't touch panel until firmware update finish!");
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(100);
				mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
				mProgressDialog.show();

				// The first poll comes after 3 s, and each poll then reschedules itself every 1 s.
				mProgressHandler.sendEmptyMessageDelayed(FW_PROGRESS_UPDATE, 3000);
				break;
			case END_FW_UPDATE:
				// Clearing mProgressDialog is what ends the polling loop, since FW_PROGRESS_UPDATE
				// only reschedules while a dialog exists.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}	
				// Any non-zero native result shows the same alert used for a bad file path.
				if(mUpdateResult != 0){
					AlertDialog alertdialog = new AlertDialog.Builder(ME370TouchToolActivity.this)
					.setTitle("Firmware File not exist")
					.setMessage("Please assign the correct firmware file path.")
					.setPositiveButton("OK", null)
					.create();
					alertdialog.setCancelable(true);
					alertdialog.show();
				}				
				break;
			case FW_PROGRESS_UPDATE:
				int progress = getUpdatingProgress(TOUCH_UPDATE_PROGRESS);
				// A poll already queued when the dialog is cleared reads the file once more and
				// then stops.
				if (mProgressDialog != null) {
					mProgressDialog.setProgress(progress);
					mProgressHandler.sendEmptyMessageDelayed(FW_PROGRESS_UPDATE, 1000);
				}				
				break;
			default:
				break;
			}
		}
	};

	// handle message
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			// A fresh Message is built each time because msg is recycled once this dispatch
			// returns.
			Message new_msg = new Message();
			switch (msg.what) {

			case START_COMMAND:
				// Shows the overlay and disables the button, then starts the ready countdown at 5
				// s, one tick per second.
				mRelative.setVisibility(View.VISIBLE);
				mButton.setEnabled(false);				
				mCountDown.setText("Please don't touch secreen!");
				new_msg.what = READY_COUNT_DOWN;
				new_msg.arg1 = WAITING_TIME;
				sendMessageDelayed(new_msg, 1000);
				break;
			
			case CHECKLASTPAGE:
				if(mNativeFunctions.checkLastPage() == 1){
					mTextView_Result.setText("OK!!!");
				}else
					mTextView_Result.setText("Need to update LastPage!!!!!!!!!!!");
				break;

			case READY_COUNT_DOWN:
				// Trace: arg1 goes 5, 4, 3, 2, 1 a second apart; at 0 the text clears and
				// START_CALIBRATE is queued one second later with arg1 = 5.
				int seconds_ready = msg.arg1;
				if(seconds_ready > 0){
					mCountDown.setText("Wait condown to start calibrate: "+seconds_ready);
					new_msg.what = READY_COUNT_DOWN;
					new_msg.arg1 = seconds_ready - 1;
					sendMessageDelayed(new_msg, 1000);
				}else{
					mCountDown.setText("");
					new_msg.what = START_CALIBRATE;
					new_msg.arg1 = WAITING_TIME;
					sendMessageDelayed(new_msg, 1000);
					// SystemUI is killed at the end of the countdown, just before START_CALIBRATE
					// runs.
					killStatusBar();
				}
				break;

			case START_CALIBRATE:
				// On failure this breaks, leaving the overlay visible and the button disabled
				// under the failure text.
				if (calibrate() != 0) {
					mTextView.setText("Fail to calibrate!");
					break;
				}
				// on success, fall through and count down from msg.arg1

			case SECOND_COUNT_DOWN:
				// Reached from START_CALIBRATE with arg1 = 5 or from its own reschedule; 5 to 1
				// are shown a second apart, then 0 restores the idle text, re-enables the button
				// and hides the overlay.
				int seconds = msg.arg1;
				if (seconds > 0) {
					mTextView.setText("Wait until time condown: "+seconds);
					new_msg.what = SECOND_COUNT_DOWN;
					new_msg.arg1 = seconds - 1;
					sendMessageDelayed(new_msg, 1000);
				} else {
					mTextView.setText(R.string.hello);
					mButton.setEnabled(true);
					mButton.setBackgroundColor(Color.GREEN);
					mRelative.setVisibility(View.GONE);
				}
				break;

			case GET_DEVICE_INFOR:
				String firmware_version = mNativeFunctions.getFirmwareVersion();
				String bootcode_version;
				// A zero IAP mode version is labelled old boot code and any other value new.
				if(mNativeFunctions.getIapModeVersion()==0){
					bootcode_version = "Old BootCode";
				}else{
					bootcode_version = "New BootCode";
				}
				// getProductName runs twice here, each time starting a cat process; the last
				// character is dropped, e.g. "04\n" becomes "04" and shows [TF700T], and unmatched
				// ids show UNKNOWN DEVICE.
				String device_num = getProductName().substring(0, getProductName().length()-1);
					
				Log.d(TAG, "device_num = "+device_num+"; length = "+device_num.length());
				if(device_num.equals(PROJECT_TF300T))
					device_num = "[TF300T]";
				else if(device_num.equals(PROJECT_TF300TG))
					device_num = "[TF300TG]";
				else if(device_num.equals(PROJECT_TF700T))
					device_num = "[TF700T]";
				else if(device_num.equals(PROJECT_TF300TL))
					device_num = "[TF300TL]";
				else 
					device_num = "UNKNOWN DEVICE";
				
				mTextView_Device_Infor.setText(device_num+"/"+firmware_version+"/"+bootcode_version);
				break;

			// Self-test chain: ADC (type 1), then DISC (type 2) 2.5 s later, then FINETUNE (type
			// 3) 2.5 s after that, with the button disabled until FINETUNE ends.
			case CHECKTOUCH:
				Log.d(TAG, "=========== start testing!!! ===================");
				mButton.setEnabled(false);
				result_check = -1;

				Log.d(TAG, "Start ADC test!!!");
				result_check =  mNativeFunctions.CheckAdcDiscFineTune(1);
				// 0 is a pass and 20 a retry failure; any other value is a plain failure.
				if(result_check != 0 && result_check != 20){
					Log.d(TAG, "ADC test failed!!!");
					mTextView_Result_ADC.setTextColor(Color.RED);
					mTextView_Result_ADC.setText("ADC FAILED!!!");
				}else if(result_check==20){
					Log.d(TAG, "ADC retry failed!!!");
					mTextView_Result_ADC.setTextColor(Color.RED);
					mTextView_Result_ADC.setText("ADC Retry FAILED!!!");
				}else{
					mTextView_Result_ADC.setTextColor(Color.GREEN);
					mTextView_Result_ADC.setText("ADC PASS!!!");
				}
				// The next step is scheduled regardless of this result, so a failed ADC still runs
				// DISC and FINETUNE.
				mHandler.sendEmptyMessageDelayed(CHECKTOUCH_DISC, 2500);

				break;

			case CHECKTOUCH_DISC:
				Log.d(TAG, "Start DISC test!!!");
				mButton.setEnabled(false);
				result_check = -1;
				result_check =  mNativeFunctions.CheckAdcDiscFineTune(2);
				if(result_check != 0){
					Log.d(TAG, "ADC test failed!!!");
					mTextView_Result_DISC.setTextColor(Color.RED);
					// For DISC, 20 marks a retry failure and 99 a buffer overflow whose message
					// asks for a device restart.
					if(result_check==20){
						Log.d(TAG, "DISC retry failed!!!");
						mTextView_Result_DISC.setText("DISC Retry FAILED!!!");
					}else if(result_check==99){
						mTextView_Result_DISC.setText("DISC FAILED!!!BUFFER OVERFLOW!!!Restart device!!!");
					}else{
						mTextView_Result_DISC.setText("DISC FAILED!!!");
					}
				}else{					
					mTextView_Result_DISC.setTextColor(Color.GREEN);
					mTextView_Result_DISC.setText("DISC PASS!!!");
				}
				mHandler.sendEmptyMessageDelayed(CHECKTOUCH_FINETUNE, 2500);

				break;

			case CHECKTOUCH_FINETUNE:

				Log.d(TAG, "Start FINETUNE test!!!");

				result_check = -1;
				result_check =  mNativeFunctions.CheckAdcDiscFineTune(3);
				if(result_check != 0){
					Log.d(TAG, "FINE TUNE test failed!!!");
					mTextView_Result_FINETUNE.setTextColor(Color.RED);
					if(result_check==20)
						mTextView_Result_FINETUNE.setText("FINE TUNE Retry FAILED!!!");
					else
						mTextView_Result_FINETUNE.setText("FINE TUNE FAILED!!!");
				}else{					
					mTextView_Result_FINETUNE.setTextColor(Color.GREEN);
					mTextView_Result_FINETUNE.setText("FINE TUNE PASS!!!");
				}
				
				// The button is re-enabled only here, at the end of the chain.
				mButton.setEnabled(true);
				break;
				
			case FINISH_FW_UPDATE:
				// Runs once the worker finishes; END_FW_UPDATE follows 500 ms later on
				// mProgressHandler, which dismisses the dialog and reports the result.
				mFwUpdate.setEnabled(true);
				mProgressHandler.sendEmptyMessageDelayed(END_FW_UPDATE, 500);	
				break;

			default:
				break;
			}
		};
	};

	/**
	 * True only for an existing non-directory path whose name ends in "ekt" or "bin"; the suffix
	 * test has no dot and is case-sensitive, so "fw.bin" and "fwbin" pass but "fw.BIN" does not.
	 */
	public boolean checkFileFormat(String FileName_tmp){
		File file = new File(FileName_tmp);
		boolean check_flag = false;
		if(file.exists() && !file.isDirectory()){
			if(FileName_tmp.endsWith("ekt") || FileName_tmp.endsWith("bin")){
				check_flag = true;
			}				
			else
				Log.e(TAG, "the file name is not end with ekt or bin!");
		}
		else
			Log.e(TAG, "the file is a directory or not exist!");

		return check_flag;
	}
	
	void reset(){
		mTextView_Result_ADC.setText("");
		mTextView_Result_DISC.setText("");
		mTextView_Result_FINETUNE.setText("");
	}

	// calibrating
	private int calibrate() {
		// Runs the two commands in sequence, waiting for each; -1 is returned only if starting or
		// waiting throws, since exit codes and output are never examined.
		int ret = 0;
		try {
			Process process = new ProcessBuilder().command("/system/bin/sh",
					"-c", TEST_COMMAND).redirectErrorStream(true).start();
			process.waitFor();

			Log.d(TAG, "Run the second command:"+ TEST_COMMAND2);
			process = new ProcessBuilder().command("/system/bin/sh", "-c",
					TEST_COMMAND2).redirectErrorStream(true).start();
			process.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			ret = -1;
		}
		return ret;
	}

	private String getProductName() {
		// Returns null if the cat process cannot be run; otherwise it returns, in one read,
		// whatever in.available() reports once the process has exited, trailing newline included.
		String result = null;

		try {
			Process process = new ProcessBuilder()
					.command("/system/bin/cat",
							"/sys/devices/platform/cardhu_misc/cardhu_projectid")
					.redirectErrorStream(true).start();
			process.waitFor();

			InputStream in = process.getInputStream();
			byte[] re = new byte[in.available()];
			in.read(re);
			result = new String(re);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
		return result;
	}

	// kill the SystemUI process
	private void killStatusBar() {
		String nameOfProcess = "com.android.systemui";
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> listOfProcesses = manager.getRunningAppProcesses();
		// Kills the first running process whose name contains the SystemUI package name by running
		// kill with its pid; if none matches, nothing happens.
		for (RunningAppProcessInfo process : listOfProcesses) {
			if (process.processName.contains(nameOfProcess)) {
				getSystemOutput("kill " + process.pid);
				break;
			}
		}
	}

	// run target shell command
	public static String getSystemOutput(String cmd) {
		// Runs cmd through Runtime.exec, which splits on whitespace and uses no shell, so pipes
		// and redirects are not interpreted; each stdout line gets a newline, and after any
		// Throwable the text gathered so far is returned.
		String retString = "";
		try {
			String s;
			Process p;
			Runtime rt = Runtime.getRuntime();

			p = rt.exec(cmd);

			InputStream is = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			// Stdout is read to the end before waitFor, so the child cannot stall on a full output
			// pipe.
			while ((s = br.readLine()) != null) {
				retString += s;
				retString += "\n";
			}

			int exitVal = p.waitFor();
			System.out.println("Process exitValue: " + exitVal);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return retString;
	}

	// thread for firmware update
	private class UpdateThread implements Runnable {
		/**
		 * Runs off the UI thread, so it only records mUpdateResult and posts FINISH_FW_UPDATE
		 * instead of touching views.
		 */
		public void run(){
			try{
				Log.i(TAG, "Start touch firmware update with file:" + mFwName + ", ic number:"+ mIcNumber);
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A full wake lock keeps the screen and CPU on for the length of the native call.
				WakeLock wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "touch fw update");
				wake_lock.acquire();
				// Blocks until the native update returns; its int result is kept for END_FW_UPDATE
				// to check.
				mUpdateResult = mNativeFunctions.firmwareUpdate(mFwName, mIcNumber);
				wake_lock.release();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
			
			Log.i(TAG, "The firmware update result is " + mUpdateResult);
			// Sent even if the update threw, so the button is re-enabled and the dialog closed;
			// mUpdateResult then keeps its previous value.
			mHandler.sendEmptyMessage(FINISH_FW_UPDATE);
		}
	}

	private void setBcastReceiver() {
		Log.d(TAG, "===setBcastReceiver()===");
		IntentFilter intentFilter = new IntentFilter("android.hardware.usb.action.USB_STATE");
		powerMonitor = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				Log.d(TAG, "intent.getAction() = " + intent.getAction());
				Log.d(TAG, "Boolean Connect value = "+ intent.getBooleanExtra("connected", false));
				if (intent.getAction().equals("android.hardware.usb.action.USB_STATE")) {
					Log.d(TAG, "=================USB STATE======================");
					// Only a report whose "connected" extra is false or absent (the default is
					// false) posts START_COMMAND.
					if (!intent.getBooleanExtra("connected", false)) {
						Log.d(TAG, "USB_DEVICE_DETACHED");
						Message msg = mHandler.obtainMessage();
						msg.what = START_COMMAND;
						msg.sendToTarget();		
					}
				}
			}
		};
		// Stays registered for the activity's lifetime until onDestroy unregisters it.
		registerReceiver(powerMonitor, intentFilter);
	}

}
