/*
 * A book-reader MIDlet that sets up its character table and localized labels, then keeps all
 * settings in one newline-separated key=value string persisted as record 1 of the "strprops"
 * record store. The constructor fills CharTable.chars and the static menu arrays of BookNavigator,
 * then reads the command and label strings line by line from loc.txt. startApp loads the settings
 * from the record store or, failing that, from props.ini. It then either opens a text through a
 * BookNavigator or fills the list from the stored entries. The props string must be loaded before
 * getProperty or setProperty runs, and setTextSource must precede readLine and nextLine.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet {
    /**
     * Set in the constructor so static code can reach the running MIDlet.
     */
    static BookReaderMidlet instance = null;
    public static Display display;
    public static List menu = null;
    BookNavigator carrier;
    static Command activate, exit, addBookmark, viewBookmarks, help, resume;
    public static String next, prev, open, back, bookmark, bookmarks, contents, empty, resumeStr, delete, goTo, close, save, carry, about, settings, find, quit, helpLabel;
    Image iconFull, iconPartial, iconBlank;
    static RecordStore rs = null;
    private static String props = null;
    /**
     * Shared cursor for nextLine: the buffer being scanned, the next read position and the bounds
     * of the last line found.
     */
    static char[] textBuffer;
    static int textOffset, lineStart, lineLength;
    
    public BookReaderMidlet() {
        instance = this;
        //initializing the enc table
        for (int i = 32; i < 256; i++) {
            // Codes 32 to 255 map to themselves unless encoding.txt overrides the upper half
            // below.
            CharTable.chars[i] = (char) i;
        }
        char[] encoding = loadTextResource("/encoding.txt");
        if (encoding != null) {
            // The resource's first 128 characters replace entries 128 to 255.
            System.arraycopy(encoding, 0, CharTable.chars, 128, 128);
        }
        try {
            InputStream stream = getClass().getResourceAsStream("/menu.pck");
            DataInputStream is = new DataInputStream(stream);
            // The pack starts with a count of shorts holding offsets, and the last offset gives
            // the length of the data that follows.
            short count = is.readShort();
            BookNavigator.menuOffsets = new short[count];
            for (int i = 0; i < count; i++) {
                BookNavigator.menuOffsets[i] = is.readShort();
            }
            BookNavigator.menuData = new byte[BookNavigator.menuOffsets[count - 1]];
            is.read(BookNavigator.menuData);
            stream.close();
            /*Initializing resources*/
            setTextSource(loadTextResource("/loc.txt"), 0);
            activate = new Command(readLine(), Command.OK, 0); exit = new Command(readLine(), Command.CANCEL, 1);
            addBookmark = new Command(readLine(), Command.OK, 0); viewBookmarks = new Command(readLine(), Command.STOP, 0);
            help = new Command(readLine(), Command.ITEM, 1); resume = new Command(readLine(), Command.BACK, 0);
            next = readLine();
            prev = readLine(); 
            open = readLine();
            back = readLine(); 
            bookmark = readLine(); 
            bookmarks = readLine(); 
            contents = readLine();
            empty = readLine();
            resumeStr = readLine(); 
            delete = readLine(); 
            goTo = readLine(); 
            close = readLine(); 
            save = readLine();
            carry = readLine();
            about = readLine(); 
            settings = readLine();
            find = readLine(); 
            quit = readLine(); 
            helpLabel = readLine(); 
            // Drops the reference to the loc.txt characters once all labels are read.
            textBuffer = null;
        }
        catch (Exception e) {
        }

    }

    public void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        iconBlank = loadImage("/b0.png");
        iconPartial = loadImage("/b1.png");
        iconFull = loadImage("/b2.png");
        props = null;
        //trying to load properties from record store
        try {
            rs = RecordStore.openRecordStore("strprops", true);
            // A next ID of 1 means no record has been added yet, so only an older store is read
            // from record 1.
            if (rs.getNextRecordID() != 1) {
                byte[] bytes = rs.getRecord(1);
                if (bytes != null) {
                    props = new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
                    // A stored value holding "norms=" is discarded and defaults are used instead.
                    if (props.indexOf("norms=") >= 0) {
                        props = null;
                    }
                }
            }
        }
        catch (Exception e) {
            rs = null;
            props = null;
        }
        if (props == null) {
            // The leading newline lets the first key match the "\nkey=" pattern used by
            // getProperty and setProperty.
            props = "\n";
            char[] firstLaunchProps = loadTextResource("/props.ini");
            if (firstLaunchProps != null) {
                props += new String(firstLaunchProps);
            }
        }
        setProperty("as_verb.3", "item.15");
        setProperty("as_verb.9", "item.14");
        carrier = new BookNavigator();
        display.setCurrent(menu);
        menu = new List(BookReaderMidlet.empty, List.IMPLICIT);
        menu.addCommand(addBookmark);
        menu.addCommand(viewBookmarks);
        menu.setCommandListener(carrier);
        String src = getProperty("lasttext");
        // The last text is reopened. With no last text and exactly one contents entry (0.label but
        // no 1.label), entry "0." is opened directly.
        if (src != null || (getProperty("1.label") == null && getProperty("0.label") != null)) {
            carrier.openText(src == null ? "0." : src);
            // With a password set, the reader is not shown yet and askPassword runs below instead.
            if (getProperty("pwd") == null) {
                display.setCurrent(carrier);
            }
        }
        else {
            populateList();
            display.setCurrent(menu);
        }
        if (getProperty("pwd") != null) {
            carrier.askPassword();
        }
    }

    public void pauseApp() {
        menu = null;
        if (carrier != null) {
            carrier.textKey = null;
            carrier = null;
            display.setCurrent(menu);
            System.gc();
        }
        // true closes the record store, so later saves do nothing until startApp reopens it.
        saveProperties(true);
        iconFull = null;
        iconBlank = null;
        iconPartial = null;
        display = null;
    }

    public void destroyApp(boolean unconditional) {
        saveProperties(true);
        notifyDestroyed();
    }

    public void populateList() {
        // Rebuilds the list from scratch each call.
        while (menu.size() > 0) {
            menu.delete(0);
        }
        int n = 0;
        String bookKey = carrier.bookKey;
        if (bookKey != null) {
            menu.setTitle(bookmarks);
            menu.addCommand(resume);
            int selIndex = getInt(bookKey + "pos", 0);
            int lastMaxPos = getInt(bookKey + "maxpos", 0);
            String bookmarkDesc;
            Image bmMarker = iconFull;
            // Bookmarks are stored under bookKey followed by 0, 1, 2 and so on, each as
            // "position:label". The loop stops at the first missing index.
            while ((bookmarkDesc = getProperty(bookKey + n)) != null) {
                int colon = bookmarkDesc.indexOf(":");
                int bookmarkPos = Integer.parseInt(bookmarkDesc.substring(0, colon));
                // Selects the entry before the first bookmark lying past the saved position. With
                // pos 50 and bookmarks at 10, 40 and 70, index 1 (the one at 40) is selected when
                // 70 is reached.
                if (bookmarkPos > selIndex && selIndex >= 0) {
                    selIndex = -1;
                    menu.setSelectedIndex(n - 1, true);
                }
                // Entries up to the last one not beyond the furthest read position keep the full
                // icon, that entry becomes partial and all later ones are blank.
                if (bmMarker != iconBlank && bookmarkPos > lastMaxPos) {
                    menu.set(n - 1, menu.getString(n - 1), iconPartial);
                    bmMarker = iconBlank;
                }
                menu.append(bookmarkDesc.substring(colon + 1), bmMarker);
                n++;
            }
            if (bmMarker != iconBlank && lastMaxPos != carrier.lastMaxPos) {
                menu.set(n - 1, menu.getString(n - 1), iconPartial);
            }
            if (selIndex >= 0) { // no later bookmark: select the last one
                menu.setSelectedIndex(n - 1, true);
            }
        }
        else { //populate with indexed toc
            menu.removeCommand(resume);
            String idxItem;
            while ((idxItem = getProperty(n + ".label")) != null) {
                String prefix = n + ".";
                Image entryMarker;
                // Entries never opened get the blank icon. Otherwise the icon is full only when
                // maxpos equals to minus from, for example from 0, to 12 and maxpos 12.
                if (getProperty(prefix + "pos") == null) {
                    entryMarker = iconBlank;
                }
                else {
                    int pageCount = getInt(prefix + "to", 0) - getInt(prefix + "from", 0);
                    int maxPos = getInt(prefix + "maxpos", 0);
                    entryMarker = (pageCount != maxPos) ? iconPartial : iconFull;
                }
                menu.append(idxItem, entryMarker);
                n++;
            }
            if (menu.size() > 0) {
                menu.setTitle(contents);
            }
            else {
                menu.setTitle(empty);
                menu.removeCommand(addBookmark);
            }
        }
    }

    /*Stores an integer value*/
    public static void setInt(String key, int value) {
        setProperty(key, "" + value);
    }

    /*Changes property stored as key=value; a null value removes it*/
    public static void setProperty(String key, String value) {
        // Keys are matched together with the preceding newline and the '=' so that one key cannot
        // match inside another.
        String what = "\n" + key + "=";
        int pos = props.indexOf(what);
        if (pos == -1) { //new property
            if (value != null) {
                props += what + value;
            }
        }
        else { //updating existing property
            if (value == "t") {
                value = null;
            }
            // Searching from pos + 1 skips the newline that starts this entry. For "\na=1\nb=2",
            // setProperty("a", "5") finds endPos 4 and yields "\na=5\nb=2".
            int endPos = props.indexOf("\n", pos + 1);
            if (endPos == -1) {
                endPos = props.length();
            }
            if (value == null) {
                props = props.substring(0, pos) + props.substring(endPos);
            }
            else {
                props = props.substring(0, pos + what.length()) + value + props.substring(endPos);
            }
        }
    }

    /*Restores integer value*/
    public static int getInt(String key, int defaultValue) {
        String string = getProperty(key);
        if (string != null) {
            // A non-numeric stored value makes parseInt throw NumberFormatException to the caller.
            defaultValue = Integer.parseInt(string);
        }
        return defaultValue;
    }

    /*Restores property by key. Returns null if key not found*/
    public static String getProperty(String key) {
        String what = "\n" + key + "=";
        int pos = props.indexOf(what);
        if (pos == -1) {
            return null;
        }
        pos += what.length();
        int endPos = props.indexOf("\n", pos);
        if (endPos == -1) {
            endPos = props.length();
        }
        // Entries from a CRLF file keep a '\r' before the newline, which is left out of the
        // returned value.
        if (props.charAt(endPos - 1) == '\r') {
            endPos--;
        }
        return props.substring(pos, endPos);
    }

    /*Saves properties to the RMS*/
    public static void saveProperties(boolean recycle) {
        try {
            if (rs != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // writeUTF stores a two-byte length followed by modified UTF-8. It throws for more
                // than 65535 encoded bytes, and that exception is swallowed below.
                dos.writeUTF(props);
                byte[] bytes = baos.toByteArray();
                if (rs.getNextRecordID() == 1) {
                    rs.addRecord(bytes, 0, bytes.length);
                }
                else {
                    rs.setRecord(1, bytes, 0, bytes.length);
                }
                // Closing the store and clearing rs makes every later call a no-op until rs is
                // opened again.
                if (recycle) {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
        }
        catch (Exception e) {
        }
    }

    public static void setTextSource(char[] buffer, int offset) {
        textBuffer = buffer;
        textOffset = offset;
    }

    /* reads the next line from the text source; \n sequences become line breaks */
    public String readLine() {
        // Returns null once the buffer is exhausted.
        return nextLine() ? new String(textBuffer, lineStart, lineLength) : null;
    }

    public boolean nextLine() {
        int bufPos = textOffset;
        int bufLen = textBuffer.length;
        if (bufPos >= bufLen) {
            return false;
        }
        char chr;
        char[] chars = textBuffer;
        while (bufPos < bufLen && ((chr = chars[bufPos]) != '\n')) {
            // A backslash followed by 'n' is rewritten in place to a space and a newline. The scan
            // goes on because chr still holds 'n', so the newline stays inside the current line.
            if (chr == 'n' && bufPos > 0 && chars[bufPos - 1] == '\\') {
                chars[bufPos - 1] = ' ';
                chars[bufPos] = '\n';
            }
            bufPos++;
        }
        int lineEnd = bufPos;
        // For a line ending in "\r\n", the decrement skips the '\r'. For "ab\r\n" at offset 0, the
        // scan stops at 3 and the line is "ab". A final line without a newline is kept whole.
        if (lineEnd < bufLen) {
            if (--lineEnd > textOffset && chars[lineEnd - 1] == '\r') {
                lineEnd--;
            }
        }
        lineStart = textOffset;
        lineLength = lineEnd - textOffset;
        // Moves past the newline so the next call starts on the following line.
        textOffset = bufPos + 1;
        return true;
    }

    /*Loads text resource into array of chars. Returns null on failure*/
    public char[] loadTextResource(String url) {
        StringBuffer sb = new StringBuffer();
        try {
            InputStream stream = getClass().getResourceAsStream(url);
            DataInputStream is = new DataInputStream(stream);
            // DataInputStream reads two-byte big-endian characters, so the resource must be
            // UTF-16BE, and its first character is dropped.
            is.readChar(); //Byte Order Mark
            try {
                while (true) {
                    // Reading stops only when EOFException is thrown. Any other failure, including
                    // a missing resource, returns null.
                    sb.append(is.readChar());
                }
            }
            catch (EOFException eof) {
                stream.close();
            }
        }
        catch (Exception ex) {
            return null;
        }
        char[] res = new char[sb.length()];
        sb.getChars(0, res.length, res, 0);
        return res;
    }

    /*Loads image resource, returns null on failure*/
    public static Image loadImage(String url) {
        try {
            // Returns null instead of throwing when the image is missing or cannot be decoded.
            return Image.createImage(url);
        }
        catch (Exception e) {
            return null;
        }
    }
}
