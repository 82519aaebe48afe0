/*
 * Sorts chess boards found in a BLE scan by their advertised name, and reports a few states of the
 * shared BleDeviceManager. Most checks take a Nordic ScanResult and read the scan record's device
 * name if there is one, or else the BluetoothDevice name. They lowercase that name with the
 * default locale and look for one whole word in it through containsWord. The model tests (swap,
 * neo, neoz, gksx, nb and SelmeTec Pro) are combined by isSupportedBoard and the isSwap helpers,
 * and each one-line capability check at the end maps a feature onto one of them. Nothing is
 * cached, so every call reads the names again and compiles new regex patterns.
 */
package com.dorvinex.chessapp.ble.dfu

import android.annotation.SuppressLint
import android.util.Log
import java.util.Locale
import java.util.regex.Pattern
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Lint's missing-permission warning is suppressed because BluetoothDevice.name is read below. On
 * Android 12 and later that read needs the connect permission, so callers must already hold it.
 */
@SuppressLint("MissingPermission")
class BoardUtil {

    companion object {

        /**
         * The word becomes a regex pattern between \b boundaries, so it matches only where no
         * letter or digit touches it on either side. For example, "neo" matches "swap neo 2" but
         * not "neoz" or "neo2". The spaces inside a phrase such as "square off pro" must match
         * exactly, and find() accepts a match anywhere in the string.
         */
        private fun containsWord(s: String, word: String): Boolean {
            val pattern = Pattern.compile("\\b$word\\b")
            val matcher = pattern.matcher(s)
            return matcher.find()
        }

        @JvmStatic
        fun isDfuMode(name: String?): Boolean {
            // Only an exact name counts once it is lowercased: "DfuTarg" matches and "DfuTarg 1"
            // does not. A null name returns false.
            name?.let {
                val targetName = name.lowercase(Locale.getDefault())
                Log.d("BoardUtil", "isDfuMode: name = $targetName")
                return "dfutarg" == targetName
            }
            return false
        }

        @JvmStatic
        fun isFactoryName(name: String?): Boolean {
            name?.let {
                val targetName = name.lowercase(Locale.getDefault())
                // sqfTag is tested as a plain substring, not as a whole word, while "sqsim" must
                // equal the whole name. Both sides of that equality are lowercased with the same
                // default locale.
                return targetName.contains(DfuNameFilters.sqfTag) ||
                        "SQSIM".lowercase(Locale.getDefault()) == targetName
            }
            return false
        }

        @JvmStatic
        fun isGksx(result: ScanResult?) : Boolean {
            // The advertised name in the scan record wins over the device name, because the second
            // branch runs only when the record has no name. So a record named "Board" on a device
            // named "GKSX" returns false.
            if (result?.scanRecord != null && result.scanRecord?.deviceName != null) {
                result.scanRecord?.deviceName?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    val contain = containsWord(targetName, "gksx")
                    Log.d("BoardUtil", "isGKSX: name = $targetName, contain = $contain")
                    return contain
                } ?: return false
            } else if (result?.device?.name != null) {
                result.device.name?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    val contain = containsWord(targetName, "gksx")
                    Log.d("BoardUtil", "isGKSX: name = $targetName, contain = $contain")
                    return contain
                } ?: return false
            } else {
                return false
            }
        }

        @JvmStatic
        fun isSupportedBoard(result: ScanResult?) = isSwapBoard(result)
                || isNeoBoard(result)
                || isSelmeTecPro(result)
                || isNeozBoard(result)
                || isGksx(result)

        @JvmStatic
        fun isNbBoard(result: ScanResult?): Boolean {
            if (result?.scanRecord != null && result.scanRecord?.deviceName != null) {
                result.scanRecord?.deviceName?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    // Matches "nb" only as a whole word: "swap nb" matches, while "nbx" and "snb"
                    // do not.
                    return containsWord(targetName, "nb")
                } ?: return false
            } else if (result?.device?.name != null) {
                result.device.name?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    return containsWord(targetName, "nb")
                } ?: return false
            } else {
                return false
            }
        }

        @JvmStatic
        fun isNeoBoard(result: ScanResult?): Boolean {
            if (result?.scanRecord != null && result.scanRecord?.deviceName != null) {
                result.scanRecord?.deviceName?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    return containsWord(targetName, "neo")
                } ?: return false
            } else if (result?.device?.name != null) {
                // Because of the word boundary, a name holding "neoz" is not a Neo board here;
                // isNeozBoard is the test that matches it.
                return containsWord(result.device.name.lowercase(Locale.getDefault()), "neo")
            } else {
                return false
            }
        }

        @JvmStatic
        fun isNeozBoard(result: ScanResult?) : Boolean {
            if (result?.scanRecord != null && result.scanRecord?.deviceName != null) {
                result.scanRecord?.deviceName?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    return containsWord(targetName, "neoz")
                } ?: return false
            } else if (result?.device?.name != null) {
                result.device.name?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    return containsWord(targetName, "neoz")
                } ?: return false
            } else {
                return false
            }
        }

        /**
         * Reports gattReady of the shared BleDeviceManager instance and does not look at any
         * scan result.
         */
        @JvmStatic
        fun isDfuSupported(): Boolean {
            return BleDeviceManager.getInstance().gattReady
        }

        @JvmStatic
        fun isSwapBoardFirmware(result: ScanResult?, fw: String?): Boolean = when {
            "2.3.5" == fw -> {
                false
            }
            else -> {
                isSwapBoard(result)
            }
        }


        /**
         * Entries in SWAPNEO_OLDBOARD are compared against the lowercased name. When the record
         * or else the device has a name, an entry that is not a substring of it moves the loop on
         * to the next entry, and the first entry that is a substring decides the result by the
         * whole-word test.
         */
        @JvmStatic
        fun isSwapNeoOldBoard(result: ScanResult?): Boolean {
            // The name is picked record-first as in the other checks. With no name at all the
            // first pass returns false, and an empty productNames list also ends in false.
            val productNames = DfuNameFilters.productNames
            for (name in productNames) {
                if (result?.scanRecord != null && result.scanRecord?.deviceName != null) {
                    result.scanRecord?.deviceName?.let {
                        val targetName = it.lowercase(Locale.getDefault())
                        // An entry found only inside a longer word ends the search with false.
                        // With an entry "ne" and the name "swap neo", "ne" is a substring but not
                        // a whole word, so the entries after it are never tried.
                        if (targetName.contains(name)) {
                            return containsWord(targetName, name)
                        }
                    }
                } else if (result?.device?.name != null) {
                    result.device.name?.let {
                        val targetName = it.lowercase(Locale.getDefault())
                        if (targetName.contains(name)) {
                            return containsWord(targetName, name)
                        }
                    } ?: return false
                } else {
                    return false
                }
            }
            return false
        }

        @JvmStatic
        fun isSelmeTecPro(result: ScanResult?): Boolean {

            if (result?.scanRecord != null && result.scanRecord?.deviceName != null) {
                result.scanRecord?.deviceName?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    // Any one of the three phrases is enough, each as a whole-word match. So
                    // "square off pro 2" matches, but "square off professional" does not, since
                    // "pro" runs into "f".
                    return containsWord(targetName, "ghostsqf") ||
                            containsWord(targetName, "square off pro") ||
                            containsWord(targetName, "selmetec pro")
                } ?: return false
            } else if (result?.device?.name != null) {
                result.device.name?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    return containsWord(targetName, "ghostsqf") ||
                            containsWord(targetName, "square off pro") ||
                            containsWord(targetName, "selmetec pro")
                } ?: return false
            } else {
                return false
            }
        }

        @JvmStatic
        fun isSelmeTecName(name: String?): Boolean {
            name?.let {
                val targetName = name.lowercase(Locale.getDefault())
                // targetName is already lowercased before it is passed to isFactoryName. Names
                // like "selmetec x" or "my square off" are accepted through the substring checks.
                return ("square off" == targetName) ||
                        isFactoryName(targetName) ||
                        ("SQSIM".lowercase(Locale.getDefault()) == targetName) ||
                        targetName.contains("square off") ||
                        targetName.contains("selmetec")
            } ?: return false
        }

        @JvmStatic
        fun isSelmeTecTest(name: String?): Boolean =
            name?.let {
                // Unlike the other name checks, this one does not lowercase the name. Only these
                // two exact spellings match, so "square off test a" returns false.
                val isSqoTest = when (name) {
                    "Square Off test A" -> true
                    "Square Off test B" -> true
                    else -> false
                }

                return isSqoTest
            } ?: false

        @JvmStatic
        fun isSwapBoard(result: ScanResult?): Boolean {
            if (result?.scanRecord != null && result.scanRecord?.deviceName != null) {
                result.scanRecord?.deviceName?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    // Matches "swap" as a whole word after lowercasing: "Swap 2" matches and
                    // "swapper" does not.
                    return containsWord(targetName, "swap")
                } ?: return false
            } else if (result?.device?.name != null) {
                result.device.name?.let {
                    val targetName = it.lowercase(Locale.getDefault())
                    return containsWord(targetName, "swap")
                } ?: return false
            } else {
                return false
            }
        }

        @JvmStatic
        fun isSwapOrNeo(result: ScanResult?): Boolean {
            return isSwapBoard(result) || isNeoBoard(result)
        }

        @JvmStatic
        fun isSwapNeoOrGksx(result: ScanResult?): Boolean {
            return isSwapBoard(result) || isNeoBoard(result) || isGksx(result)
        }

        @JvmStatic
        fun isSwapNeoOrSelmeTecPro(result: ScanResult?) = isSwapBoard(result) || isNeoBoard(result) || isSelmeTecPro(result)

        // What a board can do, by kind. Pro boards show moves with LEDs and take FEN frames; the
        // pieces are set up and moved by hand. Swap, Neo and GKSX boards are started with a start
        // command. Boards on the text protocol (GKS, KDS) are none of the supported kinds.
        @JvmStatic fun isProBoard(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun isProPlusBoard(result: ScanResult?) = isNeozBoard(result)
        /**
         * This is the negation of isSupportedBoard, so a null result or a device with no name
         * counts as basic.
         */
        @JvmStatic fun isBasicBoard(result: ScanResult?) = !isSupportedBoard(result)
        @JvmStatic fun isBoardDevice(result: ScanResult?) = isSupportedBoard(result)
        @JvmStatic fun isCompatibleBoard(result: ScanResult?) = isSupportedBoard(result)
        /**
         * The result is only checked for null. The answer is the manager's connection state,
         * whichever device the result names.
         */
        @JvmStatic fun isConnected(result: ScanResult?) = result != null && BleDeviceManager.getInstance().isConnected()
        @JvmStatic fun isFenBoard(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun isPictureModeBoard(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun isPrimaryModel(result: ScanResult?) = isSelmeTecPro(result)
        /**
         * Covers swap and neo names only, not neoz or gksx.
         */
        @JvmStatic fun isSecondaryModel(result: ScanResult?) = isSwapOrNeo(result)
        @JvmStatic fun needsBoardSetup(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun requiresBoardSetup(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun supportsPositionSetup(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun supportsAutoSetup(result: ScanResult?) = isSelmeTecPro(result)
        /**
         * Manual setup depends on neoz names alone, while the setup checks above it depend on the
         * Pro test.
         */
        @JvmStatic fun requiresManualSetup(result: ScanResult?) = isNeozBoard(result)
        @JvmStatic fun needsStartCommand(result: ScanResult?) = isSwapNeoOrGksx(result)
        @JvmStatic fun supportsGameCommands(result: ScanResult?) = isSwapNeoOrGksx(result)
        @JvmStatic fun supportsLedReset(result: ScanResult?) = isSwapNeoOrGksx(result)
        @JvmStatic fun isSelfParkingBoard(result: ScanResult?) = isSwapOrNeo(result)
        /**
         * Because of word boundaries, neoz names fail isNeoBoard, so this check does not overlap
         * isSelfParkingBoard unless a name holds both kinds of word.
         */
        @JvmStatic fun isSelfParkingLiteBoard(result: ScanResult?) = isNeozBoard(result) || isGksx(result)
        /**
         * Resetting, the version check and the stream limit are all decided by the whole-word "nb"
         * test.
         */
        @JvmStatic fun isResettableBoard(result: ScanResult?) = isNbBoard(result)
        @JvmStatic fun isManualParkingUnsupported(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun usesBoardGameSetting(result: ScanResult?) = isSelmeTecPro(result)
        /**
         * isNeozBoard is added because the whole-word neo test inside isSwapNeoOrGksx does not
         * match "neoz".
         */
        @JvmStatic fun usesCompactGameSetting(result: ScanResult?) = isSwapNeoOrGksx(result) || isNeozBoard(result)
        @JvmStatic fun supportsProUpdate(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun supportsWifiUpdate(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun skipsUpdateScreen(result: ScanResult?) = isSelmeTecPro(result)
        @JvmStatic fun needsVersionCheck(result: ScanResult?) = isNbBoard(result)
        @JvmStatic fun isStreamReady(result: ScanResult?) = isSwapNeoOrSelmeTecPro(result)
        @JvmStatic fun isStreamRestricted(result: ScanResult?) = isNbBoard(result)
        /**
         * isSelmeTecName receives only the scan record's name, never device.name, so a result with
         * no record name is judged by isSupportedBoard alone. A null result returns false here,
         * unlike isBasicBoard, which returns true for null.
         */
        @JvmStatic fun isStreamUnsupported(result: ScanResult?) = result != null && !isSupportedBoard(result) && !isSelmeTecName(result.scanRecord?.deviceName)
        /**
         * The board is set up for a game from the app once it is connected and ready.
         */
        @JvmStatic fun isAutoSetupEnabled() = BleDeviceManager.getInstance().gattReady
    }

}
