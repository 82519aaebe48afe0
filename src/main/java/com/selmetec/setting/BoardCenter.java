package com.selmetec.setting;

import com.selmetec.intro.productstatus.ProductStatusView;

/**
 * Package-private fields describing one board, set directly by callers. toString prints some under
 * other labels, e.g. updateStatus as updateAvailable.
 */
public class BoardCenter
{
	String boardName;
	String boardVersion,macId;
	int imageRes;
	ProductStatusView.UpdateStatus updateStatus;
	boolean boardSound,underWarranty,lockBoard;
	boolean connected;
	boolean parkingSwitch;
	boolean showParking;

	@Override
	public String toString() {
		return "BoardCenter{" +
				"boardName='" + boardName + '\'' +
				", boardVersion='" + boardVersion + '\'' +
				", macid='" + macId + '\'' +
				", image=" + imageRes +
				", updateAvailable=" + updateStatus +
				", boardsound=" + boardSound +
				", isunderwarranty=" + underWarranty +
				", locktheboard=" + lockBoard +
				", isConnected=" + connected +
				", parkingSwitch=" + parkingSwitch +
				", shouldShowParking=" + showParking +
				'}';
	}
}
