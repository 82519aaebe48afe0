/*
 * Holds one bot's id, name, profile text and rating as fixed values for BotAdapter rows and the
 * selection callback.
 */
package com.selmetec.lichess.lichessui;

/**
 * A lichess bot: id, name, profile text and rating (0 when unknown).
 */
public class BotItem {
    private final String botid;
    private final String botname;
    private final String botdescription;
    /**
     * 0 stands for an unknown rating, which BotAdapter hides.
     */
    private final int elo;

    public BotItem(String botid, String botname, String botdescription, int elo) {
        this.botid = botid;
        this.botname = botname;
        this.botdescription = botdescription;
        this.elo = elo;
    }

    public String getBotid() {
        return botid;
    }

    public String getBotname() {
        return botname;
    }

    public String getBotdescription() {
        return botdescription;
    }

    public int getElo() {
        return elo;
    }
}
