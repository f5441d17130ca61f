package gps;

/**
 * Events recorded in the Tracker table; the value is the EventID column and the event id sent in
 * the tracking message.
 */
public enum enumGPSEvent {
	BOOT_COMPLETED(1), GPS_PROV_ENABLED(2), GPS_PROV_DISABLED(3), IGNITION_ON(4), IGNITION_OFF(5),
	POWER_CONNECTED(6), POWER_DISCONNECTED(7), IDLING(8), TRAVEL_STOP(9), HEARTBEAT(10),
	POI_ARRIVED(11), DATETIME_CHANGED(12);

	private int value;

	enumGPSEvent(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Returns null for a value that no event has.
	 */
	public static enumGPSEvent fromInteger(int value) {
		for (enumGPSEvent item : enumGPSEvent.values()) {
			if (item.getValue() == value)
				return item;
		}
		return null;
	}
}
