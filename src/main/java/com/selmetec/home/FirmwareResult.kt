/*
 * Paired success and failure outcomes for bledfu, wifidfu and fwupload steps.
 */
package com.selmetec.home

enum class FirmwareResult {
    bledfusuccess,
    bledfufailed,
    wifidfusuccess,
    wifidfufailed,
    fwuploadcomplete,
    fwuploadfailed,
}
