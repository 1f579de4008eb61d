package com.callavio.ibeacon.monitor;

/**
 * Implementations turn a beacon's transmit power and a received RSSI into a distance in meters.
 */
public interface  DistanceCalculationInterface {
	/**
     * Used to calculate the distance between the beacon
     * and the BLE device based on it's measured transmitted power
     * and the actually received signal.
     *
     * @param txPower the transmitting power of the beacon.
     * @param rssi the actual signal that was received.
     * @return the estimated distance in meters between the devices.
     */
	float calculateDistence(int txPower, int rssi);
}
