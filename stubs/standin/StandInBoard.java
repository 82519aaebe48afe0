/*
 * Stand-in for the chess board, a Bluetooth LE peripheral that cannot be reached here. It holds what
 * the board holds (its name and address, id, firmware and hardware version, battery, its own position,
 * LEDs, settings, Wi-Fi, a firmware upload) and answers what the app writes to it, as the board's GATT
 * layout and frames are read from the app's handlers and command senders.
 *
 * Plain Android API only: the tests and the start command wire it to Robolectric's Bluetooth shadows.
 * They offer advertisement() as a scan result of a device at address(), give services() to the
 * connected BluetoothGatt as its discoverable services, hand every characteristic write to onWrite, and
 * deliver what the board sends through the Link (as incoming characteristic values, i.e. notifications).
 * Reads need nothing: the readable values are kept in the characteristics of services().
 *
 * Frames from the board: "1#<id>*" on the UART for "1#*"; "4#<mV>*" and "22#<V>*" for the battery
 * frames; "ok" on the move characteristic for each written path segment; the move a person makes on the
 * board as its piece events on the move characteristic (a lift "<square>u", a put-down "<square>d": "e2u",
 * "e4d" for e2e4), and its status (status()) on the status characteristic (on a move and on a "30#...*"
 * request); a fault as "0#<code>*" (error()); its OK button as "12-OK*" on the UART (pressOk()). A board
 * on the text protocol ("x<TEXT>z" frames) answers as told at textWrite.
 * After installing firmware it restarts: the Link drops the connection.
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class StandInBoard {

    /** Where the board's own frames go. */
    public interface Link {
        void send(UUID characteristic, byte[] value);

        /** The board restarts: its link drops, and it can be connected again. */
        void restart();
    }

    public static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID LED_SERVICE = UUID.fromString("3d0869ef-e8a4-4088-9459-5454e16820ac");
    public static final UUID MOVE = UUID.fromString("4496994f-2600-4e7e-81d5-e0f7b67ebd48");
    public static final UUID STATUS = UUID.fromString("777ac5a4-6fa8-474b-841d-091bd57d28c4");
    public static final UUID PATH = UUID.fromString("f9664d70-93ff-4cfe-9bfe-b5866aa5bef2");
    public static final UUID LED = UUID.fromString("c7d64c44-42f0-11ec-81d3-0242ac130003");
    public static final UUID SPEED = UUID.fromString("c7d64c45-42f0-11ec-81d3-0242ac130003");
    public static final UUID FEN_SERVICE = UUID.fromString("22a77dfe-37b7-11ec-8d3d-0242ac130003");
    public static final UUID FEN = UUID.fromString("c7d64c44-42f0-11ec-81d3-0242ac130004");
    public static final UUID INFO_SERVICE = UUID.fromString("c8659210-af91-4ad3-a995-a58d6fd26145");
    public static final UUID FIRMWARE = UUID.fromString("c8659211-af91-4ad3-a995-a58d6fd26145");
    public static final UUID VERSION = UUID.fromString("c8659212-af91-4ad3-a995-a58d6fd26145");
    public static final UUID WIFI = UUID.fromString("d804b648-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID CONFIG_SERVICE = UUID.fromString("d804b643-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID BUZZER = UUID.fromString("d804b644-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID CONFIG = UUID.fromString("d804b650-6ce7-4e81-9f8a-ce0f699085eb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String address;
    private final Link link;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final char[] squares = new char[64];
    public String id;
    public String firmwareVersion = "4.0.2";
    public String hardwareVersion = "1.0";
    public int battery = 80;
    public String leds = "";
    public String ledState = "";
    public String buzzer = "1";
    public String speed = "1";
    public String wifi;
    public boolean locked;
    public boolean dfuMode;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

    /** name is what the board advertises (its kind: "Swap", "Neo", "ghostsqf", ...). */
    public StandInBoard(String name, String address, Link link) {
        this.name = name;
        this.address = address;
        this.link = link;
        this.id = address;
        setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR");
        add(UART, characteristic(UART_RX, BluetoothGattCharacteristic.PROPERTY_WRITE), characteristic(UART_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        add(LED_SERVICE, characteristic(MOVE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(PATH, BluetoothGattCharacteristic.PROPERTY_WRITE), characteristic(LED, BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(SPEED, BluetoothGattCharacteristic.PROPERTY_WRITE));
        add(FEN_SERVICE, characteristic(PATH, BluetoothGattCharacteristic.PROPERTY_WRITE), characteristic(FEN, BluetoothGattCharacteristic.PROPERTY_WRITE));
        add(INFO_SERVICE, characteristic(VERSION, BluetoothGattCharacteristic.PROPERTY_READ), characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(WIFI, BluetoothGattCharacteristic.PROPERTY_WRITE));
        add(CONFIG_SERVICE, characteristic(BUZZER, BluetoothGattCharacteristic.PROPERTY_WRITE), characteristic(CONFIG, BluetoothGattCharacteristic.PROPERTY_READ));
        add(BATTERY_SERVICE, characteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ));
        updateReadValues();
    }

    public String address() {
        return address;
    }

    /** The name advertised: "DfuTarg" once the board has restarted into DFU mode. */
    public String name() {
        return dfuMode ? "DfuTarg" : name;
    }

    /** Advertising data: flags, the complete local name and the UART service. */
    public byte[] advertisement() {
        byte[] n = name().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(1); out.write(6);
        out.write(n.length + 1); out.write(9); out.write(n, 0, n.length);
        out.write(17); out.write(7);
        long lsb = UART.getLeastSignificantBits(), msb = UART.getMostSignificantBits();
        for (int i = 0; i < 16; i++) out.write((int) ((i < 8 ? lsb >>> (8 * i) : msb >>> (8 * (i - 8))) & 0xff));
        return out.toByteArray();
    }

    public List<BluetoothGattService> services() {
        return services;
    }

    /** The piece part of a FEN, a8 first. */
    public String position() {
        StringBuilder fen = new StringBuilder();
        for (int rank = 0; rank < 8; rank++) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                char c = squares[rank * 8 + file];
                if (c == '.') { empty++; continue; }
                if (empty > 0) fen.append(empty);
                empty = 0;
                fen.append(c);
            }
            if (empty > 0) fen.append(empty);
            if (rank < 7) fen.append('/');
        }
        return fen.toString();
    }

    public void setPosition(String fen) {
        int i = 0;
        for (char c : fen.split(" ")[0].toCharArray()) {
            if (c == '/') continue;
            if (Character.isDigit(c)) for (int k = 0; k < c - '0'; k++) squares[i++] = '.';
            else squares[i++] = c;
        }
    }

    /** A person moves a piece on the board, e.g. "e2e4" (a capture lifts the piece on the target square first). */
    public void move(String fromTo) {
        String fromSquare = fromTo.substring(0, 2), toSquare = fromTo.substring(2, 4);
        int from = square(fromSquare), to = square(toSquare);
        if (squares[to] != '.') link.send(moveChannel(), (toSquare + "u").getBytes(StandardCharsets.UTF_8));
        link.send(moveChannel(), (fromSquare + "u").getBytes(StandardCharsets.UTF_8));
        squares[to] = squares[from];
        squares[from] = '.';
        link.send(moveChannel(), (toSquare + "d").getBytes(StandardCharsets.UTF_8));
        sendStatus();
    }

    /** The battery runs down (or is charged) to percent; its battery characteristic reads it from then on. */
    public void setBattery(int percent) {
        battery = percent;
        updateReadValues();
    }

    /** A person presses the board's OK (e.g. to let it put its pieces back after a game): "12-OK*" on the UART. */
    public void pressOk() {
        uart("12-OK*");
    }

    /** The board reports a fault: codes 1..9 (a move it cannot make) on the move characteristic, others on the UART. */
    public void error(int code) {
        link.send(code < 10 ? MOVE : UART_TX, ("0#" + code + "*").getBytes(StandardCharsets.UTF_8));
    }

    private void sendStatus() {
        updateReadValues();
        link.send(STATUS, status().getBytes(StandardCharsets.UTF_8));
    }

    /** Its status as its sensors report it: a character a square, a8 first, '1' where a piece stands, else '0'. */
    private String status() {
        StringBuilder status = new StringBuilder();
        for (char c : squares) status.append(c == '.' ? '0' : '1');
        return status.toString();
    }

    /** A write of the app to one of the board's characteristics. */
    public void onWrite(UUID characteristic, byte[] value) {
        String text = new String(value, StandardCharsets.UTF_8);
        if (characteristic.equals(UART_RX)) {
            if (!textWrite(text)) frame(text);
        } else if (characteristic.equals(PATH)) {
            // The robot moves along each segment (a move such as "e2e4"), then asks for the next one.
            if (text.matches("[a-h][1-8][a-h][1-8].*")) {
                squares[square(text.substring(2, 4))] = squares[square(text.substring(0, 2))];
                squares[square(text.substring(0, 2))] = '.';
            }
            link.send(MOVE, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (characteristic.equals(LED)) {
            leds = text;
        } else if (characteristic.equals(FEN)) {
            setPosition(text.substring(2).split("\\|")[0]);
            updateReadValues();
        } else if (characteristic.equals(FIRMWARE)) {
            upload.write(value, 0, value.length);
        } else if (characteristic.equals(WIFI)) {
            wifi = text;
        } else if (characteristic.equals(BUZZER)) {
            buzzer = text;
        } else if (characteristic.equals(SPEED)) {
            speed = text;
        }
    }

    private void frame(String frame) {
        String code = frame.contains("#") ? frame.substring(0, frame.indexOf('#')) : frame;
        String body = frame.contains("#") ? frame.substring(frame.indexOf('#') + 1).replace("*", "") : "";
        switch (code) {
            case "1": uart("1#" + id + "*"); break;
            case "2":
                if (body.isEmpty()) dfuMode = true;
                else update(body.split("\\|")[0], body.contains("|") ? body.split("\\|")[1] : null);
                break;
            case "4": uart("4#" + (2000 + battery * 5) + "*"); break;
            case "22": uart("22#" + String.format(Locale.ROOT, "%.2f", 3.4 + battery / 100.0) + "*"); break;
            case "5": locked = true; break;
            case "11": buzzer = body; break;
            case "14": case "27": case "26": case "30":
                if ("30".equals(code)) sendStatus(); // "30#R*", "30#500*", "30#2000*": it is sent on each change too
                else ledState = frame;
                break;
            case "25": case "0": leds = body; break;
            case "24": wifi = body; break;
            case "34": uart("34#" + (wifi == null ? 0 : 1) + "*"); break; // its Wi-Fi state: 1 once set up
            case "32": case "36": upload.reset(); break;
            case "35": install(upload.toByteArray(), null); break;
            case "7": setPosition(body); updateReadValues(); break;
            default: break;
        }
    }

    // The text protocol (TextCommandSender): "x<TEXT>z" frames, written in pieces of up to 20 characters. Its
    // handler (DeviceGattHandler) hears only the UART, so the board answers there, and a person's moves go there
    // too: "GKS <version>" for BOARDTYPE, "2-<percent>*" for BATTERY, "15-OK*" once RSTVAR has cleared its LEDs,
    // and "OK" once it has moved its pieces along a path (AUTORESET, the path in pieces, SIZEDONE, the move
    // type, CODONE). CONNECTED, INVALID, OK and LIVE light its LEDs; LOCK locks it; DFU restarts it for an update.
    public boolean textProtocol;
    private final StringBuilder textIn = new StringBuilder();
    private StringBuilder textPath;
    private boolean textPathSized;

    /** A write of the text protocol (false for any other write): each frame is acted on once it is whole. */
    private boolean textWrite(String piece) {
        if (textIn.length() == 0 && !piece.startsWith("x")) return false;
        textIn.append(piece);
        if (!piece.endsWith("z")) return true;
        String text = textIn.substring(1, textIn.length() - 1);
        textIn.setLength(0);
        textProtocol = true;
        switch (text) {
            case "BOARDTYPE": uart("GKS " + firmwareVersion); break;
            case "BATTERY": uart("2-" + battery + "*"); break;
            case "LOCK": locked = true; break;
            case "DFU": dfuMode = true; break;
            case "CONNECTED": case "INVALID": case "OK": case "LIVE": ledState = text; break;
            case "RSTVAR": case "RESTART": ledState = ""; uart("15-OK*"); break;
            case "AUTORESET": textPath = new StringBuilder(); textPathSized = false; break;
            case "SIZEDONE": textPathSized = true; break;
            case "CODONE":
                if (textPath == null) break;
                java.util.regex.Matcher step = java.util.regex.Pattern.compile("[a-h][1-8][a-h][1-8]").matcher(textPath);
                while (step.find()) {
                    squares[square(step.group().substring(2))] = squares[square(step.group().substring(0, 2))];
                    squares[square(step.group().substring(0, 2))] = '.';
                }
                textPath = null;
                updateReadValues();
                uart("OK");
                break;
            default: if (textPath != null && !textPathSized) textPath.append(text); break;
        }
        return true;
    }

    private UUID moveChannel() {
        return textProtocol ? UART_TX : MOVE;
    }

    private void uart(String frame) {
        link.send(UART_TX, frame.getBytes(StandardCharsets.UTF_8));
    }

    /** A Wi-Fi update: the board fetches the firmware itself and installs it. */
    private void update(String url, String updationId) {
        new Thread(() -> {
            try (InputStream in = new URL(url + (updationId == null ? "" : (url.contains("?") ? "&" : "?") + "updationId=" + updationId)).openStream()) {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) image.write(buffer, 0, n);
                install(image.toByteArray(), url.substring(url.lastIndexOf('/') + 1));
            } catch (Exception e) {
                ledState = "update failed: " + e;
            }
        }).start();
    }

    /** The image names its version ("a.b.c" text); otherwise the release it was fetched as does. */
    private void install(byte[] image, String release) {
        String text = new String(image, StandardCharsets.UTF_8).trim();
        String version = text.matches("\\d+\\.\\d+\\.\\d+") ? text : release;
        if (version != null && version.matches("\\d+\\.\\d+\\.\\d+")) firmwareVersion = version;
        upload.reset();
        updateReadValues();
        link.restart();
    }

    private void updateReadValues() {
        String[] fw = firmwareVersion.split("\\."), hw = hardwareVersion.split("\\.");
        find(VERSION).setValue(new byte[]{Byte.parseByte(hw[0]), Byte.parseByte(hw[1]),
                Byte.parseByte(fw[0]), Byte.parseByte(fw[1]), Byte.parseByte(fw[2])});
        find(BATTERY).setValue(new byte[]{(byte) battery});
        find(CONFIG).setValue((buzzer + "," + speed).getBytes(StandardCharsets.UTF_8));
        find(STATUS).setValue(status().getBytes(StandardCharsets.UTF_8));
        find(MOVE).setValue(new byte[0]);
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services)
            if (service.getCharacteristic(uuid) != null) return service.getCharacteristic(uuid);
        return null;
    }

    private static int square(String sq) {
        return (8 - (sq.charAt(1) - '0')) * 8 + (sq.charAt(0) - 'a');
    }

    private void add(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        services.add(service);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        return c;
    }
}
