/*
 * Plain holder for one board: a display name, a drawable id, hardware and software version
 * strings, a MAC id and a short name. Its fields are package-visible and are filled through
 * setters by the product list, the status view model and the update checker. shortName has no
 * setter and is only printed by toString.
 */
package com.selmetec.intro.productintro;

public class ProductItem {
    int imageRes;
    String name;
    String hwVersion;
    String swVersion;
    String macId;
    String shortName;

    public String getHwVersion() {
        return hwVersion;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getMacId() {
        return macId;
    }

    public String getName() {
        return name;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    @Override
    public String toString() {
        // Debug text only; any null field prints as the word null.
        return "SelmetecProduct{" +
                "name='" + name + '\'' +
                ", image=" + imageRes +
                ", hwversion='" + hwVersion + '\'' +
                ", swversion='" + swVersion + '\'' +
                ", macId='" + macId + '\'' +
                ", shortname='" + shortName + '\'' +
                '}';
    }
}
