/*
 * Turns an integer game type code and an over-the-board flag into one enum value. The presenter
 * sends the value's ordinal with the post-game report.
 */
package com.dorvinex.chessapp.ui.aftergame;

public class GameTypeMapper {

    /**
     * The report uses ordinal(), so reordering or inserting constants changes the numbers sent.
     */
    public enum GameVariant {
        AI,
        AI_OTB,
        SQF_ONLINE,
        SQF_ONLINE_OTB,
        LIVE_STREAM,
        LIVE_STREAM_OTB,
        CC,
        CC_OTB,
        LICHESS,
        LICHESS_OTB,
        CUSTOM_POS,
        CUSTOM_POS_OTB,
        CM,
        CM_OTB,
        C24,
        C24_OTB
    }

    /**
     * Each known code maps to a plain variant or its OTB twin: codes 0 and 4 both give AI, and 7
     * gives the custom position variants. Any other code, such as 6, gives plain AI even when otb
     * is true.
     */
    public static GameVariant mapGameType(int code, final boolean otb) {
        GameVariant gameVariant;
        switch (code) {
            case 4, 0 -> {
                if (otb) {
                    gameVariant = GameVariant.AI_OTB;
                } else {
                    gameVariant = GameVariant.AI;
                }
            }
            case 1 -> {
                if (otb) {
                    gameVariant = GameVariant.SQF_ONLINE_OTB;
                } else {
                    gameVariant = GameVariant.SQF_ONLINE;
                }
            }
            case 3 -> {
                if (otb) {
                    gameVariant = GameVariant.LIVE_STREAM_OTB;
                } else {
                    gameVariant = GameVariant.LIVE_STREAM;
                }
            }
            case 2 -> {
                if (otb) {
                    gameVariant = GameVariant.CC_OTB;
                } else {
                    gameVariant = GameVariant.CC;
                }
            }
            case 5 -> {
                if (otb) {
                    gameVariant = GameVariant.LICHESS_OTB;
                } else {
                    gameVariant = GameVariant.LICHESS;
                }
            }
            case 8 -> {
                if (otb) {
                    gameVariant = GameVariant.CM_OTB;
                } else {
                    gameVariant = GameVariant.CM;
                }
            }
            case 7 -> {
                if (otb) {
                    gameVariant = GameVariant.CUSTOM_POS_OTB;
                } else {
                    gameVariant = GameVariant.CUSTOM_POS;
                }
            }
            default -> {
                gameVariant = GameVariant.AI;
            }
        }
        return gameVariant;

    }
}
