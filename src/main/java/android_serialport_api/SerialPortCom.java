package android_serialport_api;

import exceptions.ExceptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import log.LogPublisher;

/**
 * Reads a serial device file on its own thread and hands what it reads to the port's module. The
 * device is used with the line settings it already has: the baud rate is not applied.
 */
public class SerialPortCom {
	private ICoreSerialPort core;
	private String device;
	private String key;

	private FileInputStream inputStream = null;
	private Thread readThread = null;
	private volatile boolean running = false;
	// Set when data is read, cleared by CheckACK.
	private volatile boolean dataReceived = false;

	public SerialPortCom(ICoreSerialPort core, String device, int baudRate, String key) {
		this.core = core;
		this.device = device;
		this.key = key;
	}

	/**
	 * Opens the device and starts the reading thread; throws when the device cannot be opened.
	 */
	public void StartSerialPort() throws IOException {
		final FileInputStream in = new FileInputStream(new File(device));
		inputStream = in;
		running = true;
		readThread = new Thread(new Runnable() {
			public void run() {
				ReadLoop(in);
			}
		}, "SerialPort " + key);
		readThread.start();
	}

	private void ReadLoop(FileInputStream in) {
		try {
			while (running) {
				byte[] buffer = new byte[1024];
				// Read through the channel, so that closing the port wakes a read that is blocked.
				int size = in.getChannel().read(ByteBuffer.wrap(buffer));
				// The stream has ended (the device went away or a plain file was read through), or
				// the port was closed meanwhile.
				if (size < 0 || !running)
					break;
				if (size > 0) {
					dataReceived = true;
					core.onDataReceived(key, buffer, size);
				}
			}
		} catch (Exception e) {
			// A read failing after the port was closed is not reported.
			if (running)
				ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ReadLoop");
		}
	}

	public void CloseSerialPort() {
		try {
			running = false;
			if (readThread != null)
				readThread.interrupt();
			if (inputStream != null)
				inputStream.close();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "CloseSerialPort");
		} finally {
			readThread = null;
			inputStream = null;
		}
	}

	/**
	 * Answers whether the port received anything since the last check, and starts a new check.
	 */
	public boolean CheckACK(String key) {
		boolean received = dataReceived;
		dataReceived = false;
		if (!received)
			LogPublisher.Publish(this.getClass().getSimpleName(), "CheckACK", "Nothing received on " + key);
		return received;
	}
}
