package com.selmetec.squareoffpro;

/**
 * One row of the update status list. Fields are package-private, so code in this package can set
 * them directly.
 */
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

}
