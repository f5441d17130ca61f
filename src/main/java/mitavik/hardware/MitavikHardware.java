package mitavik.hardware;

import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Each getter runs "cat" on a device node and parses the first line of its output. Each setter
 * writes text to the node directly, and only when the node exists. The getters use -1 as their
 * not-available value.
 */
public final class MitavikHardware
{
	/** Debug Log Tag Name */
	public static final String TAG = "MitavikHardware";
	
	/**
	 * PowerManager property: shutdown
	 * Shutdown the device
	 */
	public static final String SHUTDOWN_DEVICE = "shutdown",
			
	/**
	 * PowerManager property: calamp_device
	 * To power up, power down, or restart the calamp device
	 */
			CALAMP_DEVICE = "calamp_device",
			
	/**
	 * PowerManager property: shutdown_keypad_enable
	 * To disable or enable pressing power to set device to shutdown
	 */
			SHUTDOWN_KEYPAD_ENABLE = "shutdown_keypad_enable",
			
	/**
	 * PowerManager property: enable_ignition
	 * To disable or enable checking ignition status to set device to shutdown
	 */
			ENABLE_IGNITION = "enable_ignition",
			
	/**
	 * PowerManager property: enable_calamp
	 * To disable or enable powering down / reseting calamp to set device to shutdown
	 */
			ENABLE_CALAMP = "enable_calamp",
			
	/**
	 * PowerManager property: ignition_timeout
	 * Time that pressing power needs to be pressed to set device to Pending Shutdown
	 */
			IGNITION_TIMEOUT = "ignition_timeout",
	
	/**
	 * PowerManager property: ignition_on_timeout
	 * Time that ignition is turned on to set device to On
	 */
			IGNITION_ON_TIMEOUT = "ignition_on_timeout",
			
	/**
	 * PowerManager property: ignition_off_power_down_timeout
	 * Time that ignition has been off to set device to Pending Shutdown
	 */
			IGNITION_OFF_POWER_DOWN_TIMEOUT = "ignition_off_power_down_timeout",
			
	/**
	 * PowerManager property: keyguard_screen_off_timeout
	 * Time that the Keyguard screen can be inactive to power down screen
	 */
			KEYGUARD_SCREEN_OFF_TIMEOUT = "keyguard_screen_off_timeout",
						
	/**
	 * PowerManager property: suspend_keypad_enable
	 * To disable or enable pressing power to suspend device
	 */			
			SUSPEND_KEYPAD_ENABLE = "suspend_keypad_enable";
	
	/**
	 * This value is returned by getVersion. It is fixed in this class and not read from the
	 * device.
	 */
	private static final int CURRENT_MH_API_VERSION = 16;
							
	/**
	 * Get the version of this API.
	 * @return the API version.
	 */
	public int getVersion()
	{
		return CURRENT_MH_API_VERSION;
	}
	
	private static MitavikHardware _instance = null;
	
	/**
	 * Get MitavikHardware instance.
	 * 
	 * @return MitavikHardware instance
	 */
	public static MitavikHardware getInstance()
	{

		// The instance is created on the first call and shared afterwards.
		if (_instance == null)
			_instance = new MitavikHardware();
		
		return _instance;
	}

	/**
	 * Check to see if signature mode is enabled.
	 * 
	 * @return 1 if signature mode enabled
	 * 0 if signature mode disabled.
	 * -1 on read error
	 */
	public int getSignatureMode()
	{
		final String cmdString = "cat /sys/devices/platform/omap2_mcspi.1/spi1.0/signature";

		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmdString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		int result = -1;
		try
		{
			BufferedReader bfr = new BufferedReader(new InputStreamReader(p
					.getInputStream()), cmdString.length());
			result = Integer.parseInt(bfr.readLine());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (p != null)
				p.destroy();
		}

		return result;
	}

