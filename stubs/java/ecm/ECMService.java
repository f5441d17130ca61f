/*
 * GetInstance creates one shared instance on first call and returns it afterwards;
 * currentVehicleInfo is a single static object every caller shares, whose numbers read 0 and VIN
 * reads empty until set.
 */
package ecm;

import log.LogPublisher;

/**
 * Stand-in for the engine-module (ECM) reader service: the reader device that talks to the
 * vehicle's engine module can't be had. Its calls only note that they were made; the vehicle info
 * keeps the values it is given.
 */
public class ECMService {
	private static ECMService ecmService;

	public static VehicleInfo currentVehicleInfo = new VehicleInfo();

	public ReaderInfo readerInfo = new ReaderInfo();

	public static ECMService GetInstance() {
		if (ecmService == null) {
			ecmService = new ECMService();
		}
		return ecmService;
	}

	public void EndLogDebug() {
		LogPublisher.Publish("ECMService", "EndLogDebug", "called");
	}

	public void ConnectToDevice() {
		LogPublisher.Publish("ECMService", "ConnectToDevice", "called");
	}

	public void onConnectionTimeOut() {
		LogPublisher.Publish("ECMService", "onConnectionTimeOut", "called");
	}

	public void WriteCommand() {
		LogPublisher.Publish("ECMService", "WriteCommand", "called");
	}

	public static class ReaderInfo {
		public Processor ECMProcessor = new Processor();
	}

	public static class Processor {
		public void setIgnitionCheck() {
			LogPublisher.Publish("ECMService", "setIgnitionCheck", "called");
		}
	}

	public static class VehicleInfo {
		private String linkUnitVINNumber = "";
		private double engineHours;
		private double odometer;
		private double derivedOdometer;
		private double gpsOdometer;

		public String getLinkUnitVINNumber() { return linkUnitVINNumber; }
		public void setLinkUnitVINNumber(String value) { linkUnitVINNumber = value; }
		public double getEngineHours() { return engineHours; }
		public void setEngineHours(double value) { engineHours = value; }
		public double getOdometer() { return odometer; }
		public void setOdometer(double value) { odometer = value; }
		public double getDerivedOdometer() { return derivedOdometer; }
		public void setDerivedOdometer(double value) { derivedOdometer = value; }
		public double getGpsOdometer() { return gpsOdometer; }
		public void setGpsOdometer(double value) { gpsOdometer = value; }
	}
}
