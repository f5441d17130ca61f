package android_serialport_api;

/**
 * One entry of the SERIAL_PORTS setting; Instance is the open port.
 */
public class beSerialPort {
	public String SerialDevice;
	public int BaudRate;
	public String Key;
	public String ProcessorClassName;
	public SerialPortCom Instance = null;

	public beSerialPort(String device, int baudRate, String module, String processor) {
		SerialDevice = device;
		BaudRate = baudRate;
		Key = module;
		ProcessorClassName = processor;
	}
}