	/**
	 * Enable or disable signature mode. Pressing the power button will stop the
	 * device from powering down.
	 * 
	 * @param onOrOff true to enable signature mode, false to disable signature
	 *            mode.
	 */
	public void setSignatureMode(boolean onOrOff)
	{
		String filePath = "/sys/devices/platform/omap2_mcspi.1/spi1.0/signature";

		File file = new File(filePath);

		if (file.exists())
		{

			try
			{
				FileOutputStream fos = new FileOutputStream(filePath);

				// Writes the character '1' or '0' followed by a newline. For example, true writes
				// "1\n".
				byte[] data = new byte[] { (byte) (onOrOff ? '1' : '0'), '\n' };

				fos.write(data);
				fos.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}

	}

	/**
	 * Get the debounce time for the specified port.
	 * 
	 * @param position 0 to 9 Port or Position.
	 * @return The debounce time or -1 if not available
	 */
	public int getInputDebouncetime(int position)
	{
		// There are ten debounce nodes, at positions 0 to 9. An out-of-range position returns -1
		// without running a command.
		if (position < 0 || 9 < position)
			return -1;
		
		String cmdString = "cat sys/devices/virtual/input/input1/in" + position + "_debounce_time";
		
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmdString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			String inputState;
			BufferedReader bfr = new BufferedReader(new InputStreamReader(p
					.getInputStream()), cmdString.length());

			inputState = bfr.readLine();
			
			// A reply containing "NO" means the value is not available. It is checked before
			// parsing so it maps to -1. Any other non-numeric reply is caught below and also gives
			// -1.
			if (inputState.contains("NO"))
				return -1;
			
			return Integer.parseInt(inputState);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (p != null)
				p.destroy();
		}
		
		return -1;
	}
	
