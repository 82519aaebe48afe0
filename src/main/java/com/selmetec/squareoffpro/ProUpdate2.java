/*
 * Holds one row of the update status list: a name, a status code, a firmware-version text and a
 * size, each with plain setters and, except the size, getters. The alias setters map
 * FirmwareUpdater's names onto these fields, so a description ends up in firmwareVersion and an
 * icon in fileSize.
 */
package com.selmetec.squareoffpro;

public class ProUpdate2 {

    public String getUpdateName() {
        return updateName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    String updateName;

    public void setUpdateName(String updateName) {
        this.updateName = updateName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    int statusCode;
    String firmwareVersion;
    int fileSize;

    // The names FirmwareUpdater uses: title, description and icon are the name, text and image
    // of the row.
    public int getStatus() { return statusCode; }
    public void setStatus(int status) { setStatusCode(status); }
    public void setTitle(String title) { setUpdateName(title); }
    public void setDescription(String description) { setFirmwareVersion(description); }
    /**
     * fileSize has no getter, so the icon value can be read only through the package-private
     * field.
     */
    public void setIcon(int icon) { setFileSize(icon); }

}
