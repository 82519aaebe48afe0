/*
 * Holds one board's name, firmware version, id, image resource, update status and feature flags in
 * package-private fields, read and set directly by code in this package.
 */
package com.selmetec.setting;

import com.selmetec.intro.productstatus.ProductStatusView;

public class BoardCenter
{
	String boardName;
	String firmwareVersion,macId;
	int imageRes;
	ProductStatusView.UpdateStatus updateStatus;
	boolean boardSound,registered,lockSupported;
	boolean connected;
	boolean manualParking;
	boolean manualParkingSupported;

	@Override
	public String toString() {
		// Some labels differ from field names: firmwareVersion prints as boardVersion, registered
		// as isunderwarranty, updateStatus as updateAvailable.
		return "BoardCenter{" +
				"boardName='" + boardName + '\'' +
				", boardVersion='" + firmwareVersion + '\'' +
				", macid='" + macId + '\'' +
				", image=" + imageRes +
				", updateAvailable=" + updateStatus +
				", boardsound=" + boardSound +
				", isunderwarranty=" + registered +
				", locktheboard=" + lockSupported +
				", isConnected=" + connected +
				", parkingSwitch=" + manualParking +
				", shouldShowParking=" + manualParkingSupported +
				'}';
	}
}