	/**
	 * Set the debounce time for the specified port.
	 * 
	 * @param position 0 to 9 Port (or sensor) Position.
	 * @return true if set, false if not.
	 */
	public boolean setInputDebouncetime(int position, int milliseconds)
	{
		// Uses the same 0 to 9 range as the getter. An out-of-range position returns false and
		// writes nothing.
		if (position < 0 || 9 < position)
			return false;
		
		String fileName = "sys/devices/virtual/input/input1/in"+ position + "_debounce_time";
		File file = new File(fileName);

		if (file.exists())
		{
			try
			{
				// Written as decimal text with a newline. For example, 250 gives "250\n". True is
				// returned only when the node exists and the write finished.
				String msString = milliseconds + "\n";
				FileOutputStream fos = new FileOutputStream(fileName);
				fos.write(msString.getBytes());
				fos.close();

				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Automotive sensor Id 
	 */
	public static final int AUTOMOTIVE_IN_SENSOR_ID = 14;

	/**
	 * Input port IOs
	 */
	public static final int TYPE_INPUT1 = 0,
							TYPE_INPUT2 = 1,
							TYPE_INPUT3 = 2,
							TYPE_INPUT4 = 3,
							TYPE_INPUT5 = 4,
							TYPE_INPUT6 = 5,
							TYPE_INPUT7 = 6,
							TYPE_INPUT8 = 7,
							TYPE_INPUT9 = 8,
							TYPE_INPUT10= 9,
							TYPE_INPUT11= 10;
	
	/**
	 * Ignition type
	 */
	public static final int TYPE_IGNITION = 0,
							TYPE_CRADLE = 2,
							TYPE_PWR_CABLE_CON = 3,
	/*
	 * Types of sensors
	 */
							TYPE_SENSOR_AUTOMOTIVE = AUTOMOTIVE_IN_SENSOR_ID;
	
	/**
	 * Analog input ports
	 */
	public static final int TYPE_ANALOG_INPUT1  = 1,
							TYPE_ANALOG_INPUT2  = 2,
							TYPE_ANALOG_INPUT3  = 3,
							TYPE_ANALOG_INPUT4  = 4;

	
	
	/**
	 * Output port IOs
	 */
	public static final int TYPE_OUTPUT1 = 0,
							TYPE_OUTPUT2 = 1,
							TYPE_OUTPUT3 = 2,
							TYPE_OUTPUT4 = 3,
							TYPE_OUTPUT5 = 4,
							TYPE_OUTPUT6 = 5,
							TYPE_OUTPUT7 = 6;
	
	/**
	 * RTC power up/down input status
	 */
	public static final int RTC_POWER_UP			= 4;
	
	public int GetInputState(int type)
	{
		// Same as getInputState, and takes input ids 0 to 10.
		return getInputState(type);
	}

	/**
	 * Get the state of the specified input.
	 * @param inputId input port, TYPE_INPUT1 to TYPE_INPUT11. 
	 * @return The state of the input pin. <br>
	 * 	0 = Low, 1 = High<br>
	 * 	-1 = Not available<br>
	 */
	public int getInputState(int inputId)
	{
		return getPinState(inputId, true);
	}
	
	/**
	 * Get the state of the specified output.
	 * @param type output port. 
	 * @return The state of the pin associated with the specified output. <br>
	 * 	<p>Valid values are 
	 *		<li>0 -> Low or Off
	 *		<li>1 -> High or On
	 *		<li>-1 -> Not available, no output assigned
	 * Valid Output types are 	TYPE_OUTPUT1, TYPE_OUTPUT2, 
	 *						 	TYPE_OUTPUT3, TYPE_OUTPUT4, 
	 *						 	TYPE_OUTPUT5, TYPE_OUTPUT6, 
	 * 							TYPE_OUTPUT7
	 */
	public int getOutState(int type)
	{
		return getPinState(type, false);
	}
	
	private int getPinState(int type, boolean isInput)
	{
		String cmdString ;
		int result = -1;
		if (isInput)
		{
			// Inputs accept 0 to 10 (TYPE_INPUT1 to TYPE_INPUT11) and outputs accept 0 to 6
			// (TYPE_OUTPUT1 to TYPE_OUTPUT7). Any other type returns -1 before a command runs. For
			// example, input 3 reads in3_input and output 3 reads out3_output.
			if (type < TYPE_INPUT1 || TYPE_INPUT11 < type)
				return -1;
			cmdString = "cat sys/devices/virtual/input/input1/in"+ type + "_input";
		}
		else
		{
			if (type < TYPE_OUTPUT1 || TYPE_OUTPUT7 < type)
				return -1;
			
			cmdString = "cat sys/devices/virtual/input/input1/out"+ type + "_output";
		}
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmdString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			BufferedReader bfr = new BufferedReader(new InputStreamReader(p
					.getInputStream()), cmdString.length());
			String pinState = bfr.readLine();
			// Logs every raw reply at error level, so each call adds one log line.
			Log.e(TAG, "getPinState(" + type + "): got - " + pinState);
			// No reply (the node is absent) or one containing "NO" maps to -1 before any parsing is tried.
			if (pinState == null || pinState.contains("NO"))
				return -1;
			result = Integer.parseInt(pinState);
		}
			catch (Exception e){
		e.printStackTrace();
	}
		finally
		{
			if (p != null)
				p.destroy();
		}
		try
		{
			p = Runtime.getRuntime().exec("cat /sys/module/device/parameters/product");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			BufferedReader bfr = new BufferedReader(new InputStreamReader(p
					.getInputStream()), cmdString.length());
			// the product name is read and checked, but the check does not change the result
			String product = bfr.readLine();
			product.contains("A-317");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (p != null)
				p.destroy();
		}
		return result;
		
	}

	public int GetAnalogInput()
	{
		// Reads analog input 1 only.
		return getAnalogInput(TYPE_ANALOG_INPUT1);
	}

	/**
	 * Get analog input
	 * @param type an analog input port
	 * @return millivolts of analog input, <br>
	 * -1 on error
	 */
	public int getAnalogInput(int type)
	{
		String cmdString ="";
		switch (type) {
		case TYPE_ANALOG_INPUT1:
			cmdString = "cat /sys/devices/platform/omap/omap_i2c.1/i2c-1/1-004a/twl4030_madc/adcin0_analog_in_mv";
			break;
		case TYPE_ANALOG_INPUT2:
		case TYPE_ANALOG_INPUT3:
		case TYPE_ANALOG_INPUT4:
			// Inputs 2 to 4 share one node family numbered from zero. For example,
			// TYPE_ANALOG_INPUT3 gives 3 - 2 = 1, which reads in1_input. Input 1 reads its own
			// separate node.
			cmdString = "cat /sys/devices/platform/omap/omap_i2c.3/i2c-3/3-0049/in" + (type - TYPE_ANALOG_INPUT2) + "_input";
			break;
		default:
			return -1;
		}
		
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmdString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			BufferedReader bfr = new BufferedReader(new InputStreamReader(p
					.getInputStream()), cmdString.length());
			return Integer.parseInt(bfr.readLine());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (p != null)
				p.destroy();
		}
		
		return -1;
	}
	/**
	 * Set the state of the GPIO pin on the specified output.
	 * @param type (TYPE_OUTPUT1,TYPE_OUTPUT2,TYPE_OUTPUT3,TYPE_OUTPUT4,TYPE_OUTPUT5,TYPE_OUTPUT6,TYPE_OUTPUT7). 
	 * @param outputState (0=low,1=high).
	 */
	public void SetOutputState(int type, int outputState)
	{
		// Only 0 and 1 are accepted. Any other value is logged and the call does nothing.
		if (outputState != 0 && outputState != 1) {
			Log.e (TAG, "SetOutputState Bad value:" + outputState);
			return;
		}
		// Accepts outputs 0 to 6 only. An out-of-range type returns without a log.
		if (type < TYPE_OUTPUT1 || TYPE_OUTPUT7 < type)
			return;

		// Adds the character code of '0', so 0 becomes '0' and 1 becomes '1'. write(int) sends
		// that single byte, with no trailing newline.
		int sValue = outputState+'0';
		
		String fileName = "sys/devices/virtual/input/input1/out"+ type + "_output";
		
		File file = new File(fileName);

		if (file.exists())
		{
			try
			{
				FileOutputStream fos = new FileOutputStream(fileName);
				fos.write(sValue);
				fos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "Failed to set automotive output file:" + fileName, e);
			}
		}
		else
		{
			Log.e(TAG, "File not found" + fileName);
		}
		
		return;
	}

