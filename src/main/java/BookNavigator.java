/*
 * Shows one page of a book text at a time on a canvas, wrapping words to the screen width, and
 * handles every command from the reader, the shared menu list and the text boxes it creates. Pages
 * are slices of the static byte array menuData bounded by menuOffsets, decoded through
 * CharTable.chars. The page, the furthest page reached and the bookmarks of a text are kept as
 * properties under its key, as in "0.pos", "0.maxpos" and "0.1". So openText must run before turn,
 * pageText or the bookmark methods, and commandAction treats the list as the contents while
 * bookKey is null.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/* The reader screen; it also handles the commands of the list and of the text boxes */
public class BookNavigator extends Canvas implements CommandListener {
    /**
     * End offset in menuData of each page: page k spans menuOffsets[k-1] (or 0 for k = 0) up to
     * menuOffsets[k].
     */
    static short[] menuOffsets;
    static byte[] menuData;
    /**
     * Key prefix of the open text, such as "1.", or null while the contents are listed.
     */
    String bookKey = null;
    /**
     * Set to the typed password once it matches the "pwd" property; null until then.
     */
    String textKey = null;
    /**
     * from is the index of the text's first page in menuOffsets, pos the shown page counted from
     * from, lastMaxPos the number of pages in the text.
     */
    int lastMaxPos, from, pos;
    Command next, prev, goTo, find, about, close, save, back, delete;

    public BookNavigator() {
        next = new Command(BookReaderMidlet.next, Command.SCREEN, 0);
        prev = new Command(BookReaderMidlet.prev, Command.SCREEN, 0);
        goTo = new Command(BookReaderMidlet.goTo, Command.SCREEN, 1);
        find = new Command(BookReaderMidlet.find, Command.SCREEN, 1);
        about = new Command(BookReaderMidlet.about, Command.SCREEN, 2);
        close = new Command(BookReaderMidlet.close, Command.BACK, 1);
        save = new Command(BookReaderMidlet.save, Command.OK, 0);
        back = new Command(BookReaderMidlet.back, Command.BACK, 1);
        delete = new Command(BookReaderMidlet.delete, Command.SCREEN, 1);
        // save, back and delete are left out here; they go on the text boxes and the bookmark
        // list.
        Command[] commands = {next, prev, BookReaderMidlet.addBookmark, BookReaderMidlet.viewBookmarks, goTo, find,
                BookReaderMidlet.help, about, close, BookReaderMidlet.exit};
        for (int i = 0; i < commands.length; i++) {
            addCommand(commands[i]);
        }
        setCommandListener(this);
    }

    /*Opens the text of the contents entry key ("n.") at its saved page, without showing it*/
    public void openText(String key) {
        bookKey = key;
        BookReaderMidlet.setProperty("lasttext", key);
        from = BookReaderMidlet.getInt(key + "from", 0);
        // For example from 3 and to 7 give lastMaxPos 4, so pages 0 to 3.
        lastMaxPos = BookReaderMidlet.getInt(key + "to", 0) - from;
        // populateList needs a first bookmark at position 0
        if (BookReaderMidlet.getProperty(key + "0") == null) {
            BookReaderMidlet.setProperty(key + "0", "0:" + BookReaderMidlet.getProperty(key + "label"));
        }
        // A saved page outside the text leaves pos at its previous value.
        turn(BookReaderMidlet.getInt(key + "pos", 0));
    }

    /*Shows the password box; the chosen screen follows the right password*/
    public void askPassword() {
        // The box has no title and starts empty; activate confirms and exit leaves.
        ask(null, "", TextField.PASSWORD, BookReaderMidlet.activate, BookReaderMidlet.exit);
    }

    /*Moves to page p of the open text; outside the text the page stays*/
    void turn(int p) {
        // With lastMaxPos 4, turn(4) and turn(-1) do nothing, so next on the last page and prev on
        // the first are ignored.
        if (p >= 0 && p < lastMaxPos) {
            pos = p;
            BookReaderMidlet.setInt(bookKey + "pos", p);
            // maxpos counts the pages reached: showing page 2 makes it at least 3, and turning
            // back never lowers it.
            BookReaderMidlet.setInt(bookKey + "maxpos", Math.max(BookReaderMidlet.getInt(bookKey + "maxpos", 0), p + 1));
            repaint();
        }
    }

