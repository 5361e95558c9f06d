/*
 * Each test starts the MIDlet in MicroEmulator's headless host with a memory record store and
 * drives BookNavigator by calling commandAction and keyPressed directly, then checks the shown
 * screen, the properties and the saved record. shown polls the display, since screen changes need
 * not take effect at once; open chooses a contents entry and waits for the reader. The assertions
 * rest on the bundled book: three contents entries, text 0 with four pages, and bookmarks
 * "Arrival" at page 0 and "The storm" at page 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/* Starts the MIDlet in MicroEmulator's Headless host, with a fresh memory record store, for each test */
public class BookReaderMidletTest {
    BookReaderMidlet midlet;
    BookNavigator reader;

    @Before
    public void start() {
        BookReaderMidlet.menu = null; // as in a new VM: startApp shows the old menu first
        Headless.main(new String[] {"--quiet", "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "BookReaderMidlet"});
        midlet = BookReaderMidlet.instance;
        // carrier is the BookNavigator that the tests drive.
        reader = midlet.carrier;
    }

    /* a new run of the program on the same record store */
    void restart() throws Exception {
        // Unlike start, this keeps the static menu, so the list of the old run is reused.
        midlet = new BookReaderMidlet();
        midlet.startApp();
        reader = midlet.carrier;
    }

    /* waits for the display to show a screen of the given type */
    static Displayable shown(Class type) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, before the assertion fails.
        for (int i = 0; i < 100 && !type.isInstance(BookReaderMidlet.display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        assertTrue(type.isInstance(BookReaderMidlet.display.getCurrent()));
        return BookReaderMidlet.display.getCurrent();
    }

    void open(int entry) throws InterruptedException {
        shown(List.class);
        BookReaderMidlet.menu.setSelectedIndex(entry, true);
        // Works as choosing the entry with the select key.
        reader.commandAction(List.SELECT_COMMAND, BookReaderMidlet.menu);
        shown(BookNavigator.class);
    }

    /* types the text into the box and activates it */
    void answer(TextBox box, String text) {
        box.setString(text);
        // Goes straight to the activate command, without the box's own command buttons.
        reader.commandAction(BookReaderMidlet.activate, box);
    }

    static String saved() throws Exception {
        // Record 1 of "strprops" holds one UTF string of name=value lines, so tests look for
        // "\nname=value".
        RecordStore rs = RecordStore.openRecordStore("strprops", false);
        return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
    }

    static void assertIcons(Image[] expected) {
        assertEquals(expected.length, BookReaderMidlet.menu.size());
        for (int i = 0; i < expected.length; i++) {
            // Icons are compared by identity, against the image objects the midlet holds.
            assertSame("icon " + i, expected[i], BookReaderMidlet.menu.getImage(i));
        }
    }

    @Test
    public void startListsContents() throws Exception {
        List menu = (List) shown(List.class);
        assertEquals("Contents", menu.getTitle());
        assertEquals("Letters Home", menu.getString(1));
        assertIcons(new Image[] {midlet.iconBlank, midlet.iconBlank, midlet.iconBlank});
    }

    @Test
    public void openShowsSavedPageWrappedInCodePage() throws Exception {
        open(1);
        assertEquals("1.", BookReaderMidlet.getProperty("lasttext"));
        assertEquals(0, BookReaderMidlet.getInt("1.pos", -1));
        assertEquals(1, BookReaderMidlet.getInt("1.maxpos", -1));
        // The dash comes from the code page, not from plain ASCII bytes.
        assertTrue(reader.pageText(0).endsWith("breakfast \u2014 it takes forty minutes, or an hour when the wind is against me."));
        // the page has no line break: ink on a third line shows that it wrapped
        Image page = Image.createImage(reader.getWidth(), reader.getHeight());
        reader.paint(page.getGraphics());
        int[] row = new int[page.getWidth()];
        // Reads one pixel row at two and a half font heights, the middle of the third line.
        page.getRGB(row, 0, row.length, 0, page.getGraphics().getFont().getHeight() * 5 / 2, row.length, 1);
        boolean ink = false;
        for (int pixel : row) {
            ink |= (pixel & 0xffffff) == 0;
        }
        assertTrue(ink);
    }

    @Test
    public void commandsAndKeysTurnPagesWithinTheText() throws Exception {
        open(0);
        int[] forward = {Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE};
        for (int i = 0; i < forward.length; i++) {
            reader.keyPressed(reader.getKeyCode(forward[i]));
        }
        // Three forward actions go from page 0 to 3; next on that last page is then ignored.
        assertEquals(3, reader.pos);
        reader.commandAction(reader.next, reader);
        assertEquals(3, BookReaderMidlet.getInt("0.pos", -1));
        reader.keyPressed(reader.getKeyCode(Canvas.LEFT));
        reader.keyPressed(reader.getKeyCode(Canvas.UP));
        reader.commandAction(reader.prev, reader);
        reader.commandAction(reader.prev, reader);
        // Four backward steps reach page 0 and the last is ignored, while maxpos stays at 4.
        assertEquals(0, BookReaderMidlet.getInt("0.pos", -1));
        assertEquals(4, BookReaderMidlet.getInt("0.maxpos", -1));
    }

    @Test
    public void closeListsContentsWithProgress() throws Exception {
        open(1);
        reader.commandAction(reader.close, reader);
        open(2);
        reader.commandAction(reader.close, reader);
        assertEquals("Contents", shown(List.class).getTitle());
        assertNull(BookReaderMidlet.getProperty("lasttext"));
        // Opening a text counts as reading its first page, which shows text 2 as read and text 1
        // only partly.
        assertIcons(new Image[] {midlet.iconBlank, midlet.iconPartial, midlet.iconFull});
    }

    @Test
    public void nextStartResumesTheTextUntilClosed() throws Exception {
        open(0);
        reader.commandAction(reader.next, reader);
        // destroyApp stores lasttext and the page, so the new run reopens text 0 at page 1.
        midlet.destroyApp(true);
        restart();
        shown(BookNavigator.class);
        assertEquals("0.", reader.bookKey);
        assertEquals(1, reader.pos);
        reader.commandAction(reader.close, reader);
        midlet.pauseApp();
        // After close cleared lasttext, the new run starts at the contents.
        restart();
        shown(List.class);
    }

    @Test
    public void exitSavesTheSettings() throws Exception {
        open(2);
        reader.commandAction(BookReaderMidlet.exit, reader);
        // Exit writes the open text to the record store.
        assertTrue(saved().indexOf("\nlasttext=2.") >= 0);
    }

    @Test
    public void addBookmarkInPositionOrder() throws Exception {
        open(0);
        reader.commandAction(reader.next, reader);
        reader.commandAction(BookReaderMidlet.addBookmark, reader);
        TextBox box = (TextBox) shown(TextBox.class);
        assertEquals("Bookmark", box.getTitle());
        // The proposed label is cut at a space so it fits in 24 characters.
        assertEquals("The keeper\u2019s house stood", box.getString());
        reader.commandAction(reader.save, box);
        shown(BookNavigator.class);
        assertEquals("1:The keeper\u2019s house stood", BookReaderMidlet.getProperty("0.1"));
        // The new bookmark at page 1 pushed "The storm" from number 1 to 2.
        assertEquals("2:The storm", BookReaderMidlet.getProperty("0.2"));
        assertTrue(saved().indexOf("\n0.2=2:The storm") >= 0);
        box.setString("");
        reader.commandAction(reader.save, box);
        reader.commandAction(reader.back, box);
        // An empty label and then back add no bookmark.
        assertNull(BookReaderMidlet.getProperty("0.3"));
    }

    @Test
    public void bookmarksListWithProgressIconsAndGoTo() throws Exception {
        open(0);
        reader.commandAction(BookReaderMidlet.viewBookmarks, reader);
        List menu = (List) shown(List.class);
        assertEquals("Bookmarks", menu.getTitle());
        // On page 0 the first bookmark shows partial progress and the one at page 2 none yet.
        assertIcons(new Image[] {midlet.iconPartial, midlet.iconBlank});
        BookReaderMidlet.menu.setSelectedIndex(1, true);
        reader.commandAction(List.SELECT_COMMAND, BookReaderMidlet.menu);
        shown(BookNavigator.class);
        assertEquals(2, BookReaderMidlet.getInt("0.pos", -1));
        // Choosing bookmark 1 turns to page 2 and raises maxpos to 3.
        assertEquals(3, BookReaderMidlet.getInt("0.maxpos", -1));
        reader.commandAction(BookReaderMidlet.viewBookmarks, reader);
        // Listing again keeps bookmark 1 selected.
        assertEquals(1, menu.getSelectedIndex());
        assertIcons(new Image[] {midlet.iconFull, midlet.iconPartial});
        reader.commandAction(BookReaderMidlet.resume, BookReaderMidlet.menu);
        shown(BookNavigator.class);
        reader.commandAction(reader.next, reader);
        reader.commandAction(BookReaderMidlet.viewBookmarks, reader);
        // Reaching the last page marks both bookmarks as read.
        assertIcons(new Image[] {midlet.iconFull, midlet.iconFull});
    }

    @Test
    public void deleteRenumbersAndKeepsTheFirst() throws Exception {
        open(0);
        reader.commandAction(BookReaderMidlet.addBookmark, reader);
        reader.commandAction(reader.save, shown(TextBox.class));
        reader.commandAction(BookReaderMidlet.viewBookmarks, reader);
        List menu = (List) shown(List.class);
        menu.setSelectedIndex(1, true);
        reader.commandAction(reader.delete, menu);
        menu.setSelectedIndex(0, true);
        // Deleting number 1 removes the added bookmark; deleting number 0 does nothing.
        reader.commandAction(reader.delete, menu);
        assertEquals("0:Arrival", BookReaderMidlet.getProperty("0.0"));
        assertEquals("2:The storm", BookReaderMidlet.getProperty("0.1"));
        assertNull(BookReaderMidlet.getProperty("0.2"));
        assertTrue(saved().indexOf("\n0.1=2:The storm") >= 0);
        assertEquals(2, menu.size());
    }

    @Test
    public void contentsCommandsOpenTheSelectedEntry() throws Exception {
        List menu = (List) shown(List.class);
        menu.setSelectedIndex(2, true);
        // A command on the contents opens the selected entry and lists its bookmarks, the first of
        // which bears the text's label.
        reader.commandAction(BookReaderMidlet.viewBookmarks, menu);
        assertEquals("Bookmarks", menu.getTitle());
        assertEquals("A Short Recipe", menu.getString(0));
        assertEquals("2.", BookReaderMidlet.getProperty("lasttext"));
    }

    void startWithPassword() throws Exception {
        // The property is set before destroyApp so that the restarted run finds it saved.
        BookReaderMidlet.setProperty("pwd", "secret");
        midlet.destroyApp(true);
        restart();
    }

    @Test
    public void rightPasswordShowsTheList() throws Exception {
        startWithPassword();
        TextBox box = (TextBox) shown(TextBox.class);
        assertEquals(TextField.PASSWORD, box.getConstraints());
        answer(box, "secret");
        assertEquals("Contents", shown(List.class).getTitle());
        assertEquals("secret", reader.textKey);
    }

    @Test
    public void wrongPasswordAsksAgain() throws Exception {
        startWithPassword();
        TextBox box = (TextBox) shown(TextBox.class);
        answer(box, "guess");
        // Gives the new box time to replace the old one, since both are text boxes.
        Thread.sleep(200);
        box = (TextBox) shown(TextBox.class);
        assertEquals(TextField.PASSWORD, box.getConstraints());
        assertEquals("", box.getString());
        assertNull(reader.textKey);
    }

    @Test
    public void goToShowsTheTypedPageOnly() throws Exception {
        open(0);
        reader.commandAction(reader.goTo, reader);
        TextBox box = (TextBox) shown(TextBox.class);
        assertEquals("1", box.getString());
        answer(box, "3");
        // Page 5 lies beyond the four pages, so page 3 (pos 2) stays.
        answer(box, "5");
        assertEquals(2, BookReaderMidlet.getInt("0.pos", -1));
    }

    @Test
    public void findShowsTheNextPageHoldingTheText() throws Exception {
        open(0);
        reader.commandAction(reader.find, reader);
        TextBox box = (TextBox) shown(TextBox.class);
        assertEquals("Find", box.getTitle());
        answer(box, "storm");
        assertEquals(2, reader.pos);
        answer(box, "zebra");
        answer(box, "");
        // A search found on no later page and an empty search both keep page 2.
        assertEquals(2, reader.pos);
        shown(BookNavigator.class);
    }

    @Test
    public void helpAndAboutAlerts() throws Exception {
        open(0);
        reader.commandAction(BookReaderMidlet.help, reader);
        Alert alert = (Alert) shown(Alert.class);
        assertEquals("Help", alert.getTitle());
        assertTrue(alert.getString().indexOf("pages. \nAdd bookmark") > 0);
        reader.commandAction(reader.about, reader);
        // Gives the About alert time to replace the Help alert, since both are alerts.
        Thread.sleep(200);
        alert = (Alert) shown(Alert.class);
        assertEquals("About", alert.getTitle());
        assertEquals("Book Reader 1.0", alert.getString());
    }
}