	/**
	 * Set the delayed power down time.
	 * Values below 7 are ignored.
	 * @param time the delayed power down time in seconds
	 */
	public void SetDelayedPowerDownTime(int time)
	{
		// Times below 7 seconds are ignored without a log. Accepted values are written as decimal
		// text with no newline. For example, 10 writes "10".
		if (7 > time)
			return;

		String outputStateStr = String.valueOf(time);
		String fileName = "/sys/module/twl_core/parameters/hold_down_time";
		
		File file = new File(fileName);

		if (file.exists())
		{
			try
			{
				FileOutputStream fos = new FileOutputStream(fileName);
				fos.write(outputStateStr.getBytes(), 0, outputStateStr.length());
				fos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return;
	}

	/**
	 * Get the delayed power down time.
	 * @return The delayed power down time in seconds, or -1 on read error.
	 */
	public int GetDelayedPowerDownTime()
	{
		// Reads the same node that SetDelayedPowerDownTime writes.
		String cmdString = "cat /sys/module/twl_core/parameters/hold_down_time";
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmdString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		int result = -1;
		try
		{
			BufferedReader bfr = new BufferedReader(new InputStreamReader(p
					.getInputStream()), cmdString.length());
			result = Integer.parseInt(bfr.readLine());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (p != null)
				p.destroy();
		}

		return result;
	}
	
	// The backlight calls exist only in the device's own framework, so they are reached by
	// reflection; elsewhere the setter does nothing and the getter gives -1.
	public void setKeyboardBacklight(PowerManager powerManager, int level)
	{
		try { PowerManager.class.getMethod("setKeyboardBacklight", int.class).invoke(powerManager, level); }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public int getKeyboardBacklight(PowerManager powerManager)
	{
		try { return (Integer) PowerManager.class.getMethod("getKeyboardBacklight").invoke(powerManager); }
		catch (Exception e) { return -1; }
	}
	
	/**
	 * Returns the source of latest power up source
	 *
	 */
	public int getPowerUpIgnitionState()
	{
		String fileName = "/sys/module/device/parameters/powerupsrc";
		String cmdString = "cat " + fileName;
		Process p = null;
		int result = -1;
		
		try
		{
			p = Runtime.getRuntime().exec(cmdString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			BufferedReader bfr = new BufferedReader(new InputStreamReader(p
					.getInputStream()), cmdString.length());
			String inputState = bfr.readLine();
			Log.e(TAG, "getPowerUpIgnitionState: got - " + inputState);
			// A reply containing "NO" maps to -1. Otherwise the first line is parsed as a number.
			if (inputState.contains("NO"))
				return -1;
			
			result = Integer.parseInt(inputState);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (p != null)
				p.destroy();
		}
		return result;
	}
	
	/**
	 * Each value is a list of key=value pairs separated by ';'.
	 */
	public final class AudioRouting
	{
		/**
		 * System MDT input audio source constants.
		 */
		public static final String KEY_MDT_AUDIO_FROM_EXT_MIC = "input_source=1;routing=524288";
		public static final String KEY_MDT_AUDIO_FROM_INT_MIC = "input_source=1;routing=262144";
		
		/**
		 * System MDT output audio routing constants.
		 */
		public static final String KEY_MDT_AUDIO_TO_INT_SPKR = "routing=2";
		public static final String KEY_MDT_AUDIO_TO_EXT_SPKR = "routing=16777216";
		
		/**
		 * System Cradle input audio from constants.
		 */
		public static final String KEY_CRADLE_AUDIO_FROM_AUX = "routing=33554432";
		public static final String KEY_CRADLE_AUDIO_FROM_MDT = "routing=67108864";
	}
}
