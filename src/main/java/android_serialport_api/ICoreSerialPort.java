package android_serialport_api;

import general.ICoreModule;

/**
 * The module that processes what a serial port reads; the app names it in the SERIAL_PORTS
 * setting.
 */
public interface ICoreSerialPort extends ICoreModule {
	/**
	 * Called on the port's reading thread with the first size bytes of buffer.
	 */
	void onDataReceived(String key, byte[] buffer, int size);
}
