/*
 * Base class for board command senders, plus a factory that picks one. selectCommandForVersion
 * reads the connected or last-scanned BLE device from BleDeviceManager and checks its board type
 * through BoardUtil. It then uses the firmware version string to choose a sender; some come from
 * getInstance and others are created new on each call. The static helpers compare firmware version
 * strings, and splitIntoChunks cuts text into fixed-size pieces.
 */
package com.selmetec.ble.commands;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public abstract class BoardCommand implements BoardCommandSink {
    public enum FileCommand {
        fileuplodcompleted,
        openfile_buffer, delete_existing_file
    }
    public enum LedCommand {
        playledoff,
        greenled,
        redled,
        boardstatus,
        yellowled,
        stopstatus, startgame,
        startgameasblack,facetofacegame
    }
    /**
     * FenBoardManager maps only some of these actions to writes; the rest reach its switch without
     * a case and send nothing.
     */
    public enum BoardAction {
        dfu,
        reboot,
        battery,
        boardtype, lock,
        connected , endgame,invalid,enable_buzzer,disable_buzzer,
        ok, restart, promotion,gohomescreen,resumegame, readboardstatus, battery_voltage, fasterstatus, readboardconfig, slowerstatus, stoppreading, swap, neo, soundon, soundoff,boardrestreason
    }

    public enum WifiCommand {
        read_wifi,removewifi, scan_for_wifi_on_board, request_for_wificredential, get_wifi_connection_result,test_wifi_connection
    }
    public enum SettingType {buzzer, boardspeed}

    @SuppressLint("MissingPermission")
    public static BoardCommand selectCommandForVersion(String firmwareVersion) {
        String boardName = null;
        ScanResult scanResult = null;

        // The connected device is preferred over the last scan result, both for the board name and
        // for the Neoz, Gksx, Swap, Neo and Nb checks below.
        ScanResult activeDevice = BleDeviceManager.getInstance().connectedDevice;

        if (activeDevice != null) {
            scanResult = activeDevice;
        } else {
            scanResult = BleDeviceManager.getInstance().lastScanResult;
        }
        if (scanResult != null) {
            boardName = scanResult.getScanRecord().getDeviceName();
            if (boardName == null) {
                boardName = scanResult.getDevice().getName();
            }
        }

        // Here the board name only has to be non-null; the Pro check looks at connectedDevice, not
        // at the scan result chosen above.
        if (boardName != null && BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
            // Versions match as exact strings: "2.5.7" gives a new ProCommandSender, "3.0.5" gives
            // StatusCommandSender, and any other version, null included, gives FenBoardManager.
            if ("2.5.7".equals(firmwareVersion)) {
                return new ProCommandSender();
            }
            if ("3.0.5".equals(firmwareVersion)) {
                return StatusCommandSender.getInstance();
            }
            return FenBoardManager.getInstance();
        }
        if (BoardUtil.isNeozBoard(scanResult)) {
            return BoardCommandSender.getInstance();
        }

        // FOR GKSX
        if (BoardUtil.isGksx(scanResult)) {
            return BoardCommandSender.getInstance();
        }


        if (BoardUtil.isSwapBoard(scanResult) || BoardUtil.isNeoBoard(scanResult) || BoardUtil.isNbBoard(scanResult)) {
            if ("2.3.5".equals(firmwareVersion)) {
                return BoardCommandSender2.getInstance();
            }
            return StatusCommandSender.getInstance();
        }

        // Example: "4.0.1" and "4.1" give LegacyCommandSender, while "4.0" gives
        // TextCommandSender.
        if (isAtLeast401(firmwareVersion)) {
            return new LegacyCommandSender();
        }

            return new TextCommandSender();

    }

    public static boolean isAtLeast401(String firmwareVersion) {
        // Input without a dot falls back to the concatenated digits. "v500" passes, while "40" and
        // "" (which gives 0) fail, and null gives 0 and fails.
        if (firmwareVersion == null || firmwareVersion.indexOf('.') < 0) {
            return parseVersionNumber(firmwareVersion) >= 401;
        }
        // Leading non-digits are dropped before splitting on runs of non-digits, so "v5.0-beta"
        // gives parts 5 and 0, and 5 > 4 returns true at once.
        String[] parts = firmwareVersion.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        int[] minimum = {4, 0, 1};
        for (int i = 0; i < minimum.length; i++) {
            // A missing part counts as 0, and the first part that differs from 4, 0, 1 decides the
            // result. A part beyond int range makes Integer.parseInt throw NumberFormatException.
            int part = i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
            if (part != minimum[i]) {
                return part > minimum[i];
            }
        }
        return true;
    }

    public static BoardCommand getInstance(String firmwareVersion) {
        return selectCommandForVersion(firmwareVersion);
    }

    // Parse firmware string to integer
    public static int parseVersionNumber(String firmwareVersion) {
        if (firmwareVersion != null) {
            // Place value is lost: "4.10" gives 410 and "10.0" gives 100. Digits beyond int range
            // make Integer.parseInt throw NumberFormatException.
            String digitsOnly = firmwareVersion.replaceAll("[^0-9]", ""); // e.g., "2.3.5" -> "235", "4.0" -> "40"
            if (!TextUtils.isEmpty(digitsOnly)) {
                return Integer.parseInt(digitsOnly);
            }
        }
        return 0;
    }



    public static int getVersionCode(String firmwareVersion) {
        return parseVersionNumber(firmwareVersion);
    }

    public static boolean supportsFaceToFace(String version) {
        return isNewBoardFirmware(version);
    }

    public static boolean isNewBoardFirmware(String version) {
        // True for firmware 4.0.1 and up, or whenever BoardUtil.isSwapNeoOrSelmeTecPro accepts the
        // connected device, whatever its version.
        return isAtLeast401(version) || BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice);
    }


    /**
     * Cuts data into consecutive pieces of chunkSize characters, with a shorter last piece.
     * "abcdefg" with 3 gives "abc", "def", "g", and empty data gives an empty list. chunkSize must
     * be positive, because with 0 the index never advances.
     */
    public List<String> splitIntoChunks(String data, int chunkSize) {
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < data.length(); i += chunkSize) {
            chunks.add(data.substring(i, Math.min(i + chunkSize, data.length())));
        }
        return chunks;
    }
}
