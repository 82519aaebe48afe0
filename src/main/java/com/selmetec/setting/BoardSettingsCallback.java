package com.selmetec.setting;

/**
 * Marks the board settings screen that opens BoardSettingDialog.
 */
public interface BoardSettingsCallback {
}
