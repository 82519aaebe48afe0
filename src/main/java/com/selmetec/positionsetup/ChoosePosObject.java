package com.selmetec.positionsetup;

/**
 * One position of the bundled lists (assets/*_position.json, read with Jackson).
 */
public class ChoosePosObject {
    public String fen;
    private String title;
    private String subtitle;
    private String desc;

    public String getFen() {
        return fen;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDesc() {
        return desc;
    }
}