    /*Decodes page p of the open text through the code page; byte 10 is a line break*/
    String pageText(int p) {
        int page = from + p;
        // For example from 3 and p 1 give page 4, which spans menuOffsets[3] up to menuOffsets[4].
        int start = page == 0 ? 0 : menuOffsets[page - 1];
        char[] text = new char[menuOffsets[page] - start];
        for (int i = 0; i < text.length; i++) {
            // The mask turns the signed byte into 0 to 255, an index into the 256 entries of the
            // table.
            int code = menuData[start + i] & 0xff;
            text[i] = code == 10 ? '\n' : CharTable.chars[code];
        }
        return new String(text);
    }

    /*Position of bookmark i of the open text*/
    int bookmarkPos(int i) {
        String bookmarkDesc = BookReaderMidlet.getProperty(bookKey + i);
        // The label may hold colons, as only the first one ends the position; bookmark i must
        // exist.
        return Integer.parseInt(bookmarkDesc.substring(0, bookmarkDesc.indexOf(":")));
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        Font font = g.getFont();
        // The added line break makes the last line draw through the break branch below.
        String text = pageText(pos) + "\n";
        int y = 0, lineStart = 0, lastSpace = -1;
        // A line ends at a line break, or at the last space before the word that does not fit.
        for (int i = 0; i < text.length(); i++) {
            char chr = text.charAt(i);
            if (chr == ' ' || chr == '\n') {
                // The current line must hold a space, so a single word wider than the screen is
                // drawn whole on its own line.
                if (lastSpace >= lineStart && font.substringWidth(text, lineStart, i - lineStart) > getWidth()) {
                    g.drawSubstring(text, lineStart, lastSpace - lineStart, 0, y, Graphics.TOP | Graphics.LEFT);
                    y += font.getHeight();
                    // Only one break happens per space, at the space before the word that
                    // overflowed.
                    lineStart = lastSpace + 1;
                }
                if (chr == '\n') {
                    g.drawSubstring(text, lineStart, i - lineStart, 0, y, Graphics.TOP | Graphics.LEFT);
                    y += font.getHeight();
                    lineStart = i + 1;
                }
                lastSpace = i;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Keys are read as game actions, so both arrow keys and their mapped number keys turn
        // pages.
        int action = getGameAction(keyCode);
        if (action == RIGHT || action == DOWN || action == FIRE) {
            turn(pos + 1);
        }
        else if (action == LEFT || action == UP) {
            turn(pos - 1);
        }
    }

    public void commandAction(Command c, Displayable d) {
        List menu = BookReaderMidlet.menu;
        // Only text boxes carry typed text; for the canvas and the list this stays null.
        String text = d instanceof TextBox ? ((TextBox) d).getString() : null;
        // Choosing a contents entry opens that text and then lets the command go on, so select
        // becomes resume and shows the reader, while view bookmarks lists the bookmarks of the
        // chosen text.
        if (d == menu && bookKey == null) { // contents: the command acts on the selected entry
            int index = menu.getSelectedIndex();
            if (index < 0) {
                return;
            }
            openText(index + ".");
            if (c == List.SELECT_COMMAND) {
                c = BookReaderMidlet.resume;
            }
        }
        if (c == BookReaderMidlet.exit) {
            BookReaderMidlet.instance.destroyApp(true);
        }
        else if (c == next || c == prev) {
            turn(c == next ? pos + 1 : pos - 1);
        }
        else if (c == close || c == BookReaderMidlet.viewBookmarks) {
            if (c == close) {
                // Clearing lasttext lets the next start show the contents instead of this text.
                BookReaderMidlet.setProperty("lasttext", null);
                bookKey = null;
            }
            showList();
        }
        else if (c == delete) {
            int i = menu.getSelectedIndex();
            // Each later bookmark moves down one number and the last one is removed: with
            // bookmarks 0, 1 and 2, deleting 1 copies 2 to 1 and drops 2.
            if (i > 0) { // the first bookmark stays
                String later;
                while ((later = BookReaderMidlet.getProperty(bookKey + (i + 1))) != null) {
                    BookReaderMidlet.setProperty(bookKey + i, later);
                    i++;
                }
                BookReaderMidlet.setProperty(bookKey + i, null);
                BookReaderMidlet.saveProperties(false);
            }
            showList();
        }
        else if (c == BookReaderMidlet.addBookmark) {
            // Line breaks become spaces, and the added space guarantees a space within the first
            // 25 characters of a short page, so cut is negative only when the first 25 characters
            // hold no space.
            String words = pageText(pos).replace('\n', ' ') + " ";
            int cut = words.lastIndexOf(' ', 24);
            // The proposed label is the words before the last space at index 24 or lower, or the
            // first 24 characters when there is no such space.
            ask(BookReaderMidlet.bookmark, words.substring(0, cut < 0 ? 24 : cut), TextField.ANY, save, back);
        }
        else if (c == goTo) {
            // The box shows the page counted from 1.
            ask(BookReaderMidlet.goTo, "" + (pos + 1), TextField.NUMERIC, BookReaderMidlet.activate, back);
        }
        else if (c == find) {
            ask(BookReaderMidlet.find, "", TextField.ANY, BookReaderMidlet.activate, back);
        }
        else if (c == BookReaderMidlet.help) {
            alert(c.getLabel(), BookReaderMidlet.helpLabel);
        }
        else if (c == about) {
            BookReaderMidlet midlet = BookReaderMidlet.instance;
            alert(BookReaderMidlet.about, midlet.getAppProperty("MIDlet-Name") + " " + midlet.getAppProperty("MIDlet-Version"));
        }
        else if (c == BookReaderMidlet.activate && ((TextBox) d).getConstraints() == TextField.PASSWORD) {
            if (text.equals(BookReaderMidlet.getProperty("pwd"))) {
                textKey = text;
                // A right password shows the reader if a text was open, otherwise the list.
                BookReaderMidlet.display.setCurrent(bookKey != null ? this : menu);
            }
            else { // a new empty box: this host does not repaint a cleared one
                askPassword();
            }
        }
        else {
            // Select reaches this branch only with a text open, from the bookmark list.
            if (c == List.SELECT_COMMAND) { // a bookmark of the list
                turn(bookmarkPos(menu.getSelectedIndex()));
            }
            else if (c == save && text.length() > 0) {
                addBookmark(text);
            }
            else if (c == BookReaderMidlet.activate && ((TextBox) d).getConstraints() == TextField.NUMERIC) {
                int page = pos;
                try {
                    // Typed pages count from 1; text that is not a number keeps the current page,
                    // and turn ignores a page outside the text.
                    page = Integer.parseInt(text) - 1;
                }
                catch (NumberFormatException e) {
                }
                turn(page);
            }
            else if (c == BookReaderMidlet.activate) { // find: the first later page that holds the text
                // An empty search starts at lastMaxPos, so turn ignores it; a text found on no
                // later page also ends at lastMaxPos, leaving the page as it was.
                int page = text.length() > 0 ? pos + 1 : lastMaxPos;
                while (page < lastMaxPos && pageText(page).indexOf(text) < 0) {
                    page++;
                }
                turn(page);
            }
            // resume, back, and the end of the cases above show the reader
            BookReaderMidlet.display.setCurrent(this);
        }
    }

    /*Inserts pos:label among the bookmarks of the open text in position order*/
    void addBookmark(String label) {
        int n = 0;
        // n becomes the count of bookmarks, as numbers run from 0 without gaps.
        while (BookReaderMidlet.getProperty(bookKey + n) != null) {
            n++;
        }
        // Bookmarks at later pages move up one number from the end; with bookmarks at pages 0 and
        // 2, adding at page 1 moves bookmark 1 to 2 and stores the new one as 1.
        for (; n > 0 && bookmarkPos(n - 1) > pos; n--) {
            BookReaderMidlet.setProperty(bookKey + n, BookReaderMidlet.getProperty(bookKey + (n - 1)));
        }
        BookReaderMidlet.setProperty(bookKey + n, pos + ":" + label);
        BookReaderMidlet.saveProperties(false);
    }

    /*Lists the contents, or the bookmarks of the open text*/
    void showList() {
        List menu = BookReaderMidlet.menu;
        if (bookKey != null) {
            // Delete is offered only on the bookmark list.
            menu.addCommand(delete);
        }
        else {
            menu.removeCommand(delete);
        }
        BookReaderMidlet.instance.populateList();
        BookReaderMidlet.display.setCurrent(menu);
    }

    void ask(String title, String text, int constraints, Command ok, Command cancel) {
        // Text boxes hold at most 64 characters.
        TextBox box = new TextBox(title, text, 64, constraints);
        box.addCommand(ok);
        box.addCommand(cancel);
        box.setCommandListener(this);
        BookReaderMidlet.display.setCurrent(box);
    }

    void alert(String title, String text) {
        Alert alert = new Alert(title, text, null, null);
        alert.setTimeout(Alert.FOREVER);
        BookReaderMidlet.display.setCurrent(alert); // the reader follows when it is dismissed
    }
}
