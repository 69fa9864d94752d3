package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class ServerSync implements Runnable {

    // Configuration
    public static String serverUrl = "http://localhost:8080/gameurl";
    public static int gameId = 1;
    public static int seriesId = 1;
    public static int avatarsId = 1;
    public static int providerCode = 1;
    public static String versionName = "1.0.0";
    public int firstRecordNum = 0;
    public int ratingsRecordsCount = 0;
    private HttpConnection connection = null;
    public static int action = 0;
    public static int errorCode = 0;
    public static int status = 0;
    private byte[] requestBytes = null;
    private byte[] responseBytes = null;
    public static boolean running = false;
    public static long startTime = 0;
    public static String[] names = new String[11];
    public static String[] passwords = new String[1];
    public static int[] playerIds = new int[11];
    public static int[] frames = new int[11];
    public static int[] ratings = new int[11];
    public static int[] levels = new int[11];
    public static int[] stats = new int[11];
    public static boolean[] unlocked = new boolean[1];
    public static boolean[] loaded = new boolean[1];
    public static long[] timestamps = new long[1];
    public static int currentIndex = 0;
    public static int sequence = 0;
    public static byte[] avatarData = null;
    public static Image avatarImage = null;
    public static int avatarWidth = 0;
    public static int avatarHeight = 0;
    public static int avatarFrames = 0;
    public static int level = 0;
    public static int[] flags = new int[4];
    public static String playerName = "";
    public static String playerMessage = "";
    public static StyledText pendingText = null;
    public static boolean active = true;
    public static boolean paused = false;
    public static boolean[] cursorVisible = new boolean[]{false, false};
    public static boolean[] caretEnabled = new boolean[]{false, false};
    public static boolean[] editing = new boolean[]{false, false};
    public static int[] cursorPos = new int[]{0, 0};
    private static int[] lastCursorPos = new int[]{0, 0};
    public static StringBuffer[] textBuffers = new StringBuffer[2];
    public static StyledText[] textRenderers = new StyledText[2];
    public static int activeField = 0;
    private static int caretX = 0;
    private static boolean layoutDirty = true;
    private static short[] widthBuffer = new short[1];
    private static int caretWidth = 0;
    private static int lastField = 0;
    // Characters cycled through by each numeric key
    private static char[][] keypadChars = new char[][]{
        {'.', ',', '-', '?', '@', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'},
        {' ', '0'}
    };
    public static long repeatDelay = 2000;
    public static long lastKeyTime = 0;
    private static int lastKey = -1;
    private static int keyIndex = 0;
    private static boolean keyPending = false;
    public static boolean textEntry = false;
    public static int pendingOffset = 0;
    public static boolean backspace = false;
    public static boolean uppercase = false;
    public static int scrollTop = 0;
    private static StyledText[][] rows = null;
    public static int pageIndex = 1;
    private static int pageStart = 1;
    private static int pageSize = 0;

    static {
        textBuffers[0] = new StringBuffer();
        textBuffers[1] = new StringBuffer();
    }

    public static void loadConfig() {
        PropertyFile config = new PropertyFile("config.ini");
        serverUrl = config.lookup("server_url");
        gameId = config.lookupInt("game_id", 0);
        seriesId = config.lookupInt("series_id", 0);
        avatarsId = config.lookupInt("avatars_id", 0);

        String version = Midlet.instance.getAppProperty("MIDlet-Version");
        versionName = (version == null || version.equals("")) ? "1.0.0" : version;

        providerCode = 1;
        String provider = Midlet.instance.getAppProperty("Provider-Code");
        if (provider != null && provider != "") {
            try {
                providerCode = Integer.parseInt(provider);
            } catch (Exception ex) {}
        }
        System.gc();
    }

    public final void run() {
        running = true;
        startTime = System.currentTimeMillis();
        errorCode = 0;
        status = 0;

        DataInputStream input = null;
        DataOutputStream output = null;
        errorCode = 0;

        try {
            connection = (HttpConnection)Connector.open(serverUrl);
            connection.setRequestMethod("POST");

            output = new DataOutputStream(connection.openOutputStream());
            output.writeInt(requestBytes.length);
            output.write(requestBytes);
            output.write("\u0000".getBytes());
            output.flush();

            int responseCode = connection.getResponseCode();
            errorCode = (responseCode != 200) ? 110 : (input = connection.openDataInputStream()).readInt();

            if (errorCode == 0) {
                int length = input.readInt();
                if (length < 0) {
                    throw new IOException("Invalid response length");
                }
                responseBytes = null;
                System.gc();
                responseBytes = readBytes(input, length);
                parseResponse();
            }
        } catch (Exception ex) {
            System.out.println("Connection error");
            if (errorCode == 0) {
                errorCode = 110;
            }
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                output.close();
            } catch (Exception ex) {}

            try {
                connection.close();
            } catch (Exception ex) {
                if (errorCode == 0) {
                    errorCode = 110;
                }
            }
        }
        running = false;
    }

    private static byte[] readBytes(DataInputStream input, int length) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            int count = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    public final void submit(int actionCode) {
        ByteArrayOutputStream requestStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(requestStream);

        try {
            out.writeInt(gameId);
            out.writeInt(actionCode);

            switch (actionCode) {
                case 10:
                    out.writeUTF(names[currentIndex]);
                    out.writeUTF(passwords[currentIndex]);
                    playerIds[currentIndex] = 0;
                    break;
                case 20:
                    out.writeInt(playerIds[currentIndex]);
                    out.writeInt(ratings[currentIndex]);
                    out.writeInt(levels[currentIndex]);
                    out.writeInt(stats[currentIndex]);
                    break;
                case 40:
                    out.writeInt(playerIds[currentIndex]);
                    out.writeInt(frames[currentIndex]);
                    break;
                case 60:
                    out.writeInt(playerIds[currentIndex]);
                    ByteArrayOutputStream stateStream = new ByteArrayOutputStream();
                    DataOutputStream stateOut = new DataOutputStream(stateStream);
                    Game.saveState(stateOut);
                    byte[] state = stateStream.toByteArray();
                    out.writeInt(state.length);
                    out.write(state);
                    try {
                        stateOut.close();
                    } catch (Exception ex) {}
                    try {
                        stateStream.close();
                    } catch (Exception ex1) {}
                    break;
                case 70:
                    out.writeInt(playerIds[currentIndex]);
                    break;
                case 80:
                case 90:
                    out.writeInt(playerIds[currentIndex]);
                    out.writeInt(10);
                    break;
                default:
                    break;
            }

            out.writeInt(seriesId);
            out.writeInt(avatarsId);
            out.writeInt(providerCode);
            out.writeUTF(versionName);
            out.writeInt(sequence);
            out.writeInt(level);
            out.write("\u0000".getBytes());

            requestBytes = null;
            System.gc();
            requestBytes = requestStream.toByteArray();
            out.close();
            requestStream.close();
        } catch (Exception ex) {
            // The worker then fails with the connection error instead of sending an old request.
            requestBytes = null;
        }

        action = actionCode;
        Thread worker = new Thread(this);
        worker.start();
    }

    private void parseResponse() {
        if (responseBytes == null) {
            System.out.println("Response is \"null\"");
            return;
        }

        ByteArrayInputStream stream = new ByteArrayInputStream(responseBytes);
        DataInputStream input = new DataInputStream(stream);
        int selectedIndex = 0;

        try {
            status = input.readInt();
            switch (action) {
                case 10:
                    playerIds[currentIndex] = input.readInt();
                    break;
                case 20:
                    loaded[currentIndex] = true;
                    break;
                case 40:
                case 60:
                    break;
                case 70:
                    save(false);
                    ratings[currentIndex] = input.readInt();
                    levels[currentIndex] = input.readInt();
                    stats[currentIndex] = input.readInt();
                    loaded[currentIndex] = true;
                    if (status == 0) {
                        int length = input.readInt();
                        if (length < 0 || length > input.available()) {
                            throw new IOException("Invalid state length");
                        }
                        byte[] payload = new byte[length];
                        // The saved state follows the five ints read so far
                        System.arraycopy(responseBytes, 20, payload, 0, length);
                        ByteArrayInputStream buffer = new ByteArrayInputStream(payload);
                        DataInputStream stateInput = new DataInputStream(buffer);
                        try {
                            Game.loadState(stateInput, false);
                        } catch (Exception ex) {
                            errorCode = 150;
                            load(false);
                        }
                        try {
                            stateInput.close();
                        } catch (Exception ex) {}
                        try {
                            buffer.close();
                        } catch (Exception ex) {}
                        try {
                            input.skip(length);
                        } catch (Exception ex) {}
                    }
                    break;
                case 80:
                case 90:
                    firstRecordNum = input.readInt();
                    firstRecordNum++;
                    System.out.println("firstRecordNum = " + firstRecordNum);
                    ratingsRecordsCount = input.readInt();
                    System.out.println("ratingsRecordsCount = " + ratingsRecordsCount);
                    if (ratingsRecordsCount > 10) {
                        ratingsRecordsCount = 10;
                    }
                    for (int record = 1; record < ratingsRecordsCount + 1; record++) {
                        playerIds[record] = input.readInt();
                        frames[record] = input.readInt();
                        names[record] = input.readUTF();
                        ratings[record] = input.readInt();
                        levels[record] = input.readInt();
                        stats[record] = input.readInt();
                        if (playerIds[record] == playerIds[0]) {
                            selectedIndex = record - 1;
                        }
                    }
                    scrollTop = 0;
                    break;
                default:
                    System.out.println("Unknown action code on processing response: " + action);
            }

            if (action == 90) {
                scrollTop = selectedIndex;
            }

            boolean payloadFlag = input.readBoolean();
            if (payloadFlag) {
                frames[currentIndex] = input.readInt();
            }

            payloadFlag = input.readBoolean();
            if (payloadFlag) {
                sequence = input.readInt();
                avatarWidth = input.readInt();
                avatarHeight = input.readInt();
                avatarFrames = input.readInt();
                int avatarLength = input.readInt();
                if (avatarLength < 0 || avatarLength > input.available()) {
                    throw new IOException("Invalid avatar length");
                }
                avatarImage = null;
                avatarData = null;
                System.gc();
                avatarData = new byte[avatarLength];
                for (int index = 0; index < avatarData.length; index++) {
                    avatarData[index] = (byte)input.read();
                }
                save(true);
            }

            payloadFlag = input.readBoolean();
            if (payloadFlag) {
                playerName = input.readUTF();
                playerMessage = input.readUTF();
            }

            level = 0;
            save(false);
        } catch (Exception ex) {
            if (errorCode != 150) {
                errorCode = 140;
                System.out.println("Error processing response " + ex.getMessage());
            }
        }
    }

    public final void cancel() {
        try {
            connection.close();
        } catch (Exception ex) {
            errorCode = 110;
        }
        errorCode = 120;
        running = false;
    }

    public static void reset() {
        sequence = 0;
        avatarData = null;
        avatarImage = null;
        level = 0;
        for (int index = 0; index < 4; index++) {
            flags[index] = index;
        }
        playerName = "";
        playerMessage = "";
        for (int index = 0; index < 1; index++) {
            currentIndex = index;
            resetSlot();
        }
        unlocked[0] = false;
        currentIndex = 0;
        load(false);
        save(false);
    }

    private static void resetSlot() {
        names[currentIndex] = "";
        passwords[currentIndex] = "";
        playerIds[currentIndex] = 0;
        frames[currentIndex] = 0;
        ratings[currentIndex] = 0;
        levels[currentIndex] = 0;
        stats[currentIndex] = 0;
        unlocked[currentIndex] = (currentIndex != 0);
        loaded[currentIndex] = false;
        timestamps[currentIndex] = 0;
    }

    public static void load(boolean isAvatar) {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        try {
            store = RecordStore.openRecordStore(isAvatar ? "avatars" : "profiles", false);
            byte[] record = store.getRecord(1);
            byteStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(byteStream);

            if (isAvatar) {
                avatarWidth = dataStream.readInt();
                avatarHeight = dataStream.readInt();
                avatarFrames = dataStream.readInt();
                int dataLength = dataStream.readInt();
                avatarData = null;
                avatarImage = null;
                System.gc();
                avatarData = new byte[dataLength];
                for (int index = 0; index < avatarData.length; index++) {
                    avatarData[index] = (byte)dataStream.read();
                }
                avatarImage = Image.createImage(avatarData, 0, dataLength);
                avatarData = null;
            } else {
                currentIndex = dataStream.readInt();
                sequence = dataStream.readInt();
                level = dataStream.readInt();
                playerName = dataStream.readUTF();
                playerMessage = dataStream.readUTF();
                for (int index = 0; index < 4; index++) {
                    flags[index] = dataStream.readInt();
                }
                for (int index = 0; index < 1; index++) {
                    names[index] = dataStream.readUTF();
                    passwords[index] = dataStream.readUTF();
                    playerIds[index] = dataStream.readInt();
                    frames[index] = dataStream.readInt();
                    ratings[index] = dataStream.readInt();
                    levels[index] = dataStream.readInt();
                    stats[index] = dataStream.readInt();
                    unlocked[index] = dataStream.readBoolean();
                    loaded[index] = dataStream.readBoolean();
                    Game.loadState(dataStream, true);
                }
            }
        } catch (Exception ex) {
            System.out.println((isAvatar ? "Error loading avatars: " : "Error loading scores: ") + ex.getMessage());
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {}

            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception ex) {}

            try {
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (Exception ex) {}

            System.gc();
        }

        if (!isAvatar && playerIds[0] != 0) {
            textBuffers[0].delete(0, textBuffers[0].length());
            textBuffers[0].append(names[0]);
            cursorPos[0] = 10;
        }
    }

    public static void save(boolean isAvatar) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        RecordStore store = null;

        try {
            if (isAvatar) {
                dataStream.writeInt(avatarWidth);
                dataStream.writeInt(avatarHeight);
                dataStream.writeInt(avatarFrames);
                dataStream.writeInt(avatarData.length);
                dataStream.write(avatarData);
            } else {
                dataStream.writeInt(currentIndex);
                dataStream.writeInt(sequence);
                dataStream.writeInt(level);
                dataStream.writeUTF(playerName);
                dataStream.writeUTF(playerMessage);
                for (int index = 0; index < 4; index++) {
                    dataStream.writeInt(flags[index]);
                }
                for (int index = 0; index < 1; index++) {
                    ratings[index] = Game.getRating();
                    dataStream.writeUTF(names[index]);
                    dataStream.writeUTF(passwords[index]);
                    dataStream.writeInt(playerIds[index]);
                    dataStream.writeInt(frames[index]);
                    dataStream.writeInt(ratings[index]);
                    dataStream.writeInt(levels[index]);
                    dataStream.writeInt(stats[index]);
                    dataStream.writeBoolean(unlocked[index]);
                    dataStream.writeBoolean(loaded[index]);
                    Game.saveState(dataStream);
                }
            }

            byte[] payload = byteStream.toByteArray();
            store = RecordStore.openRecordStore(isAvatar ? "avatars" : "profiles", true);
            try {
                store.setRecord(1, payload, 0, payload.length);
            } catch (Exception ex) {
                try {
                    store.addRecord(payload, 0, payload.length);
                } catch (Exception ex1) {}
            }
        } catch (Exception ex) {
            System.out.println((isAvatar ? "Error saving avatars: " : "Error saving scores: ") + ex.getMessage());
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {}

            try {
                dataStream.close();
            } catch (Exception ex) {}

            try {
                byteStream.close();
            } catch (Exception ex) {}

            System.gc();
        }

        if (isAvatar) {
            save(false);
            avatarData = null;
            System.gc();
        }
    }

    public static void drawTextField(Graphics graphics, int x, int y, int width, int height) {
        if (textRenderers[activeField] == null) {
            textRenderers[activeField] = new StyledText(textBuffers[activeField].toString());
        }

        if (cursorPos[activeField] != lastCursorPos[activeField]) {
            lastCursorPos[activeField] = cursorPos[activeField];
            editing[activeField] = false;
            layoutDirty = true;
        }

        if (lastField != activeField) {
            lastField = activeField;
            layoutDirty = true;
        }

        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        if (textBuffers[activeField] == null) {
            return;
        }

        String text = textBuffers[activeField].toString();
        short widthValue = 0;

        if (text == null || text.length() == 0) {
            editing[activeField] = false;
        } else {
            widthValue = textRenderers[activeField].width;
            if (cursorPos[activeField] < 0) {
                cursorPos[activeField] = 0;
            }
            if (cursorPos[activeField] > text.length()) {
                cursorPos[activeField] = text.length();
            }
        }

        int textX = x + ((width - widthValue) >> 1);
        int textY = y + ((height - StyledText.fontHeight) >> 1);

        if (layoutDirty) {
            short charWidth;
            if (cursorPos[activeField] != 0 && widthValue != 0) {
                StyledText prefix = new StyledText(text.substring(0, cursorPos[activeField]));
                caretX = (textX - 1) + prefix.width;
                widthBuffer[0] = prefix.codes[cursorPos[activeField] - 1];
                charWidth = StyledText.measureCodes(widthBuffer);
            } else {
                caretX = textX - 1;
                charWidth = 0;
            }
            caretWidth = charWidth;
            layoutDirty = false;
        }

        int caretY = textY;
        if (editing[activeField] && caretEnabled[activeField]) {
            graphics.setColor(0xffffff);
            graphics.fillRect(caretX - caretWidth, caretY, caretWidth + 1, StyledText.fontHeight);
        } else if (!cursorVisible[activeField] && caretEnabled[activeField]) {
            graphics.setColor(0xffffff);
            graphics.drawLine(caretX, caretY, caretX, caretY + StyledText.fontHeight);
        }

        if (text != null && text.length() != 0) {
            textRenderers[activeField].draw(graphics, textX, textY, Config.screenWidth);
        }
    }

    private static void insertChar(char ch) {
        caretEnabled[activeField] = true;
        cursorVisible[activeField] = false;

        if (cursorPos[activeField] < 0) {
            cursorPos[activeField] = 0;
        }
        if (cursorPos[activeField] > textBuffers[activeField].length()) {
            cursorPos[activeField] = textBuffers[activeField].length();
        }

        if (editing[activeField]) {
            // Replace the character still being cycled on the same key
            if (cursorPos[activeField] == 0) {
                cursorPos[activeField] = 1;
            }
            textBuffers[activeField].setCharAt(cursorPos[activeField] - 1, ch);
        } else {
            if (textBuffers[activeField].length() >= 8) {
                return;
            }
            if (textBuffers[activeField].length() == 0) {
                textBuffers[activeField].append(ch);
            } else {
                textBuffers[activeField].insert(cursorPos[activeField], ch);
            }
            cursorPos[activeField]++;
            layoutDirty = true;
            lastCursorPos[activeField] = cursorPos[activeField];
        }

        editing[activeField] = true;
        textRenderers[activeField] = null;
        textRenderers[activeField] = new StyledText(textBuffers[activeField].toString());
    }

    private static void deleteChar() {
        caretEnabled[activeField] = true;
        cursorVisible[activeField] = false;
        editing[activeField] = false;

        if (cursorPos[activeField] <= 0) {
            cursorPos[activeField] = 0;
            return;
        }
        if (cursorPos[activeField] > textBuffers[activeField].length()) {
            cursorPos[activeField] = textBuffers[activeField].length();
        }
        if (textBuffers[activeField] == null || textBuffers[activeField].length() == 0) {
            return;
        }

        textBuffers[activeField].deleteCharAt(cursorPos[activeField] - 1);
        cursorPos[activeField]--;
        layoutDirty = true;
        textRenderers[activeField] = null;
        textRenderers[activeField] = new StyledText(textBuffers[activeField].toString());
    }

    public static char nextKeyChar(int keyCode) {
        int index = keyCode - 1;

        if (lastKey != index) {
            keyIndex = 0;
            keyPending = true;
        } else {
            if (isKeyTimeout()) {
                resetKeyState();
            } else {
                keyIndex++;
                if (keyIndex >= keypadChars[index].length) {
                    keyIndex = 0;
                }
            }
        }

        lastKey = index;
        lastKeyTime = System.currentTimeMillis();
        return uppercase ? String.valueOf(keypadChars[index][keyIndex]).toUpperCase().charAt(0) : keypadChars[index][keyIndex];
    }

    private static boolean isKeyTimeout() {
        boolean timeout = keyPending || System.currentTimeMillis() - lastKeyTime > repeatDelay || pendingOffset != 0 || backspace;
        if (timeout) {
            resetKeyState();
        }
        return timeout;
    }

    private static void resetKeyState() {
        if (pendingOffset != 0 || backspace) {
            lastKey = -1;
        }
        keyIndex = 0;
        keyPending = false;
        pendingOffset = 0;
        backspace = false;
        textEntry = true;
    }

    public static void handleInput() {
        cursorPos[activeField] += pendingOffset;
        if (backspace) {
            deleteChar();
            backspace = false;
        }
        if (isKeyTimeout()) {
            editing[activeField] = false;
        }
        if (KeyHandler.lastChar != 0) {
            insertChar(KeyHandler.lastChar);
            KeyHandler.lastChar = 0;
        }
    }

    public final void buildRows() {
        rows = new StyledText[10][3];
        for (int index = 0; index < ratingsRecordsCount; index++) {
            rows[index][0] = new StyledText((firstRecordNum + index) + ".");
            rows[index][1] = new StyledText(names[1 + index]);
            rows[index][2] = new StyledText((ratings[1 + index]) + "");
        }
    }

    public final void drawScoreList(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        int rowHeight = avatarHeight + 5;
        int spaceHeight = height - 1 - 1;
        int visibleCount = spaceHeight / rowHeight;
        int remainder = height - visibleCount * rowHeight;
        int extraHeight = remainder / visibleCount;
        int extraWidth = remainder - visibleCount * extraHeight;
        rowHeight += extraHeight;

        int rowY = y + 1 + ((remainder - extraWidth) >> 1) - 1;
        int textY = rowY + ((avatarHeight - StyledText.fontHeight) >> 1);

        if (scrollTop + visibleCount > ratingsRecordsCount) {
            scrollTop = ratingsRecordsCount - visibleCount;
        }
        if (scrollTop < 0) {
            scrollTop = 0;
        }

        short maxLabelWidth = 0;
        if (ratingsRecordsCount > 0) {
            maxLabelWidth = rows[ratingsRecordsCount - 1][0].width;
        }

        int displayed = 0;
        int index = scrollTop;
        while (index < ratingsRecordsCount && rowY + avatarHeight < y + height - 1) {
            int labelX = x + 1 + maxLabelWidth - rows[index][0].width;
            int avatarX = x + 1 + maxLabelWidth + 2;
            int nameX = avatarX + avatarWidth + 2;
            int ratingX = x + width - rows[index][2].width - 1;

            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            rows[index][0].drawAt(graphics, labelX, textY);

            if (frames[index + 1] >= avatarFrames) {
                frames[index + 1] = 0;
            }

            graphics.setClip(avatarX, rowY, avatarWidth, avatarHeight);
            graphics.clipRect(avatarX, rowY, avatarWidth, avatarHeight);
            try {
                int offsetX = avatarX - avatarWidth * frames[index + 1] % avatarImage.getWidth();
                int offsetY = rowY - avatarWidth * frames[index + 1] / avatarImage.getWidth() * avatarHeight;
                graphics.drawImage(avatarImage, offsetX, offsetY, 0);
            } catch (Exception ex) {}

            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            rows[index][1].drawAt(graphics, nameX, textY);
            rows[index][2].drawAt(graphics, ratingX, textY);

            rowY += rowHeight;
            textY += rowHeight;
            index++;
            displayed++;
        }

        graphics.setColor(0xff0000);
        graphics.drawRect(x + width + 3, y, 2, height);
        graphics.setColor(0xf3fe00);

        int thumbHeight = (ratingsRecordsCount == 0) ? height - 2 : (height - 2) * displayed / ratingsRecordsCount;
        int thumbOffset;
        int thumbTop;
        if (ratingsRecordsCount - displayed <= 0) {
            thumbTop = y;
            thumbOffset = 1;
        } else {
            thumbTop = y + 1;
            thumbOffset = (height - 2 - thumbHeight) * scrollTop / (ratingsRecordsCount - displayed);
        }
        int scrollbarY = thumbTop + thumbOffset;
        graphics.drawLine(x + width + 4, scrollbarY, x + width + 4, scrollbarY + thumbHeight);
    }

    public static void scrollRows() {
        if (KeyHandler.up) {
            scrollTop--;
            KeyHandler.up = false;
        } else if (KeyHandler.down) {
            scrollTop++;
            KeyHandler.down = false;
        }
    }

    public static void drawAvatarGrid(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        if (pageIndex < 1) {
            pageIndex = 1;
        } else if (pageIndex >= avatarFrames) {
            pageIndex = avatarFrames - 1;
        }

        int columns = (width - 20) / (avatarWidth + 6);
        pageSize = columns;

        int gap = width - 20 - 2 * avatarWidth - (columns - 2) * avatarWidth;
        if (columns > 2) {
            gap /= columns - 1;
        }
        int stepX = avatarWidth + gap;

        int rows = (height - 20) / (avatarHeight + 6);
        int gapY = height - 20 - 2 * avatarHeight - (rows - 2) * avatarHeight;
        if (rows > 2) {
            gapY /= rows - 1;
        }
        int stepY = avatarHeight + gapY;

        int startX = x + 10;
        int startY = y + 10;

        if (pageIndex >= pageStart + columns * rows) {
            pageStart = pageIndex;
        } else if (pageIndex < pageStart) {
            pageStart -= columns * rows;
            if (pageStart < 1) {
                pageStart = 1;
            }
        }

        int frameIndex = pageStart;
        int bottom = y + height - avatarHeight - 10;

        while (startY <= bottom && frameIndex < avatarFrames) {
            if (pageIndex == frameIndex) {
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.setColor(0xffff00);
                graphics.drawRect(startX - 1, startY - 1, avatarWidth + 2, avatarHeight + 2);
            }

            graphics.setClip(startX, startY, avatarWidth, avatarHeight);
            graphics.clipRect(startX, startY, avatarWidth, avatarHeight);

            int offsetX = startX - avatarWidth * frameIndex % avatarImage.getWidth();
            int offsetY = startY - avatarWidth * frameIndex / avatarImage.getWidth() * avatarHeight;
            graphics.drawImage(avatarImage, offsetX, offsetY, 0);

            startX += stepX;
            if (startX > x + width - 10 - avatarWidth) {
                startX = x + 10;
                startY += stepY;
            }

            frameIndex++;
        }

        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(0xff0000);
        graphics.drawRect(x + width + 3, y, 2, height);
        graphics.setColor(0xf3fe00);

        int thumbHeight = (avatarFrames == 0) ? height - 2 : (height - 2) / (avatarFrames - 1);
        int thumbOffset;
        int thumbTop;
        if (avatarFrames - 1 - 1 <= 0) {
            thumbTop = y;
            thumbOffset = 1;
        } else {
            thumbTop = y + 1;
            thumbOffset = (height - 2 - thumbHeight) * (pageIndex - 1) / (avatarFrames - 1 - 1);
        }

        int scrollbarY = thumbTop + thumbOffset;
        graphics.drawLine(x + width + 4, scrollbarY, x + width + 4, scrollbarY + thumbHeight);
    }

    public static void navigateAvatars() {
        if (KeyHandler.up) {
            pageIndex -= pageSize;
            KeyHandler.up = false;
        } else if (KeyHandler.down) {
            pageIndex += pageSize;
            KeyHandler.down = false;
        } else if (KeyHandler.left) {
            pageIndex--;
            KeyHandler.left = false;
        } else if (KeyHandler.right) {
            pageIndex++;
            KeyHandler.right = false;
        }
    }
}
