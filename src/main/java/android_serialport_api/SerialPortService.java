/*
 * Opens and tracks the serial ports listed in the SERIAL_PORTS device setting. One shared instance
 * holds the open ports in a table keyed by each port's Key. StartCommunication reads the list
 * through GetDevices, starts a SerialPortCom for each port and stores it. GetSerial, GetSerialPort
 * and CheckACK look ports up by key, while CloseCommunication closes and removes them, and Restart
 * runs close then start.
 */
package android_serialport_api;

import exceptions.ExceptionManager;

import general.Registry;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

public class SerialPortService {
	private static SerialPortService serialService;
	private Hashtable<String, Object> session = new Hashtable<String, Object>(10, 0.3f);

	/**
	 * Set from the setting's UpdatedOn each time GetDevices finds a non-empty value.
	 */
	public Long SettingUpdatedOn = null;

	public static SerialPortService GetInstance() {
		if (serialService == null) {
			serialService = new SerialPortService();
		}
		return serialService;
	}

	public void StartCommunication() {
		try {
			ArrayList<beSerialPort> list = GetDevices();

			if (list != null) {
				Registry registry = Registry.GetInstance();
				for (beSerialPort port : list) {
					try {
						// The processor is looked up in Registry by the port's ProcessorClassName
						// and must implement ICoreSerialPort; a port that fails here or while
						// starting is skipped and the rest still open.
						ICoreSerialPort core = (ICoreSerialPort) registry
								.GetModule(port.ProcessorClassName);

						port.Instance = new SerialPortCom(core,
								port.SerialDevice, port.BaudRate, port.Key);
						port.Instance.StartSerialPort();
						// Only ports that started are stored, so GetSerial returns null for the
						// others.
						session.put(port.Key, port);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(),
					"StartCommunication");
		}
	}

	public ArrayList<beSerialPort> GetDevices() {
		ArrayList<beSerialPort> list = new ArrayList<beSerialPort>();
		try {
			daSettings data = new daSettings();
			beSetting setting = data.GetDeviceSetting("SERIAL_PORTS");
			if (setting != null && !setting.Value.equals("")) {
				SettingUpdatedOn = setting.UpdatedOn;
				// Each element needs Device, BaudRate, Module and Processor; an element missing
				// one throws, and the list keeps the ports parsed before it.
				JSONArray arry = new JSONArray(setting.Value);
				for (int i = 0; i < arry.length(); i++) {
					JSONObject obj = arry.getJSONObject(i);
					list.add(new beSerialPort(obj.getString("Device"), obj
							.getInt("BaudRate"), obj.getString("Module"), obj
							.getString("Processor")));
				}
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(),
					"GetDevices");
		}
		// An absent or empty setting gives an empty list, never null.
		return list;
	}

	public SerialPortCom GetSerial(String key) {
		if (session != null && session.containsKey(key)) {
			return ((beSerialPort) session.get(key)).Instance;
		}
		return null;
	}

	public beSerialPort GetSerialPort(String key) {
		if (session != null && session.containsKey(key)) {
			return (beSerialPort) session.get(key);
		}
		return null;
	}
	
	public void CloseCommunication() {
		try {
			if (session != null) {
				// copy the keys so entries can be removed while iterating
				ArrayList<String> keys = new ArrayList<String>(session.keySet());
				for (String key : keys) {
					beSerialPort port = (beSerialPort) session.get(key);
					if (port.Instance != null) {
						port.Instance.CloseSerialPort();
						port.Instance = null;
					}
					session.remove(key);
				}
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(),
					"CloseCommunication");
		}
	}

	public void Restart() {
		// Closing first releases every open port and empties session before the setting is read
		// again.
		CloseCommunication();
		StartCommunication();
	}

	public void CheckACK(String key) {
		try {
			beSerialPort port = (beSerialPort) session.get(key);
			if (port != null && port.Instance != null) {
				port.Instance.CheckACK(key);
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(),
					"CheckACK");
		}
	}
}
