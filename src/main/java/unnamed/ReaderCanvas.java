/*
 * Displays a text book on a MIDP canvas and runs the in-canvas menu, the popup prompts and the
 * LCDUI screens opened from them. Book bytes come from a file or from numbered resources into a
 * two-half buffer through seekTo and loadChunk, and the TextRenderer lays out and draws them from
 * the view top. drawLines records where the next line and the next page start, and the scroll
 * methods seek to those offsets. Key presses map to verbs stored in properties that either scroll
 * the text or drive the menu tables, whose items run executeCommand; TextBox and List replies
 * return through commandAction, dispatched on commandContext, currentCommand and the list mode. A
 * background thread paces auto-scroll, held-key scrolling, message expiry, idle actions and the
 * backlight, while settings and reading state live in BookReaderMidlet properties prefixed with
 * the book key.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Full-screen canvas whose mode switches between reading, the menu and a popup prompt. The menu
 * and popups reuse the same layout object with their own text, so closeMenu must point it back at
 * the book buffer. The class also serves as the command listener for its TextBoxes and the shared
 * book list, and as the body of its background thread.
 */
public final class ReaderCanvas extends Canvas implements Runnable, CommandListener {
    //----------------- canvas layout helpers
    TextRenderer layout;

    //------------------- text buffer -----------------
    int bufferStart; // file offset of the first buffered byte, -1 while nothing is loaded

    /**
     * seekTo keeps this within 0..totalLength-1 and even for UTF-16 text. Bookmarks, contents
     * entries and the saved 'pos' property all store values of this field.
     */
    int position = 0; //view top position (first char offset in file)
    /**
     * Holds two halves of 'textblock' bytes each. seekTo reloads one or both halves so that
     * bufferStart, a multiple of the half size, is the file offset of index 0. UTF-16 text is kept
     * little-endian here; big-endian files are swapped as they load.
     */
    byte[] buffer;
    /**
     * Set by paint from the rotated screen size minus the status area. Scrolling and auto-scroll
     * pacing read them, so they are only valid after a paint has run.
     */
    private static int textHeight, textWidth; // text area height and width
    public String bookKey = null; // key for text access in props
    /**
     * Either 10 or 13; passed to the renderer in each setText and saved per book as 'eol'.
     */
    private static int lineEnding; // line separator
    /**
     * Book length in bytes, 'to' minus 'from'; openBook refuses a book where this is not positive.
     */
    int totalLength;
    long tickCount = 0; // incremented on each pass of the background loop
    /**
     * Updated by key presses and when a menu closes. The idle action, the key-lock clock refresh
     * and the held-key scroll delay are all measured from it.
     */
    long lastActivity;        // last activity time

    /**
     * True for UTF-16 text (encoding property '' or 'ucbe'). Each character then takes two bytes
     * and offsets are kept even.
     */
    boolean unicodeText;

    /**
     * Values of mode. The shown code never uses 1, and -1 is the state before closeMenu first sets
     * reading mode.
     */
    private final static int
            MODE_READING = 0,
            MODE_MENU = 2,
            MODE_POPUP = 3;

    /**
     * Kinds of popup held in promptType: key-code test, full-screen info, key lock and key
     * assignment; keyPressed handles each one differently.
     */
    private final static int
            PROMPT_KEYCODE = 0, PROMPT_FULLSCREEN = 1, PROMPT_KEYLOCK = 2, PROMPT_ASSIGNKEY = 3;

    /**
     * Values of commandContext that tell commandAction which dialog a returning TextBox belongs
     * to.
     */
    private final static int CMDCONTEXT_PIN = -1, CMDCONTEXT_IDLETIME = -5, CMDCONTEXT_SEARCH = -7,
            CMDCONTEXT_BOOKMARK = -8, CMDCONTEXT_TEXTBOX = -9;

    // values of BookReaderMidlet.mode
    static final int BOOKMODE_RECENTBOOKS = 0, BOOKMODE_COOKEDCONTENTS = 1, BOOKMODE_FILELIST = 2,
            BOOKMODE_BOOKMARKS = 3, BOOKMODE_ENCODING = 4;

    /**
     * Indices into menuTable for the submenus the code tests by number; executeCommand dispatches
     * whole groups of commands on menuIndex being one of these.
     */
    private static final int MENU_MAIN = 0, MENU_SEARCH = 9, MENU_LIGHT = 11, MENU_FONT = 16,
            MENU_FONT_OPTIONS = 17, MENU_LOCKKEYS = 19, MENU_AUTOSCROLL = 21, MENU_KEYMAP = 24;

    /**
     * NORMAL leaves the backlight to the platform, LIGHTOFF turns it off, and LIGHTON keeps it at
     * backlightLevel, which run refreshes every 40 seconds.
     */
    private static final int IDLEMODE_NORMAL = 0, IDLEMODE_LIGHTOFF = 1, IDLEMODE_LIGHTON = 2;

    /**
     * Status area styles: a 2-pixel progress column on the right, a 2-pixel line at the bottom, a
     * text bar with a progress bar, nothing, or a one-line message. paint takes the first four
     * from 'sbpos'.
     */
    private static final int INFOMODE_DOT = 0, INFOMODE_LINE = 1, INFOMODE_FULL = 2, INFOMODE_NONE = 3,
            INFOMODE_MESSAGE = 4;

    /**
     * Type 0 moves one line per step. TICKER moves a page per interval, with an optional progress
     * line. SMOOTH moves one pixel per step.
     */
    private static final int AUTOSCROLLTYPE_TICKER = 1, AUTOSCROLLTYPE_SMOOTH = 2;

    /**
     * Source formats for decodeText: little-endian UTF-16 pairs, raw bytes, or bytes mapped
     * through TextRenderer.charMap.
     */
    private static final int CHARSET_UTF16 = 0, CHARSET_BYTES = 1, CHARSET_MAPPED = 2;

    int mode;
    /**
     * Scratch space into which showPrompt encodes popup text, at one byte per char in the UI code
     * page or two per char as UTF-16, so it holds 2000 or 1000 characters.
     */
    byte[] inputBuffer = new byte[2000];
    /**
     * When set, the popup closes on the next key release.
     */
    boolean promptDismissable;
    int promptType;
    /**
     * How many of the unlock keys 1, 2, 3 have been pressed in order; buildStatusText echoes this
     * count.
     */
    int codeEntryCount;
    /**
     * The run loop continues while this is non-null.
     */
    Thread thread;

    //------------------- auto scroll state -----------

    private int autoScrollType;
    /**
     * Milliseconds for a full page of travel; run divides it by the lines per page to get line and
     * pixel steps.
     */
    private int autoScrollInterval;
    private boolean autoScrolling;

    /**
     * Set by run for the ticker type so that the next paint draws only the red progress line
     * instead of the page.
     */
    private boolean tickerPending;

    /**
     * Set to null by loadChunk and openBook, so the next smooth paint creates it again and redraws
     * the page.
     */
    Image pageImage;  // buffered page used for smooth scroll
    /**
     * A value of -1 means pageImage must be redrawn before the next shift; scrollByKey sets it
     * after a manual move.
     */
    int smoothOffset;      // smooth scroll offset in pix from upper page edge up
    /**
     * Time in milliseconds when the next auto-scroll step is due. lastScrollTime is when the
     * current step started, and paint uses both to size the ticker line.
     */
    long nextScrollTime;
    long lastScrollTime;

    /**
     * While true, choosing a menu leaf binds it to a key instead of running it.
     */
    private boolean selectMode = false;
    /**
     * Verb that the key-assignment popup binds: 'item.N' for a menu item, or a plain verb such as
     * 'pgdn'.
     */
    private String pendingAction;

    /**
     * One shared value: the last createTextBox call decides how commandAction reads every TextBox
     * reply.
     */
    public static int commandContext;


    /**
     * Static; openBook reloads it from 'idlemode', and the light commands save it back.
     */
    static int idleMode;
    /**
     * Set by commands 72 to 81 in steps of 10.
     */
    private static int backlightLevel =100; // backlight level used while the light is kept on
    /**
     * File offsets of the second line and of the next page, written by drawLines while reading. A
     * value of -1 means nothing has been drawn yet, or, for nextPagePos, that the page reaches the
     * end of the text.
     */
    int nextPagePos, nextLinePos;
    /**
     * Strip of icon tiles drawn beside menu items. Its width is used as both tile width and tile
     * height, and without an image the menus have no icon column.
     */
    Image menuIcons;
    /**
     * When true, menuText is UTF-16 and a menu shortcut character must have a zero high byte.
     */
    static boolean wideChars;
    /**
     * Items of one submenu are consecutive, so an item's row in its submenu is its index minus the
     * submenu's first item.
     */
    static short[] menuTable, menuItems; // menuTable: parent item, first item, item count; menuItems: submenu or item kind, owning submenu, offset of text in menuText
    /**
     * getMenuItemText finds the end of an item's text at the next item's offset; drawMenu finds it
     * by scanning to '\n'.
     */
    static byte[] menuText; // menu item texts, one per line; little-endian UTF-16 when wideChars is set

    long messageUntil; // msg still visible until tickCount > this
    /**
     * False lets paint draw a message over the menu as a box. True keeps the message in the status
     * bar only.
     */
    boolean messageShown;
    String messageText;

    /**
     * Scroll code (1 line up, 2 line down, 3 page up, 4 page down) that run repeats while a key is
     * held and 'contscroll' is set; 0 stops it.
     */
    int pendingScroll;
    /**
     * While true, paint shows the status area even if 'sbhide' is set; any key press or release
     * clears it.
     */
    boolean helpShown;
    /**
     * Time of the last backlight refresh in LIGHTON mode.
     */
    private long lastIdleCheck;
    /**
     * While true, paint shows only the busy icon. It is set around buffer loads, property saving
     * and font loading.
     */
    private boolean busy;

    /**
     * True while a command runs through a key shortcut. It stops applyDisplaySettings from
     * swapping to the menu font and makes info popups close on key release.
     */
    private boolean menuLocked;
    private int menuIndex; // current submenu, main=0
    /**
     * Submenu and row of the last item run from the menu, which 'selectlast' reopens; -1 until an
     * item other than 0 has run.
     */
    private int savedMenuIndex=-1, savedLine;
    /**
     * Row of the selected item within menuIndex; menuScroll is the first row shown.
     */
    private int menuSelection;
    private int menuScroll;
    /**
     * Last command passed to executeCommand; commandAction reads it to know what a returned
     * TextBox was for.
     */
    private int currentCommand;
    /**
     * Values of the 'paraspace' property read by drawLines.
     */
    public static int PARA_DEFAULT = 0, PARA_NONE = 1, PARA_LINE = 2;


    /**
     * Reads the backlight level, the auto-scroll settings and the buffer size from properties, and
     * starts the background thread at once; run does nothing until the canvas is shown. A
     * 'textblock' of N gives a 2N-byte buffer, one half per resource chunk.
     */
    public ReaderCanvas() {
        layout = new TextRenderer();
        setFullScreenMode(true);
        backlightLevel = BookReaderMidlet.getPropInt("blint", 100);
        menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
        buffer = new byte[BookReaderMidlet.getPropInt("textblock", 0) << 1];
        // Stays -1 until closeMenu sets reading mode for a book.
        mode = -1;
        autoScrolling = false;
        autoScrollInterval = BookReaderMidlet.getPropInt("as_int", 10000);
        autoScrollType = BookReaderMidlet.getPropInt("as_type", 0);
        (thread = new Thread(this)).start();
        busy = false;
    }

    /**
     * Static helper for code that holds no reference to the canvas.
     */
    static void refresh() {
        BookReaderMidlet.instance.reader.repaint();
    }

    /**
     * Opens the book whose property prefix is key, for example '3.'. It restores the book's font,
     * line ending, encoding and position, and returns the key, or null on failure. A failure marks
     * the book with a 'failed' property, forgets it as the last text and shows a warning over the
     * book list.
     */
    public final String openBook(String key) {

        try {
            String s = BookReaderMidlet.findProp(key + "file");

            if (s != null) {
                // Only file books have a 'file' property; resource books skip this size update.
                FileManager.updateBookSize(key, s);
            }
            pendingScroll = 0;
            resetIdleTimer();
            pageImage = null;
            menuIndex = MENU_MAIN;
            messageUntil = 0;
            this.bookKey = key;

            layout.loadFont(BookReaderMidlet.getPropInt(bookKey + "font", 0));
            lastIdleCheck = 0;

            lineEnding = BookReaderMidlet.getPropInt(bookKey + "eol", 10);
            // For example, 'from' 100 and 'to' 5100 give 5000 bytes.
            totalLength = BookReaderMidlet.getPropInt(bookKey + "to", 0) - BookReaderMidlet.getPropInt(bookKey + "from", 0);

            if (totalLength <= 0) {
                throw new IllegalArgumentException("Cannot open book [" + BookReaderMidlet.findProp(bookKey + "from") +", "+ BookReaderMidlet.findProp(bookKey + "to")+ "]");
            }

            // A bufferStart of -1 makes the seekTo below load the buffer afresh instead of reusing
            // the previous book's bytes.
            bufferStart = -1;
            position = 0;

            // Read before seekTo, because seekTo stores 'pos' and detects the encoding for a file
            // opened for the first time.
            boolean isNew = BookReaderMidlet.findProp(bookKey + "pos") == null;

            // Set before seekTo so that the start offset is rounded to even and the renderer gets
            // the right text mode.
            unicodeText = "".equals(BookReaderMidlet.findProp(bookKey + "enc"));
            seekTo(BookReaderMidlet.getPropInt(bookKey + "pos", 0));
            // seekTo clears bookKey when loadChunk cannot read the file, so this branch handles a
            // read failure.
            if (bookKey == null) {
                BookReaderMidlet.storeProp("lasttext", null);
            } else {
                autoScrolling = false;
                nextScrollTime = 0;

                // A new file book has already had its encoding detected by seekTo; resource books
                // and known files apply the saved encoding instead.
                if (s == null || !isNew) {
                    applyEncoding(BookReaderMidlet.findProp(bookKey + "enc"));
                }

                BookReaderMidlet.storeProp("lasttext", bookKey);
                closeMenu();
                nextPagePos = -1;
                nextLinePos = -1;
                idleMode = BookReaderMidlet.getPropInt("idlemode", IDLEMODE_NORMAL);
                updateBacklight();
            }
        } catch (Exception e) {
            BookReaderMidlet.storeProp(bookKey + "failed", "");
            bookKey = null;
            BookReaderMidlet.storeProp("lasttext", bookKey);
            Alert a = new Alert(UiStrings.openErrorTitle, key + ":\n" + e.toString(), null, AlertType.WARNING);
            a.setTimeout(Alert.FOREVER);
            BookReaderMidlet.display.setCurrent(a, BookReaderMidlet.bookList);
        }
        return bookKey;
    }

    /**
     * Swaps the two bytes of each pair from pos for len bytes. This turns big-endian UTF-16 into
     * the little-endian order the rest of the code reads, and back again; for example, bytes 00 41
     * become 41 00.
     */
    private void swapBytePairs(int pos, int len) {
        while (len > 0) {
            byte t = buffer[pos];
            buffer[pos] = buffer[pos+1];
            buffer[pos+1] = t;
            pos += 2;
            len -= 2;
        }
    }

    /**
     * Switches the text mode for encoding. null means the default single-byte map, ''
     * little-endian UTF-16, 'ucbe' big-endian UTF-16, and any other name a code page table from
     * FileManager; a table that cannot be loaded falls back to null. The result is saved as the
     * book's 'enc'.
     */
    private void applyEncoding(String encoding) {
        TextRenderer.fontChars = null;
        unicodeText = false;
        if (encoding == null || "".equals(encoding) || "ucbe".equals(encoding)) {
            unicodeText = encoding != null;
        } else {
            TextRenderer.fontChars = FileManager.loadEncoding(encoding);
            if (TextRenderer.fontChars == null) {
                encoding = null;
            }
        }
        // The buffer was swapped on load according to the old 'enc', so it is swapped again only
        // when the big-endian state changes. This must run before the new value is stored below.
        if ("ucbe".equals(encoding) !=
                "ucbe".equals(BookReaderMidlet.findProp(bookKey + "enc"))) {
            swapBytePairs(0, buffer.length);
        }
        // A charWidths[0] of 1 marks a font that takes Unicode chars (see toChars); UTF-16 text
        // needs such a font.
        if (unicodeText && layout.charWidths[0] != 1) {
            layout.selectFont(0, true);
        }
        BookReaderMidlet.storeProp(bookKey + "enc", encoding);
        // Rebuilds the renderer's character tables for the new mode.
        layout.initCharTables(true, unicodeText);
    }


    /**
     * Asks for the PIN stored in 'pwd', which callers check is set. The box is numeric only if
     * every stored char is a digit. With the quit command removed, the box can only be answered.
     */
    public final void showNumericInput() {
        String prev = BookReaderMidlet.findProp("pwd");
        int constraints = TextField.PASSWORD | TextField.NUMERIC;
        for (int i = 0; i < prev.length(); i++) {
            if (prev.charAt(i) < '0' || prev.charAt(i) > '9') {
                constraints -= TextField.NUMERIC;
                break;
            }
        }

        TextBox tb = createTextBox(UiStrings.pinTitle, "", constraints, CMDCONTEXT_PIN);
        tb.removeCommand(BookReaderMidlet.cmdQuit);
    }

    /**
     * Finds pattern after the view top, or from offset 0 when 'search_from0' is set and fromStart
     * is false, and moves the view to the match; on failure the view returns to startPos. Bytes
     * are compared one by one. Single-byte text is case-folded through BookReaderMidlet.caseTable
     * unless 'search_casesens' is set; UTF-16 text is always compared exactly.
     */
    private boolean search(String pattern, boolean fromStart) {
        if (pattern.length() == 0) {
            return false;
        }
        boolean caseSensitive;
        byte[] needle;
        if (unicodeText) {
            caseSensitive = true;
            // Little-endian like the buffer, low byte first.
            needle = new byte[pattern.length() * 2];
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                needle[i * 2] = (byte) (c & 255);
                needle[i * 2 + 1] = (byte) ((c >> 8) & 255);
            }
        } else {
            caseSensitive = BookReaderMidlet.findProp("search_casesens") != null;
            needle = new byte[pattern.length()];
            // A char that the code page lacks is in no single-byte text.
            if (encodeText(pattern, new byte[pattern.length() << 1], 0, true)) {
                return false;
            }
            encodeText(pattern, needle, 0, true);
        }

        byte[] caseTable = BookReaderMidlet.caseTable;
        if (!caseSensitive) {
            for (int i = 0; i < needle.length; ++i) {
                needle[i] = (byte) (255 & caseTable[255 & needle[i]]);
            }
        }

        // Wrapping applies only when the search did not already start at 0.
        boolean fromZero = !fromStart && BookReaderMidlet.findProp("search_from0") != null;
        boolean wrap = !fromZero && BookReaderMidlet.findProp("search_wrap") != null;
        int matched = 0;
        int startPos = fromZero ? 0 : this.position;
        // Starting one byte past the view top skips a match at the top, so repeating a search
        // reaches the next match.
        int filePos = startPos + 1;

        int endPos = this.totalLength;
        int bufferedLength = 0;
        int bufferPos = 0;

        while (true) {
            if (filePos >= endPos) {
                // After the wrap, endPos equals startPos, so reaching it ends the search.
                if (!wrap || endPos != this.totalLength) {
                    break;
                }

                // continue from the start of the text up to the starting point
                matched = 0;
                filePos = 0;
                endPos = startPos;
            }

            // When the scan leaves the buffered bytes, seekTo reloads around filePos. This moves
            // the view as a side effect, which the final seekTo undoes. For example, with
            // 4096-byte halves, filePos 9000 loads from 8192, giving bufferPos 808.
            if (bufferPos >= bufferedLength) {
                this.seekTo(filePos);
                // Near the end of the text the buffer holds fewer than buffer.length valid bytes.
                bufferedLength = this.totalLength - this.bufferStart;
                if (bufferedLength > buffer.length) {
                    bufferedLength = buffer.length;
                }

                bufferPos = filePos - this.bufferStart;
            }

            byte current = buffer[bufferPos];
            if (!caseSensitive) {
                current = caseTable[255 & current];
            }

            if (current == needle[matched]) {
                ++matched;
                if (matched == needle.length) {
                    break;
                }
            } else if (matched > 0) {
                // A mismatch restarts the match, counting the current byte as a first match when
                // it equals the pattern's first byte. For 'ab' in 'aab', the second 'a' restarts
                // the count at 1 and 'b' completes it.
                matched = current == needle[0] ? 1 : 0;
            }

            ++filePos;
            ++bufferPos;
        }

        boolean found = false;
        if (matched == needle.length) {
            // filePos points at the last matched byte, so a 3-byte match ending at 107 starts at
            // 105.
            startPos = filePos - matched + 1;
            found = true;
        } else {
            this.seekTo(startPos);
        }

        this.seekTo(startPos);
        return found;
    }

    /**
     * A correct PIN returns to the reader, or resumes the MIDlet when no book is open. The first
     * wrong entry clears the box and shows a ticker; a second one, detected by the ticker already
     * being present, quits.
     */
    private void checkPin(TextBox tb) {
            if (tb.getString().equals(BookReaderMidlet.findProp("pwd"))) {
                if (bookKey != null) {
                    BookReaderMidlet.display.setCurrent(this);
                } else {
                    BookReaderMidlet.instance.resume();
                }
            } else if (tb.getTicker() == null) {
                tb.setString("");
                tb.setTicker(new Ticker(UiStrings.wrongPinText));
            } else {
                BookReaderMidlet.quit();
            }
        }

    /**
     * Stores the bookmark in the first unused slot (bm0, bm1, ...) as 'position:name'. Readers
     * split at the first colon, so a name may itself contain colons; offset 1200 named 'Ch 2'
     * gives '1200:Ch 2'.
     */
    private void addBookmark(String name) {
            int bm = 0;
            while (BookReaderMidlet.findProp(bookKey + "bm" + bm) != null) {
                ++bm;
            }
            BookReaderMidlet.storeProp(bookKey + "bm" + bm, Integer.toString(this.position) + ":" + name);
            BookReaderMidlet.display.setCurrent(this);
            showTempMessage(UiStrings.savedText);
        }

    /**
     * Handles commands from the TextBoxes opened by createTextBox, dispatched on commandContext
     * and currentCommand, and from the shared book list, dispatched on BookReaderMidlet.mode. Most
     * paths end by showing the canvas again and closing the menu; a non-null result string shows
     * an alert instead.
     */
    public final void commandAction(Command c, Displayable d) {

        // A command picked from the phone's command menu arrives before the list is shown again.
        if(!d.isShown() && d != BookReaderMidlet.bookList) {
            return;
        }
        // In the file list, deletion is left to FileManager.
        if (c == BookReaderMidlet.cmdDelete && BookReaderMidlet.mode == BOOKMODE_FILELIST) {
            FileManager.instance.commandAction(c,d);
            return;
        }
        if (d instanceof TextBox) {
            boolean showReader = true;
            String result = null;
            TextBox tb = (TextBox) d;
            String text = tb.getString();

            // cmdSelect confirms the box; any other command falls through to the not-found case
            // below or just returns to the reader.
            if(c == BookReaderMidlet.cmdSelect) { // ok / back
                if (commandContext == CMDCONTEXT_IDLETIME) {
                    if (text.length() > 0) {
                        BookReaderMidlet.storeProp("idle_time", text);
                    }
                } else if (commandContext == CMDCONTEXT_BOOKMARK) {
                    if (text.length() > 0) {
                        addBookmark(text);
                    }
                } else if (commandContext == CMDCONTEXT_SEARCH) {
                    // Command 58 puts the text into the 'web_engine' pattern, replacing its first
                    // '%s' as typed, so 'find?q=%s' with 'cats' gives 'find?q=cats'. Properties
                    // are saved before the platform request.
                    if (currentCommand == 58) {
                        try {
                            BookReaderMidlet.saveProps(false);
                            String pattern = BookReaderMidlet.findProp("web_engine");
                            int engineIndex = pattern.indexOf("%s");
                            if (engineIndex >= 0) {
                                pattern = pattern.substring(0, engineIndex) + text + pattern.substring(engineIndex + 2);
                            }

                            BookReaderMidlet.instance.platformRequest(pattern);
                        } catch (Exception e) {
                            result = e.getMessage();
                        }
                    } else {
                        // A failed search keeps the box open under a not-found title, so the
                        // pattern can be edited.
                        if (search(text, false)) {
                            BookReaderMidlet.storeProp("lastsearch", text);
                        } else {
                            showReader = false;
                            tb.setTitle(UiStrings.notFoundTitle);
                        }
                    }
                } else if (commandContext == CMDCONTEXT_PIN) {
                    checkPin(tb);
                    showReader = false;
                } else if (commandContext == CMDCONTEXT_TEXTBOX) {
                    if (currentCommand == 15) {
                        result = FileManager.exportFileList(text);

                        if (result == null) {
                            result = UiStrings.exportDoneText;
                        }
                    } else if (currentCommand == 156) { // configure name
                        if (text.length() != 0) {
                            BookReaderMidlet.storeProp(bookKey + "label", text);
                        }
                    } else {
                        // 'N.editprop' names the property that command N edits. A leading '%'
                        // marks a value that must not be empty, and an empty name means the
                        // command uses the value itself.
                        String prop = BookReaderMidlet.findProp("" + currentCommand + ".editprop");
                        if (prop != null) {
                            boolean required = false;
                            if (prop.length() > 0 && prop.charAt(0) == '%') {
                                prop = prop.substring(1);
                                required = true;
                            }
                            // An empty entry is stored as null, which removes the property.
                            if (text.length() == 0) {
                                text = null;
                            }
                            if (required && text == null) {
                                result = UiStrings.valueRequiredText;
                            } else if (prop.length() > 0) {
                                BookReaderMidlet.storeProp(prop, text);
                                // After command 131, the running interval is read again from
                                // 'as_int'.
                                if (currentCommand == 131) {
                                    autoScrollInterval = BookReaderMidlet.getPropInt("as_int", 10000);
                                }
                            } else {
                                // Command 41 takes a percentage from 0 to 99 and 42 a byte offset
                                // below totalLength; 25 percent of 80000 bytes seeks to 20000.
                                if (currentCommand == 41 || currentCommand == 42) {
                                    int target = Integer.parseInt(text);
                                    if (target < 0 || currentCommand == 41 && target > 99 || currentCommand == 42 && target >= this.totalLength) {
                                        result = UiStrings.invalidValueText;
                                    } else {
                                        if (currentCommand == 41) {
                                            target = target * this.totalLength / 100;
                                        }
                                        seekTo(target);
                                    }
                                }
                            }
                        }
                    }
                }
                if (result != null) {
                    showReader = false;
                    // Export success is recognised by the identity of the exportDoneText string.
                    // Success gives an info alert that returns to the reader; any other result
                    // gives a warning that returns to the text box for another try.
                    Alert alert = new Alert(getMenuItemText(currentCommand), result, null, result != UiStrings.exportDoneText ? AlertType.WARNING : AlertType.INFO);
                    alert.setTimeout(Alert.FOREVER);
                    if (result != UiStrings.exportDoneText) {
                        BookReaderMidlet.display.setCurrent(alert);
                    } else {
                        BookReaderMidlet.display.setCurrent(alert, this);
                        closeMenu();
                    }
                }
            } else if (commandContext == CMDCONTEXT_SEARCH && tb.getTitle().equals(UiStrings.notFoundTitle)) {
                showReader = false;
                BookReaderMidlet.display.setCurrent(this);
                openMenuAt(MENU_SEARCH, 0);
            }
            if (showReader) {
                BookReaderMidlet.display.setCurrent(this);
                closeMenu();
            }
        } else {
            if (c == List.SELECT_COMMAND || c == BookReaderMidlet.cmdMenu || c == BookReaderMidlet.cmdReset) {
                String selected = null;
                // In these lists the row index is the key: a book key is the index plus '.', and
                // contents and bookmark entries are property suffixes.
                if (BookReaderMidlet.mode == BOOKMODE_RECENTBOOKS || BookReaderMidlet.mode == BOOKMODE_COOKEDCONTENTS || BookReaderMidlet.mode == BOOKMODE_BOOKMARKS) {
                    selected = Integer.toString(BookReaderMidlet.bookList.getSelectedIndex());
                    // Without caching, a recent book whose file no longer exists is not opened.
                    if (!ResourceCache.enabled && BookReaderMidlet.mode == BOOKMODE_RECENTBOOKS) {
                        String file = BookReaderMidlet.findProp(selected + ".file");
                        if (file != null && !FileUtils.exists(file)) {
                            selected = null;
                        }
                    }
                } else if (BookReaderMidlet.mode == BOOKMODE_FILELIST) {
                    selected = FileManager.handleCommand(c);
                    // FileManager signals a rebuilt book list with this exact string object,
                    // compared by identity.
                    if (selected == "ACTION_UPDATEBOOKLIST") {
                        selected = null;
                        BookReaderMidlet.instance.refreshBooks(false, this.bookKey);
                        BookReaderMidlet.setMode(BOOKMODE_RECENTBOOKS);
                    }
                } else if (BookReaderMidlet.mode == BOOKMODE_ENCODING) {
                    int sel = BookReaderMidlet.bookList.getSelectedIndex();

                    String enc = null;
                    // Rows 0, 1 and 2 are the default, little-endian and big-endian entries
                    // appended by command 37; later rows carry a code page name.
                    if (sel == 1) {
                        enc = "";
                    } else if (sel == 2) {
                        enc = "ucbe";
                    } else if (sel >= 3) {
                        enc = FileManager.parseFieldValue(BookReaderMidlet.bookList.getString(BookReaderMidlet.bookList.getSelectedIndex()));
                    }
                    applyEncoding(enc);
                    BookReaderMidlet.display.setCurrent(this);
                }

                if (selected != null) {
                    // modeIndex 1 is the delete-bookmark list opened by command 50. Selecting a
                    // row removes it, and an emptied list returns to the reader.
                    if (BookReaderMidlet.mode == BOOKMODE_BOOKMARKS && BookReaderMidlet.modeIndex == 1) {
                        removeSelectedBookmark();
                        if (BookReaderMidlet.bookList.size() == 0) {
                            BookReaderMidlet.display.setCurrent(this);
                        }
                    } else {
                        if (BookReaderMidlet.mode == BOOKMODE_FILELIST || BookReaderMidlet.mode == BOOKMODE_RECENTBOOKS) {

                            // Selecting the book that is already open keeps its position instead
                            // of reopening it.
                            if (!(selected + ".").equals(bookKey)) {
                                openBook(selected + ".");
                            }
                        } else if (BookReaderMidlet.mode == BOOKMODE_COOKEDCONTENTS || BookReaderMidlet.mode == BOOKMODE_BOOKMARKS) {
                            if (BookReaderMidlet.mode == BOOKMODE_BOOKMARKS) {
                                selected = "bm" + selected;
                            }

                            // Contents entries and bookmarks are stored as 'offset:label'; the
                            // offset before the first colon is the target.
                            String entry = BookReaderMidlet.findProp(bookKey + selected);
                            seekTo(Integer.parseInt(entry.substring(0, entry.indexOf(":"))));
                        }
                        if (bookKey != null) {
                            BookReaderMidlet.display.setCurrent(this);
                        }
                    }
                }
            } else if (c == BookReaderMidlet.cmdGoTo && this.bookKey != null) {
                c = BookReaderMidlet.cmdQuit;
            }

            if (c == BookReaderMidlet.cmdQuit) {
                if (this.bookKey != null) {
                    BookReaderMidlet.display.setCurrent(this);
                }
            } else if (c == BookReaderMidlet.cmdGoTo) {
                // Leaving from the book or file list clears 'lasttext' before quitting.
                if (BookReaderMidlet.mode == BOOKMODE_RECENTBOOKS || BookReaderMidlet.mode == BOOKMODE_FILELIST) {
                    BookReaderMidlet.storeProp("lasttext", null);
                }
                BookReaderMidlet.quit();
            }
        }
    }

    /**
     * Deletes the selected bookmark by moving every later bm property and list row up one place
     * and dropping the last one. This keeps the slots gapless, since showBookmarks stops at the
     * first missing slot. With three bookmarks, deleting bm0 copies bm1 to bm0 and bm2 to bm1 and
     * removes bm2; the selection stays on the same row or moves to the new last row.
     */
    private void removeSelectedBookmark() {
        int idx = BookReaderMidlet.bookList.getSelectedIndex();
        int newIndex = idx;
        if (idx > -1) {
            while (idx + 1 < BookReaderMidlet.bookList.size()) {
                BookReaderMidlet.storeProp(bookKey + "bm" + idx, BookReaderMidlet.findProp(bookKey + "bm" + (idx + 1)));
                BookReaderMidlet.bookList.set(idx, BookReaderMidlet.bookList.getString(idx + 1), BookReaderMidlet.bookList.getImage(idx + 1));
                ++idx;
            }

            BookReaderMidlet.storeProp(bookKey + "bm" + idx, null);

            BookReaderMidlet.bookList.delete(BookReaderMidlet.bookList.size() - 1);
            if (newIndex >= BookReaderMidlet.bookList.size()) {
                newIndex = BookReaderMidlet.bookList.size() - 1;
            }

            if (newIndex >= 0) {
                BookReaderMidlet.bookList.setSelectedIndex(newIndex, true);
            }
        }
    }

    /**
     * Percent read, measured at the end of the visible page: a page ending at 5000 of 20000 gives
     * 25. A nextPagePos of -1, set when the page reaches the end, gives 100.
     */
    private int getPercent() {
        int per = nextPagePos <= 0 ? 100 :(nextPagePos * 100) / totalLength;
        if (per > 100) {
            per = 100;
        }
        return per;
    }

    /**
     * Expands the status-bar mask, 'infobar' by default. The first 'A' is kept only during
     * auto-scroll, the percent is inserted before the first '%', and the first 't' becomes the
     * time; with no mask only the time is shown. For example, 'tA %' at 25 percent and 09:05
     * without auto-scroll gives '09:05 25%'.
     */
    private String formatInfoBar(String mask) {
        if (mask == null) {
            mask = BookReaderMidlet.findProp("infobar");
        }
        if (mask == null) {
            return ReaderCanvas.getTimeString();
        }
        int idx = mask.indexOf('A');
        if (!autoScrolling && idx != -1) {
            mask = mask.substring(0, idx) + mask.substring(idx + 1);
        }

        idx = mask.indexOf('%');
        if (idx != -1) {
            mask = mask.substring(0, idx) + this.getPercent() + mask.substring(idx);
        }

        idx = mask.indexOf('t');
        if (idx != -1) {
            mask = mask.substring(0, idx) + ReaderCanvas.getTimeString() + mask.substring(idx + 1);
        }
        return mask;
    }

    /**
     * Formats the current time as HH:MM, shifted by 'timecomp' milliseconds. With 'ampm', hours 13
     * to 23 lose 12, so 14:07 shows as 02:07, while hours 0 and 12 are unchanged.
     */
    private static String getTimeString() {
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        int correction = BookReaderMidlet.getPropInt("timecomp", 0);
        if (correction != 0) {
            cal.setTime(new Date(cal.getTime().getTime() + correction));
        }
        int i = cal.get(Calendar.HOUR_OF_DAY);
        if (i > 12 && BookReaderMidlet.findProp("ampm") != null) {
            i -= 12;
        }
        if (i < 10) {
            sb.append('0');
        }
        sb.append(i).append(':');
        i = cal.get(Calendar.MINUTE);
        if (i < 10) {
            sb.append('0');
        }
        sb.append(i);
        return sb.toString();
    }

    /**
     * Reads chunkLength bytes of text at filePos into the buffer at bufferPos and returns the
     * count read. A file book reads through FileUtils and swaps big-endian UTF-16 in the loaded
     * range; a result of -1 drops the book and opens the file browser. A resource book is split
     * into resources named '/' + bookKey + chunk number, each half a buffer long, so offset 8192
     * with 4096-byte halves is chunk 2. A two-half request reads the following chunk too, and any
     * exception gives 0.
     */
    private int loadChunk(int filePos, int bufferPos, int chunkLength) {
        // New bytes make the smooth-scroll page image stale.
        this.pageImage = null;
        int read = 0;
        String fileName = BookReaderMidlet.findProp(bookKey + "file");
        if (fileName != null) {
            read = FileUtils.readBytes(fileName, this.buffer, filePos, bufferPos, chunkLength);
            if (read == -1) {
                bookKey = null;
                FileManager.openPath(null);
                return -1;
            } else {
                if ("ucbe".equals(BookReaderMidlet.findProp(this.bookKey + "enc"))) {
                    this.swapBytePairs(bufferPos, chunkLength);
                }
            }
        } else {
            try {
                int half = buffer.length >> 1;
                int chunkIndex = filePos / half;
                InputStream is = getClass().getResourceAsStream( "/" + bookKey + chunkIndex);
                // One read may give fewer bytes than asked, so each chunk is read until it ends.
                for (int n; read < half && (n = is.read(buffer, bufferPos + read, half - read)) > 0; read += n);
                // The second chunk is read only when the first one filled its half.
                if (chunkLength > half && read == half) {
                    is.close();
                    is = getClass().getResourceAsStream("/" + bookKey + (chunkIndex + 1));
                    for (int n; read < half << 1 && (n = is.read(buffer, bufferPos + read, (half << 1) - read)) > 0; read += n);
                }
                is.close();
            } catch (Exception e) {
                read = 0;
            }
        }

        return read;
    }

    /**
     * Moves the view top to pos, clamped to the text and rounded down to even for UTF-16, then
     * points the renderer at the new top. The buffer is reloaded when the view would start before
     * it or when fewer than 2000 bytes would remain after it, unless the text ends inside the
     * buffer. It is synchronized with scrollByKey because both the run thread and key handling
     * move the view.
     */
    private synchronized void seekTo(int pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos >= this.totalLength) {
            pos = this.totalLength - 1;
        }

        // UTF-16 text must start on an even offset
        if ((this.unicodeText) && pos % 2 == 1) {
            --pos;
        }

        boolean load = false;
        boolean forward = pos > this.position;
        if (this.bufferStart >= 0) {
            if (pos < this.bufferStart) {
                load = true;
            } else {
                int offsetInBuffer = pos - this.bufferStart;
                int remaining = this.totalLength - pos;
                // For example, with an 8192-byte buffer at 0 and 50000 bytes of text, pos 7000
                // leaves 1192 buffered bytes, fewer than 2000, so it reloads. If the text ended
                // inside the buffer, it would never reload forward.
                if (offsetInBuffer + remaining > this.buffer.length) {
                    int bufferLeft = this.buffer.length - offsetInBuffer;
                    if (bufferLeft < 2000) {
                        load = true;
                    }
                }
            }
        }

        int loadFrom = 0;
        int loadLen = 0;

        this.position = pos;

        if (this.bufferStart < 0 || load) {
            // The busy icon is painted at once, before the read blocks.
            this.busy = true;
            this.repaint();
            this.serviceRepaints();
            int half = this.buffer.length >> 1;
            // The buffer starts at a multiple of the half size; position 10000 with 4096-byte
            // halves gives 8192.
            int newBufferOffset = this.position - this.position % half;
            // A move of at most one half keeps the overlapping half. Going forward from 4096 to
            // 8192, the upper half, which already holds 8192 to 12287, is copied down and only the
            // bytes from 12288 on are read. Going back, the lower half is copied up and a new
            // lower half is read.
            if (this.bufferStart >= 0 && (forward ? newBufferOffset - this.bufferStart : this.bufferStart - newBufferOffset) <= half) {
                // keep the half of the buffer that is still needed and load the other one
                System.arraycopy(this.buffer, forward ? half : 0, this.buffer, forward ? 0 : half, half);
                this.loadChunk(newBufferOffset + (forward ? half : 0), forward ? half : 0, half);
                loadFrom = forward ? half : 0;
                loadLen = half;
            } else {
                this.loadChunk(newBufferOffset, 0, half << 1);
                loadFrom = 0;
                loadLen = half << 1;
            }

            this.bufferStart = newBufferOffset;
            this.busy = false;
        }

        // Only when the first half has just been read does the start of the file sit at buffer[0].
        if (loadLen > 0 && this.bufferStart == 0) {
            // The first time a file book is opened, 'pos' is written so that this runs only once.
            // The encoding is then guessed from a byte order mark, or else taken from 'defenc'.
            if (this.position == 0 && BookReaderMidlet.findProp(this.bookKey + "pos") == null) {
                BookReaderMidlet.setPropInt(this.bookKey + "pos", 0);
                if (null != BookReaderMidlet.findProp(this.bookKey + "file")) {
                    String encoding = null;

                    // byte order mark
                    if (this.buffer[0] == -1 && this.buffer[1] == -2) {
                        encoding = "";
                    } else if (this.buffer[1] == -1 && this.buffer[0] == -2) {
                        encoding = "ucbe";
                    }

                    if (encoding == null) {
                        encoding = BookReaderMidlet.findProp("defenc");
                    }

                    this.applyEncoding(encoding);
                    int prev = 0;
                    boolean found = false;

                    // Scans the buffer's characters for line breaks. An LF ends the scan, while
                    // two CRs before any LF switch the book to CR line endings: 'a\r\rb\n' gives
                    // 13, and 'a\r\nb' leaves the value unchanged. For UTF-16 the low byte is
                    // taken at even indexes and tested at the following odd index only when the
                    // high byte is zero.
                    for (int i = 0; i < this.buffer.length - 2; ++i) {
                        if (!this.unicodeText || i % 2 == 0) {
                            prev = 255 & this.buffer[i];
                            if (this.unicodeText) {
                                continue;
                            }
                        } else if (this.buffer[i] != 0) {
                            continue;
                        }

                        if (prev == 10) {
                            break;
                        }

                        if (prev == 13) {
                            if (found) {
                                lineEnding = 13;
                                BookReaderMidlet.setPropInt(this.bookKey + "eol", lineEnding);
                                break;
                            }

                            found = true;
                        }
                    }
                }
            }


            // The byte order mark is blanked in the buffer so it is not drawn; this repeats on
            // every reload of the first half.
            if (this.buffer[0] == -1 && this.buffer[1] == -2 || this.buffer[0] == -2 && this.buffer[1] == -1) {
                this.buffer[1] = 0;
                this.buffer[0] = 0;
            }
        }

        // The character replacement table is applied only to newly read bytes, so a half kept by
        // the copy is not replaced twice.
        if (loadLen > 0 && !this.unicodeText && BookReaderMidlet.findProp(this.bookKey + "file") != null && BookReaderMidlet.findProp("fs_charreplace") != null) {
            FileManager.applyCharTable(this.buffer, loadFrom, loadLen);
        }

        // Offsets passed to the renderer are relative to the buffer; the text end is given
        // relative to it too, even when it lies past the buffer.
        this.layout.setText(this.buffer, this.position - this.bufferStart, this.totalLength - this.bufferStart, true, this.unicodeText, lineEnding);
    }



    /**
     * Draws the start screen, the busy icon, or the page, menu or popup, with a status area chosen
     * by mode and properties. Smooth auto-scroll draws from an off-screen page image shifted one
     * pixel per paint, and the ticker type may repaint only a progress line. While reading, it
     * stores its own run time in milliseconds under 'pt_normal', 'pt_smooth_buf' or 'pt_smooth_1',
     * which the diagnostics popup shows.
     */
    public final void paint(Graphics g) {
        long pt = System.currentTimeMillis();
        String sptn = "pt_normal";
        // Screen metrics are read on each paint, so a rotation or size change takes effect on the
        // next one.
        TextRenderer.initMetrics(this);
        TextRenderer.updateOrientation();
        if (bookKey == null) {
            g.drawString("(c) Example Studio",TextRenderer.screenWidth >>1, TextRenderer.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
        } else if (busy && BookReaderMidlet.iconBusy != null) {
            g.drawImage(BookReaderMidlet.iconBusy, TextRenderer.screenWidth>>1, TextRenderer.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            int infoMode = INFOMODE_NONE;
            char[] promptText = null;

            String infoText = null;
            if (mode == MODE_POPUP && promptType == PROMPT_FULLSCREEN) {
                infoText = "";
                infoMode = INFOMODE_FULL;
            } else if (messageUntil != 0) {
                infoMode = INFOMODE_MESSAGE;

                promptText = toChars(messageText);
                // Unless messageShown is set, a message over the menu is drawn as a box at the
                // bottom, and the menu under it is left as it was.
                if (!messageShown && mode == MODE_MENU) {
                    layout.drawTextBox(g, promptText, 0, promptText.length, 0, TextRenderer.rotatedHeight - layout.lineSpacing - 3, TextRenderer.rotatedWidth, layout.lineSpacing + 3, 13);
                    return;
                }

            } else if (mode == MODE_MENU) {
                infoMode = INFOMODE_NONE;
            } else if (mode == MODE_READING && (this.helpShown || BookReaderMidlet.findProp("sbhide") == null)) {
                // The status area shows only while reading, and only when help is shown or
                // 'sbhide' is unset; 'sbpos' picks its style.
                infoMode = BookReaderMidlet.getPropInt("sbpos", INFOMODE_DOT);
            }

            int infoHeight = 0;

            textWidth = TextRenderer.rotatedWidth;
            textHeight = TextRenderer.rotatedHeight;
            if (infoMode == INFOMODE_DOT) {
                textWidth -= 2;
            } else if (infoMode == INFOMODE_LINE) {
                infoHeight = 2;
            } else if (infoMode == INFOMODE_FULL) {
                infoHeight = layout.glyphHeight;
                if (infoText == null) {
                    infoText = BookReaderMidlet.findProp("infobar");
                }
                if ("-".equals(infoText)) {
                    infoHeight = 8;
                }
            } else if (infoMode == INFOMODE_MESSAGE) {
                infoHeight = layout.glyphHeight + 2;
            }

            textHeight -= infoHeight;
            // Smooth scrolling covers the whole area with the page image, so the background is not
            // cleared first.
            boolean drawbg = !(mode == MODE_READING && autoScrolling && autoScrollType == AUTOSCROLLTYPE_SMOOTH);
            // The ticker paint only draws the elapsed fraction of the interval as a red line down
            // the right edge and returns, leaving the page as it was; 2500 of 10000 ms on a
            // 320-pixel screen draws 80 pixels.
            if (autoScrolling && tickerPending && autoScrollType == AUTOSCROLLTYPE_TICKER) {
                tickerPending = false;
                long time = System.currentTimeMillis();
                if (time > lastScrollTime && time < nextScrollTime) {
                    g.setColor(0x00ff0000); // red
                    g.drawLine(TextRenderer.screenWidth - 1 ,0, TextRenderer.screenWidth -1, (int) (TextRenderer.screenHeight * (time - lastScrollTime) / (nextScrollTime - lastScrollTime)));
                    return;
                }
            }

            if (drawbg) {
                g.setColor(layout.frameColor);
                g.fillRect(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            }
            g.setColor(layout.textColor);
            g.setClip(TextRenderer.marginLeft, TextRenderer.marginTop, TextRenderer.textWidth, TextRenderer.textHeight);
            if (mode == MODE_MENU) {
                drawMenu(g);
            } else if (mode == MODE_READING && autoScrolling && autoScrollType == AUTOSCROLLTYPE_SMOOTH) {
                if (pageImage == null) {
                    pageImage = Image.createImage(TextRenderer.screenWidth, TextRenderer.screenHeight);
                    smoothOffset = -1;
                } else if (smoothOffset == layout.lineSpacing - 1) {
                    moveToLineEdge(false);
                    smoothOffset = -1;
                }

                sptn = "pt_smooth_1";
                Graphics pg = pageImage.getGraphics();
                // The image holds only whole lines; the line entering at the bottom is drawn
                // directly below.
                if (smoothOffset == -1) {
                    pg.setColor(layout.frameColor);
                    pg.fillRect(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
                    pg.setColor(layout.textColor);
                    this.drawLines(pg, false);
                    sptn = "pt_smooth_buf";
                }

                ++smoothOffset;
                g.setColor(layout.frameColor);
                // Rotation 0 shifts the image up, 1 right and 2 left, against the direction in
                // which drawLines advances lines.
                if (TextRenderer.rotation == 0) {
                    g.drawImage(pageImage, TextRenderer.marginLeft, TextRenderer.marginTop - smoothOffset, Graphics.LEFT | Graphics.TOP);
                    // The strip uncovered by the shift is cleared in the frame colour.
                    if (smoothOffset > 0) {
                        g.fillRect(TextRenderer.marginLeft, TextRenderer.marginTop - smoothOffset + textHeight, TextRenderer.rotatedWidth, smoothOffset);
                    }
                } else if (TextRenderer.rotation == 1) {
                    g.drawImage(pageImage, TextRenderer.screenWidth + smoothOffset, TextRenderer.marginTop, Graphics.RIGHT | Graphics.TOP);
                    if (smoothOffset > 0) {
                        g.fillRect(TextRenderer.screenWidth - TextRenderer.marginRight - textHeight, TextRenderer.marginTop, smoothOffset, TextRenderer.rotatedWidth);
                    }
                } else if (TextRenderer.rotation == 2) {
                    g.drawImage(pageImage, TextRenderer.marginLeft - smoothOffset, TextRenderer.marginTop, Graphics.LEFT | Graphics.TOP);
                    if (smoothOffset > 0) {
                        g.fillRect(TextRenderer.marginLeft + textHeight - smoothOffset, TextRenderer.marginTop, smoothOffset, TextRenderer.rotatedWidth);
                    }
                }

                g.setColor(layout.textColor);
                g.translate(TextRenderer.marginLeft, TextRenderer.marginTop);
                // Draws, from the current top, only the lines below the image's full-line area;
                // see drawLines.
                this.drawLines(g, true);
            } else {
                g.translate(TextRenderer.marginLeft, TextRenderer.marginTop);
                this.drawLines(g, false);
            }

            // Undoes the translation by whatever amount is in force, then frees the clip for the
            // status area.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            TextRenderer.resetClip(g);
            if (infoMode == INFOMODE_DOT) {
                // Progress marks scale the screen length by position over totalLength; at 5000 of
                // 20000 on a 320-pixel height the column is 80 pixels.
                TextRenderer.drawBox(g, TextRenderer.rotatedWidth - 1, 0, 1, TextRenderer.rotatedHeight * position / totalLength, 8);
            } else if (infoMode == INFOMODE_LINE) {
                TextRenderer.drawBox(g, 0, TextRenderer.rotatedHeight - 1, TextRenderer.rotatedWidth * position / totalLength, 1, 8);
            } else if (infoMode == INFOMODE_MESSAGE) {
                TextRenderer.drawBox(g, 0, TextRenderer.rotatedHeight - infoHeight, TextRenderer.rotatedWidth, infoHeight, 4);

                layout.drawChars(g, promptText, 0, promptText.length, 1, textHeight + 1);
            } else if (infoMode == INFOMODE_FULL) {
                // A '-' in the expanded text splits it: the part before is drawn at the left, the
                // part after is right-aligned, and a progress bar fills the gap with one pixel of
                // space on each side.
                int progressLeft = 0;
                infoText = this.formatInfoBar(infoText);
                promptText = infoText.toCharArray();
                int idx = infoText.indexOf('-');
                if (idx == -1) {
                    idx = promptText.length;
                } else {
                    progressLeft = layout.measureChars(promptText, idx + 1, promptText.length - 1 - idx);
                }

                int leftWidth = layout.measureChars(promptText, 0, idx);
                if (leftWidth > 0) {
                    layout.drawChars(g, promptText, 0, idx, 0, textHeight );
                }

                if (progressLeft > 0) {
                    layout.drawChars(g, promptText, idx + 1, promptText.length - 1 - idx, TextRenderer.rotatedWidth - progressLeft, textHeight);
                }

                // The progress bar is left out while a message covers the menu.
                if (messageUntil == 0 || mode != MODE_MENU) {
                    TextRenderer.resetClip(g);
                    if (leftWidth > 0) {
                        ++leftWidth;
                    }
                    if (progressLeft > 0) {
                        ++progressLeft;
                    }

                    int progressWidth = TextRenderer.rotatedWidth - leftWidth - progressLeft - 1;
                    int imageOffset = TextRenderer.rotatedHeight - infoHeight;

                    g.setColor(layout.textColor);
                    // At the end of the text, where nextPagePos is -1, the bar is drawn full.
                    TextRenderer.drawProgress(g, leftWidth, imageOffset + (infoHeight - 6) / 2, progressWidth, 6, this.nextPagePos >= 0 ? position : totalLength, totalLength);
                }
            }

            if (mode == MODE_READING) {
                BookReaderMidlet.storeProp(sptn, "" + (System.currentTimeMillis() - pt));
            }
        }
    }

    /**
     * Background loop that wakes about every 300 ms, or at each smooth-scroll pixel step, and acts
     * only while the canvas is shown. It refreshes a kept-on backlight, updates the key-lock
     * clock, runs the idle action, expires messages, paces auto-scroll and repeats a held scroll
     * key. tickCount counts the passes.
     */
    public final void run() {
        int contscroll_delay = BookReaderMidlet.getPropInt("contscroll_start", 500);

        while (thread != null) {
            long delay = 300;
            if (isShown()) {
                long sdt = System.currentTimeMillis();
                if (idleMode == IDLEMODE_LIGHTON && sdt - this.lastIdleCheck > 40000) { // keep the light on: refresh it from time to time
                    lastIdleCheck = sdt;
                    if (mode == MODE_READING) {
                        // With 'se_noss', the light is switched off before being set again.
                        if (BookReaderMidlet.findProp("se_noss") != null) {
                            setBacklight(false);
                        }
                        updateBacklight();
                    }
                }

                // The lock popup is rebuilt every 3 seconds so its clock stays current.
                if (mode == MODE_POPUP && promptType == PROMPT_KEYLOCK) {
                    if (sdt - lastActivity > 3000) {
                        lastActivity = sdt;
                        showPrompt(buildStatusText(), PROMPT_KEYLOCK, false);
                        repaint();
                    }
                } else if (mode == MODE_READING) {
                    String idleAction;

                    // 'idle_time' is in minutes, 30 by default. The action 'exit' quits, and an
                    // empty action turns the light off.
                    if ((idleAction = BookReaderMidlet.findProp("idle_action")) != null && sdt - lastActivity > BookReaderMidlet.getPropInt("idle_time", 30) * 60000) {
                        if ("exit".equals(idleAction)) {
                            BookReaderMidlet.quit();
                        } else if ("".equals(idleAction)) {
                            idleMode = IDLEMODE_LIGHTOFF;
                            updateBacklight();
                        }
                    }

                    // showTempMessage sets messageUntil two ticks ahead, so a message lasts about
                    // three passes.
                    if (messageUntil > 0 && messageUntil < tickCount) {
                        messageUntil = 0;
                        repaint();
                    }

                    // Held-key scrolling runs only when auto-scroll is off.
                    if (autoScrolling || pendingScroll == 0) {
                        if (autoScrolling) {
                            // Between steps, only the ticker progress line is drawn, and only with
                            // 'as_ticker'. Smooth scrolling never waits here and takes a step on
                            // every pass.
                            if (sdt <= nextScrollTime && autoScrollType != AUTOSCROLLTYPE_SMOOTH) {
                                if (autoScrollType == AUTOSCROLLTYPE_TICKER && BookReaderMidlet.findProp("as_ticker") != null) {
                                    tickerPending = true;
                                    repaint();
                                    serviceRepaints();
                                }
                            } else {
                                // The ticker waits the full interval and then moves a page; the
                                // other types divide the interval per line, and smooth scrolling
                                // further per pixel, sleeping that long. For example, 10000 ms, 20
                                // lines and 16-pixel lines give 500 ms per line and 31 ms per
                                // pixel.
                                int textLines = textHeight / layout.lineSpacing;
                                lastScrollTime = sdt;
                                nextScrollTime = (autoScrollType == AUTOSCROLLTYPE_TICKER ? autoScrollInterval : autoScrollInterval / textLines);
                                if (autoScrollType == AUTOSCROLLTYPE_SMOOTH) {
                                    nextScrollTime /= layout.lineSpacing;
                                    delay = nextScrollTime;
                                }

                                nextScrollTime += sdt;
                                if (autoScrollType != AUTOSCROLLTYPE_SMOOTH) {
                                    // Type 0 moves one line and the ticker one page; smooth steps
                                    // happen in paint.
                                    moveToLineEdge(autoScrollType == AUTOSCROLLTYPE_TICKER);
                                }

                                repaint();
                            }
                        }
                    } else if (lastActivity + contscroll_delay < sdt) {
                        // Repeats once contscroll_start milliseconds (500 by default) have passed
                        // since the last key press, then on every pass.
                        scrollByKey(pendingScroll);
                        repaint();
                    }
                }
            }

            try {
                Thread.sleep(delay);
            } catch (Exception ignored) {
            }

            ++tickCount;
        }
    }

    /**
     * Shows a TextBox with OK and quit commands whose reply goes to commandAction, recording
     * cmdContext in commandContext. A null text becomes '0' for numeric boxes and '' otherwise,
     * and the box allows at least 50 characters.
     */
    private TextBox createTextBox(String title, String text, int flags, int cmdContext) {
        if (text == null) {
            text = (flags & TextField.NUMERIC) != 0 ? "0" : "";
        }
        TextBox box = new TextBox(title, text, Math.max(50, text.length()), flags);
        box.addCommand(BookReaderMidlet.cmdSelect);
        box.addCommand(BookReaderMidlet.cmdQuit);
        box.setCommandListener(this);
        commandContext = cmdContext;
        BookReaderMidlet.display.setCurrent(box);
        return box;
    }

    /**
     * NORMAL leaves the light to the platform.
     */
    private void updateBacklight() {
        if (idleMode != IDLEMODE_NORMAL) {
            setBacklight(idleMode == IDLEMODE_LIGHTON);
        }
    }

    /**
     * Sets Nokia DeviceControl light 0 to backlightLevel, or to 0 to turn it off.
     */
    private static void setBacklight(boolean on) {
        DeviceControl.setLights(0, on ? backlightLevel : 0);
    }

    /**
     * Vibrates for 'viblen' milliseconds at strength 50 when that value is positive; any exception
     * is ignored.
     */
    public static void vibrate() {
        int duration;
        if ((duration = BookReaderMidlet.getPropInt("viblen", 0)) > 0) {
            try {
                DeviceControl.startVibra(50, duration);
            } catch (Exception ignored) {
            }
        }
    }




    /**
     * Clears a held-key scroll so that it does not resume when the canvas is shown again.
     */
    public final void hideNotify() {

        pendingScroll = 0;
    }

    /**
     * Ends held-key scrolling, closes a popup marked dismissable and hides help shown by a press,
     * then restarts the idle timer.
     */
    public final void keyReleased(int keyCode) {
        pendingScroll = 0;
        if (mode == MODE_POPUP && promptDismissable) {
            closeMenu();
        } else if (helpShown) {
            helpShown = false;
            repaint();
        }

        resetIdleTimer();
    }

    /**
     * Text of the key-lock popup: the time, the lock notice, and the unlock digits typed so far
     * followed by '_'; after pressing 1 the last line reads '1_'.
     */
    private String buildStatusText() {
        StringBuffer s = new StringBuffer();
        s.append(ReaderCanvas.getTimeString()).append('\n');
        s.append(UiStrings.keysLockedText).append('\n');
        if (codeEntryCount == 1) {
            s.append("1");
        } else if (codeEntryCount == 2) {
            s.append("12");
        }
        s.append("_\n");
        return s.toString();
    }

    /**
     * Maps a key to an index and a verb. In a popup the key serves the prompt. Otherwise, menus
     * pass an index to handleMenuKey, and reading looks up a verb in this order: 'as_verb.<index>'
     * during auto-scroll, then 'codeverb.<raw code>', then 'keyverb.<index>'.
     */
    public final void keyPressed(int originalKeyCode) {
        resetIdleTimer();
        messageUntil = 0;

        int keyCode = 0;
        try {
            // getGameAction may throw for a code the device does not know; 0 then stands for no
            // game action.
            keyCode = this.getGameAction(originalKeyCode);
        } catch (Exception ignore) {
        }

        // Indexes 0 to 11 are the key codes of 0-9, '*' and '#', which equal those characters.
        // Indexes 12 to 16 are game action codes in an order that depends on
        // TextRenderer.rotation, so an index keeps its meaning on a turned screen; buildKeyConfig
        // labels 12 to 16 as fire, right, up, left and down.
        String keyNames = TextRenderer.rotation == 0 ? "0123456789*#\10\5\1\2\6" : TextRenderer.rotation == 1 ? "0123456789*#\10\6\5\1\2" : "0123456789*#\10\1\2\6\5";

        String keyName;

        int i;
        if (mode == MODE_POPUP) {
            if (promptType == PROMPT_ASSIGNKEY) {
                // Keypad keys bind by index and keys without a game action bind by raw code, so
                // '*' (code 42) becomes 'keyverb.10'. Game-action keys other than fire are
                // refused, and fire cancels.
                boolean keypadKey = originalKeyCode >= KEY_NUM0 && originalKeyCode <= KEY_NUM9 || originalKeyCode == KEY_STAR || originalKeyCode == KEY_POUND;
                if (keyCode == FIRE) {
                    closeMenu();
                } else if (keypadKey || keyCode == 0 || keyCode > FIRE) {
                    if (keypadKey) {
                        i = keyNames.indexOf(originalKeyCode);
                        keyName = "keyverb." + i;
                    } else {
                        keyName = "codeverb." + originalKeyCode;
                    }

                    setKeyBinding(keyName, pendingAction);
                    closeMenu();
                } else {
                    showPrompt(UiStrings.pressKeyText + '\n' + UiStrings.keyNotAllowedText + '\n', PROMPT_ASSIGNKEY, false);
                }
            } else if (promptType == PROMPT_KEYLOCK) {
                // keys are unlocked by pressing 1, 2, 3 in sequence
                if (originalKeyCode - KEY_NUM1 == codeEntryCount) {
                    ++codeEntryCount;
                } else {
                    // Any wrong key starts the sequence over.
                    codeEntryCount = 0;
                }

                // After the third key the keys unlock, with a PIN prompt when 'pwd' is set.
                if (codeEntryCount == 3) {
                    closeMenu();
                    if (BookReaderMidlet.findProp("pwd") != null) {
                        showNumericInput();
                    } else {
                        updateBacklight();
                    }
                } else {
                    showPrompt(buildStatusText(), PROMPT_KEYLOCK, false);
                    if (BookReaderMidlet.findProp("keylock_dim") != null) {
                        setBacklight(false);
                    }
                }
            } else if (promptType == PROMPT_KEYCODE) {
                if (originalKeyCode == KEY_POUND) {
                    closeMenu();
                } else {
                    showPrompt(UiStrings.keyCodeText + originalKeyCode + '\n' + UiStrings.closeHintText, PROMPT_KEYCODE, false);
                }
            } else {
                closeMenu();
            }

            repaint();
        } else {
            helpShown = false;
            // Digit keys act as themselves when 'digitkeys' is set or when they have no game
            // action; otherwise their game action decides.
            if ((originalKeyCode >= KEY_NUM0 && originalKeyCode <= KEY_NUM9 || originalKeyCode == KEY_POUND || originalKeyCode == KEY_STAR) && (BookReaderMidlet.findProp("digitkeys") != null || keyCode == 0 || keyCode > FIRE)) {
                keyCode = originalKeyCode;
            }

            String values = mode == MODE_MENU && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? "0123456789" : keyNames;
            i = values.indexOf(keyCode);
            keyName = BookReaderMidlet.findProp("codeverb." + originalKeyCode);
            if (mode == MODE_MENU) {
                if (idleMode == IDLEMODE_LIGHTOFF) {
                    updateBacklight();
                }

                if ("closemenu".equals(keyName)) {
                    closeMenu();
                } else {
                    // Both select verbs act as index 12, which chooses the selected item.
                    if ("select".equals(keyName) || "selectlast".equals(keyName)) {
                        i = 12;
                    }

                    handleMenuKey(i);
                }
                repaint();
            } else {
                String asVerb;
                if (autoScrolling && (asVerb = BookReaderMidlet.findProp("as_verb." + i)) != null) {
                    keyName = asVerb;
                }
                if (keyName == null) {
                    keyName = BookReaderMidlet.findProp("keyverb." + i);
                }
                handleKeyVerb(keyName);
                updateBacklight();
            }
        }
    }

    /**
     * Binds slot to name, first remembering the slot's original value under 'origkey.' ('none'
     * when it was unbound). Later rebinds keep that first value, which command 141 restores.
     */
    private static void setKeyBinding(String slot, String name) {
        if (BookReaderMidlet.findProp("origkey." + slot) == null) {
            String s = BookReaderMidlet.findProp(slot);
            BookReaderMidlet.storeProp("origkey." + slot, s != null ? s : "none");
        }
        BookReaderMidlet.storeProp(slot, name);
    }

    /**
     * Performs a reading-mode verb: 'item.N' runs menu item N as a shortcut, the four scroll verbs
     * move the text, and the select verbs open the menu. A null verb does nothing, and an unknown
     * one only stops a held scroll.
     */
    private void handleKeyVerb(String keyVerb) {
        int scroll = 0;
        boolean repaint = true;
        if (keyVerb != null) {
            if (keyVerb.startsWith("item.")) {
                int commandCode;
                // Toggling smooth auto-scroll by shortcut skips the repaint here; run repaints on
                // its own schedule.
                if ((commandCode = Integer.parseInt(keyVerb.substring(5))) == 128 && autoScrolling && autoScrollType == AUTOSCROLLTYPE_SMOOTH) {
                    repaint = false;
                }
                openMenuItem(commandCode);
            } else if (keyVerb.equals("up")) {
                scroll = 1;
            } else if (keyVerb.equals("down")) {
                scroll = 2;
            } else if (keyVerb.equals("pgup")) {
                scroll = 3;
            } else if (keyVerb.equals("pgdn")) {
                scroll = 4;
            } else if (keyVerb.equals("select") || keyVerb.equals("selectlast")) {
                selectMode = false;
                // 'selectlast' and 'sel_openlast' cancel each other out. When the result is true,
                // the last used submenu and row are reopened, if there is one.
                boolean openLast = keyVerb.equals("selectlast") != (BookReaderMidlet.findProp("sel_openlast") != null);
                int menu = 0;
                int selection = 0;
                if (savedMenuIndex > -1 && openLast) {
                    menu = savedMenuIndex;
                    selection = savedLine;
                }
                openMenuAt(menu, selection);
            }

            if (scroll != 0) {
                // With 'contscroll', the run loop keeps repeating this scroll until the key is
                // released.
                if (BookReaderMidlet.findProp("contscroll") != null) {
                    pendingScroll = scroll;
                }
                scrollByKey(scroll);
            } else {
                pendingScroll = 0;
            }

            if (repaint) {
                repaint();
            }
        }
    }

    /**
     * Records activity and restarts the auto-scroll countdown from now, using the same pacing as
     * run, so a key press delays the next step.
     */
    private void resetIdleTimer() {
        lastActivity = System.currentTimeMillis();
        if (autoScrolling) {
            lastScrollTime = lastActivity;
            nextScrollTime = autoScrollType == AUTOSCROLLTYPE_TICKER ? this.autoScrollInterval : this.autoScrollInterval / (textHeight /layout.lineSpacing);
            if (autoScrollType == AUTOSCROLLTYPE_SMOOTH) {
                nextScrollTime /= layout.lineSpacing;
            }
            nextScrollTime += this.lastActivity;
        }
    }

    /**
     * Codes 2 and 4 move forward to the next line or page found by the last drawing; 1 and 3 move
     * back a line or a page. 'inv_scrollby' swaps line and page. A forward move needs nextPagePos
     * from an earlier paint.
     */
    private synchronized void scrollByKey(int by) {
        smoothOffset = -1;
        if (by != 1 && by != 3) {
            moveToLineEdge((by == 4) != (BookReaderMidlet.findProp("inv_scrollby") != null));
        } else {
            scrollBackPage((by == 3) != (BookReaderMidlet.findProp("inv_scrollby") != null));
        }
    }

    /**
     * Moves the view back one line, or one page of lines when page is set, by laying out text
     * forward from 2000 bytes earlier, since line starts are only known by layout. A ring keeps
     * the last linesBack line starts, and when a laid-out line passes the old top the oldest start
     * is taken. When less text than that comes before the old top, the earliest start found is
     * used.
     */
    private void scrollBackPage(boolean page) {
        if (this.position > 0) {
            int linesBack = 1;
            if (page) {
                // Lines per page, plus one when 'incbotln' shows a partial bottom line, minus one
                // when 'spareline' repeats a line across pages; 100 pixels of 16-pixel lines give
                // 6.
                linesBack = textHeight / layout.lineSpacing;
                if (BookReaderMidlet.findProp("incbotln") != null && textHeight % layout.lineSpacing != 0) {
                    ++linesBack;
                }

                if (BookReaderMidlet.findProp("spareline") != null) {
                    --linesBack;
                }
            }

            int oldPosition = this.position;
            this.seekTo(this.position - 2000);
            // ring of the most recent line starts before the old position
            int[] endings = new int[linesBack];
            int endingsIdx = 0;
            boolean fullScan = false;

            while (true) {
                int lineStart = layout.offset + this.bufferStart;
                layout.layoutLine(textWidth);
                int lineEnd = layout.offset + this.bufferStart;
                if (lineEnd > oldPosition) {
                    // For example, with linesBack 3 and starts s0 to s4 recorded, the ring holds
                    // s3, s4, s2 and endingsIdx is 2. The line at the old top gives index -1,
                    // wrapped to 2, so s2, three lines back, becomes the top.
                    int idx = endingsIdx - linesBack;
                    if (idx < 0) {
                        if (fullScan) {
                            idx = endings.length + idx;
                        } else {
                            idx = 0;
                        }
                    }

                    int targetPosition = endings[idx];
                    System.gc();
                    this.seekTo(targetPosition);
                    return;
                }

                if (endingsIdx >= endings.length) {
                    endingsIdx = 0;
                    fullScan = true;
                }

                endings[endingsIdx++] = lineStart;
            }
        }
    }

    /**
     * Seeks to the next page start or next line start found by the last drawLines; nothing happens
     * when nextPagePos is -1, as at the end of the text.
     */
    private void moveToLineEdge(boolean page) {
        if (this.nextPagePos != -1) {
            this.seekTo(page ? this.nextPagePos : this.nextLinePos);
        }
    }

    /**
     * With menuSettings, swaps the renderer between the book font and 'menufont' when they differ:
     * to the book font if the menu is current, otherwise to the menu font. A shortcut run
     * (menuLocked) skips the swap. The method also reloads the layout options 'tibrcnt', 'hyphen'
     * and 'justify'.
     */
    private void applyDisplaySettings(boolean menuSettings) {
        int menuFont;
        if (menuSettings && !menuLocked && (menuFont = BookReaderMidlet.getPropInt("menufont", -1)) != -1) {
            int bookFont = BookReaderMidlet.getPropInt(bookKey + "font", 0);
            if (menuFont != bookFont) {
                layout.loadFont(mode == MODE_MENU ? bookFont : menuFont);
            }
        }

        layout.minSplit = BookReaderMidlet.getPropInt("tibrcnt", 2);
        layout.hyphenate = BookReaderMidlet.findProp("hyphen") != null;
        layout.indentWrapped = BookReaderMidlet.findProp("justify") != null;
    }


    /**
     * Returns the text of the top line, from position towards nextLinePos, cut at CR or LF and
     * limited by a count of at most 30, for use as a bookmark name or search pattern. It returns
     * '' when the top is outside the buffer or the line has not been drawn.
     */
    private String readCurrentLine() {
        char[] map = TextRenderer.charMap;
        if (TextRenderer.fontChars != null) {
            map = TextRenderer.fontChars;
        }

        int start = this.position - this.bufferStart;
        int count = this.nextLinePos - this.position;
        if (start >= 0 && count > 0) {
            if (count > 30) {
                count = 30;
            }

            int resultLength = 0;
            char[] result = new char[count];

            while (count-- > 0) {
                int c;
                if (this.unicodeText) {
                    c = (255 & this.buffer[start]) | ((255 & this.buffer[start + 1]) << 8);
                    ++start;
                } else {
                    c = map[255 & this.buffer[start]];
                }

                if (c == '\n' || c == '\r') {
                    break;
                }

                result[resultLength] = (char) c;
                ++start;
                ++resultLength;
            }

            return new String(result, 0, resultLength);
        } else {
            return "";
        }
    }

    /**
     * Shows text in the status area for about two ticks; keyPressed and run clear it.
     */
    private void showTempMessage(String text) {
        messageText = text;
        messageUntil = this.tickCount + 2;
        messageShown = false;
        repaint();
    }

    /**
     * Turns the layout into a popup showing message, encoded in the UI code page when every char
     * fits and as UTF-16 otherwise (see encodeText), with LF as the line break. For a full-screen
     * prompt with 'nofsinfo', the canvas leaves full-screen mode, and closeMenu restores it.
     */
    private void showPrompt(String message, int type, boolean dismissable) {
        applyDisplaySettings(mode == MODE_MENU);
        promptDismissable = dismissable;

        mode = MODE_POPUP;
        promptType = type;

        if (type == PROMPT_FULLSCREEN && BookReaderMidlet.findProp("nofsinfo") != null) {
            TextRenderer.screenWidth = 0;
            setFullScreenMode(false);
        }

        boolean wide = encodeText(message, inputBuffer, 0, false);

        layout.alignMode = 2;
        // The byte length is the char count, doubled for UTF-16.
        layout.setText(inputBuffer, 0, message.length() << (wide ? 1 : 0), false, wide, 10);
    }

    /**
     * Returns to reading from a menu or popup. It restores full-screen mode if a prompt left it,
     * swaps back to the book font, saves the font index, takes the wrap mode from 'wrap', and
     * points the layout back at the book buffer, which menus and popups had replaced with their
     * own text.
     */
    private void closeMenu() {
        if (mode == MODE_POPUP && promptType == PROMPT_FULLSCREEN && BookReaderMidlet.findProp("nofsinfo") != null) {
            TextRenderer.screenWidth = 0;
            setFullScreenMode(true);
        }
        applyDisplaySettings(mode == MODE_MENU);
        lastActivity = System.currentTimeMillis();
        BookReaderMidlet.setPropInt(bookKey + "font", layout.fontIndex);
        layout.alignMode = BookReaderMidlet.getPropInt("wrap", 2);
        mode = MODE_READING;
        layout.setText(buffer, position - bufferStart, totalLength - bufferStart, true, unicodeText, lineEnding);
        repaint();
    }

    /**
     * Opens submenu index at row selection from reading, first switching to the menu font and
     * saving the position as 'pos'.
     */
    private void openMenuAt(int index, int selection) {
        menuLocked = false;
        applyDisplaySettings(mode != MODE_MENU);
        BookReaderMidlet.storeProp(bookKey + "pos", Integer.toString(this.position));
        enterMenu(index, selection);
    }

    /**
     * Shows submenu index at row selection without touching fonts; drawMenu corrects the scroll.
     */
    private void enterMenu(int index, int selection) {
        menuIndex = index;
        menuScroll = 0;
        menuSelection = selection;
        layout.alignMode = 0;
        mode = MODE_MENU;
        repaint();
    }

    /**
     * Runs item command as a shortcut from outside the menu. A submenu item opens that submenu. A
     * leaf briefly enters its owning submenu with the item selected, because executeCommand
     * dispatches on menuIndex, then runs, closes the menu and restores menuIndex. For example, in
     * a submenu whose first item is 40, command 43 is row 3.
     */
    private void openMenuItem(int command) {
        BookReaderMidlet.storeProp(this.bookKey + "pos", Integer.toString(this.position));
        short submenu;
        if ((submenu = menuItems[command * 3]) >= 0) {
            openMenuAt(submenu, 0);
        } else {
            int previousMenu = this.menuIndex;
            short entry = menuItems[command * 3 + 1];
            menuLocked = true;
            enterMenu(entry, command - menuTable[entry * 3 + 1]);
            executeCommand(command);
            if (mode == MODE_MENU) {
                closeMenu();
            }
            menuIndex = previousMenu;
        }
    }

    // 16/14 move the selection, 15 returns to the parent menu, 12 and 13 choose the selected item,
    // 0-11 choose the item marked with that digit, '*' or '#'
    private void handleMenuKey(int keyCode) {
        // Selection moves wrap around: down past the last row returns to row 0, and up from row 0
        // goes to the last row.
        if (keyCode == 16) {
            if (menuSelection < menuTable[menuIndex * 3 + 2] - 1) {
                ++menuSelection;
            } else {
                menuSelection = 0;
            }
        } else if (keyCode == 14) {
            if (menuSelection > 0) {
                --menuSelection;
            } else {
                menuSelection = menuTable[menuIndex * 3 + 2] - 1;
            }
        } else if (keyCode == 15) {
            // A parent item of -1 marks the main menu, so going back closes the menu; otherwise
            // the parent submenu opens with this submenu's item selected.
            short parentItem = menuTable[menuIndex * 3];
            if (parentItem == -1) {
                this.closeMenu();
            } else {
                short parent = menuItems[parentItem * 3 + 1];
                this.enterMenu(parent, parentItem - menuTable[parent * 3 + 1]);
            }
        } else if (keyCode <= 12 || keyCode == 13) {
            // Fire (12) closes the menu after a command that returns 0, right (13) never does, and
            // a shortcut key does so only with 'mi_closemenu'.
            boolean closeAfter = keyCode == 12 || (keyCode != 13 && BookReaderMidlet.findProp("mi_closemenu") != null);
            int itemIndex = this.menuSelection;
            if (keyCode < 12) {
                itemIndex = -1;
                // A shortcut index is turned back into its key code, which equals its character,
                // and matched against the first character of each item text; '5' finds an item
                // whose text starts with '5'.
                if ((keyCode = keyCode == 11 ? KEY_POUND : (keyCode == 10 ? KEY_STAR : (keyCode > 9 ? -1 : keyCode + KEY_NUM0))) >= 0) {

                    for (int i = 0; i < menuTable[menuIndex * 3 + 2]; ++i) {
                        short textOffset = menuItems[menuTable[menuIndex * 3 + 1] * 3 + 2 + i * 3];
                        if (keyCode == menuText[textOffset] && (!wideChars || menuText[textOffset + 1] == 0)) {
                            itemIndex = i;
                            break;
                        }
                    }
                }
            }

            if (itemIndex >= 0) {
                this.menuSelection = itemIndex;
                itemIndex = menuTable[menuIndex * 3 + 1] + itemIndex;
                short submenu;
                if ((submenu = menuItems[itemIndex * 3]) >= 0) {
                    // In key-assignment mode, submenus open except the key map submenu, and a leaf
                    // becomes 'item.<index>' for the next key pressed.
                    if (!selectMode || submenu != 24) {
                        this.enterMenu(submenu, 0);
                    }
                } else if (this.selectMode) {
                    this.selectMode = false;
                    pendingAction = "item." + itemIndex;
                    showPrompt(UiStrings.pressKeyText + '\n', PROMPT_ASSIGNKEY, false);
                } else {
                    // Item 0 is not remembered for 'selectlast'.
                    if (itemIndex != 0) {
                        this.savedMenuIndex = this.menuIndex;
                        this.savedLine = this.menuSelection;
                    }

                    int result = this.executeCommand(itemIndex);
                    // executeCommand returns 1 to close, 2 to stay, or 0 to follow closeAfter; the
                    // menu is closed only if the command left it current.
                    if (mode == MODE_MENU && (result == 1 || (result == 0 && closeAfter))) {
                        this.closeMenu();
                    }
                }
            }
        }
    }

    /**
     * Fills the shared list with bookmark labels from bm0 upward, stopping at the first missing
     * slot, trims the extra rows and switches to bookmark mode. It returns false, without changing
     * the mode, when there are no bookmarks.
     */
    private boolean showBookmarks() {
        BookReaderMidlet.bookList.setTitle(getMenuItemText(47));
        int count;
        String bookmark;
        for (count = 0; (bookmark = BookReaderMidlet.findProp(this.bookKey + "bm" + count)) != null; ++count) {
            BookReaderMidlet.setListItem(count, bookmark.substring(bookmark.indexOf(":") + 1), null);
        }

        if (count == 0) {
            return false;
        } else {
            BookReaderMidlet.bookList.setSelectedIndex(0, true);

            while (count < BookReaderMidlet.bookList.size()) {
                BookReaderMidlet.bookList.delete(count);
            }

            BookReaderMidlet.setMode(BOOKMODE_BOOKMARKS);
            return true;
        }
    }

    /**
     * Lists the key bindings by scanning the property text line by line for 'keyverb.' and
     * 'codeverb.' entries, key bindings first and raw-code bindings after. Key indexes 10 to 16
     * get the labels of '*', '#' and the five game actions, and other indexes show as they are.
     * Each entry becomes key=verb label followed by a newline and carriage return, so
     * 'keyverb.12=pgdn' lists the fire key with the page-down label.
     */
    private String buildKeyConfig() {

        StringBuffer beg = new StringBuffer();
        StringBuffer end = new StringBuffer(); // code bindings are listed after the key bindings
        int idx;
        int prev;
        for (prev = 0; (idx = BookReaderMidlet.props.indexOf('\n', prev + 1)) >= 0; prev = idx) {
            int separatorIdx;
            String[] keyObject = {"*", "#", UiStrings.fireKeyLabel, UiStrings.rightKeyLabel, UiStrings.upKeyLabel, UiStrings.leftKeyLabel, UiStrings.downKeyLabel};
            if ((idx - prev > 9 && BookReaderMidlet.props.substring(prev + 1, prev + 9).equals("keyverb.") || idx - prev > 10 && BookReaderMidlet.props.substring(prev + 1, prev + 10).equals("codeverb.")) && (separatorIdx = BookReaderMidlet.props.indexOf("=", prev + 9)) > 0 && separatorIdx < idx) {

                boolean isKey = BookReaderMidlet.props.charAt(prev + 1) == 'k';
                StringBuffer target = beg;
                String keyName = BookReaderMidlet.props.substring(prev + (isKey ? 9 : 10), separatorIdx);
                String actionCode = BookReaderMidlet.props.substring(separatorIdx + 1, idx);
                if (isKey) {
                    int i;
                    if (keyName.length() == 2 && keyName.charAt(0) == '1' && (i = keyName.charAt(1) - '0') >= 0 && i < keyObject.length) {
                        keyName = keyObject[i];
                    }
                    beg.append('\'').append(keyName).append('\'');
                } else {
                    target = end;
                    end.append(UiStrings.keyCodeLabel).append(keyName);
                }
                target.append('=').append(mapKeyName(actionCode)).append("\n\r");
            }
        }

        beg.append((Object) end);

        return beg.toString();
    }

    /**
     * Turns a verb into its display label; 'item.N' becomes the menu text of item N, and unknown
     * verbs are returned unchanged.
     */
    private String mapKeyName(String verb) {
        if (verb.equals("up")) {
            verb = UiStrings.lineUpLabel;
        } else if (verb.equals("down")) {
            verb = UiStrings.lineDownLabel;
        } else if (verb.equals("pgup")) {
            verb = UiStrings.pageUpLabel;
        } else if (verb.equals("pgdn")) {
            verb = UiStrings.pageDownLabel;
        } else if (verb.equals("select")) {
            verb = UiStrings.selectLabel;
        } else if (verb.equals("selectlast")) {
            verb = UiStrings.selectLastLabel;
        } else if (verb.equals("closemenu")) {
            verb = UiStrings.closeMenuLabel;
        } else if (verb.startsWith("item.")) {
            int itemIdx = Integer.parseInt(verb.substring(5));
            verb = this.getMenuItemText(itemIdx);
        }

        return verb;
    }

    /**
     * Builds the text of the info popups. For 154 it gives the application name and version, book
     * label, position, current chapter, position within the whole file, and the file name and
     * folder. For any other command it gives memory, buffer, record store, file access and
     * paint-time figures.
     */
    private String buildInfoText(int command) {
        StringBuffer sb = new StringBuffer();
        if (command == 154) {
            int offset = BookReaderMidlet.getPropInt(this.bookKey + "from", 0);
            int len = BookReaderMidlet.getPropInt(this.bookKey + "to", 0);
            int flen = BookReaderMidlet.getPropInt(this.bookKey + "total", len - offset);
            sb.append(BookReaderMidlet.instance.getAppProperty("MIDlet-Name")).append(' ').append(BookReaderMidlet.instance.getAppProperty("MIDlet-Version")).append('\n');
            String x = BookReaderMidlet.findProp(this.bookKey + "label");
            if (x != null) {
                sb.append(x).append('\n');
            }


            sb.append(UiStrings.positionLabel).append(BookReaderMidlet.formatThousands(this.position)).append('/').append(BookReaderMidlet.formatThousands(this.totalLength)).append('\n');
            // The chapter is the label of the last contents entry, stored as 'offset:label' under
            // key+'0', key+'1', and so on, whose offset is not past the view top; entries 0:Intro
            // and 900:One with the top at 1000 give 'One'.
            if (BookReaderMidlet.findProp(this.bookKey + "1") != null) {
                String chapter = null;
                int idx = 0;
                while ((x = BookReaderMidlet.findProp(this.bookKey + idx)) != null) {
                    int colonPos = x.indexOf(':');
                    if (colonPos > 0) {
                        int tocpos = Integer.parseInt(x.substring(0, colonPos));
                        if (tocpos > this.position) {
                            break;
                        }

                        chapter = x.substring(colonPos + 1);
                    }
                    ++idx;
                }

                if (chapter != null) {
                    sb.append(UiStrings.chapterLabel).append(chapter).append('\n');
                }
            }

            // A book cut from a larger file also shows its offset in the whole file: 'from' plus
            // position, over 'total'.
            if (offset != 0 || len != flen) {
                sb.append(UiStrings.filePositionLabel).append(BookReaderMidlet.formatThousands(offset + this.position)).append('/').append(BookReaderMidlet.formatThousands(flen)).append('\n');
            }

            x = BookReaderMidlet.findProp(this.bookKey + "file");
            if (x != null) {
                int sep = x.lastIndexOf('/');
                // The path is split at its last '/' into a name line and a folder line.
                sb.append(x.substring(sep + 1)).append('\n').append(x.substring(0, sep + 1)).append('\n');
            }

        } else {

            sb.append("RAM:").append(BookReaderMidlet.formatThousands((int) Runtime.getRuntime().freeMemory())).append('\n');
            sb.append("Text Block:").append(BookReaderMidlet.findProp("textblock")).append('\n');
            try {
                sb.append(BookReaderMidlet.recordStore.getSize()).append('+').append(BookReaderMidlet.recordStore.getSizeAvailable()).append('\n');
            } catch (Exception e) {
                sb.append(e.toString()).append('\n');
            }
            String x = System.getProperty("microedition.io.file.FileConnection.version");
            if (x != null) {
                sb.append("File access:YES");
                sb.append(ResourceCache.enabled ? ",Caching" : ",NonCaching");
                sb.append('\n');
            }
            sb.append("paints: ").append(BookReaderMidlet.findProp("pt_normal")).append(", ").append(BookReaderMidlet.findProp("pt_smooth_buf")).append(", ").append(BookReaderMidlet.findProp("pt_smooth_1"));
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Runs menu item command and returns 1 to close the menu, 2 to keep it, or 0 to let the caller
     * decide. The default comes from 'N.close' (0 when absent, 2 for 'menu', otherwise 1), and
     * branches override it. Commands are picked by number or by the submenu in menuIndex.
     * applyItemSetting first applies toggle and option properties; afterwards an editable property
     * opens a TextBox, an alert shows promptText, and autoScrollChange starts or stops
     * auto-scroll.
     */
    private int executeCommand(int command) {
        this.currentCommand = command;
        int rv = 1;
        String param;

        if ((param = BookReaderMidlet.findProp("" + command + ".close")) != null) {
            if (param.equals("menu")) {
                rv = 2;
            }
        } else {
            rv = 0;
        }

        String promptText = null;
        AlertType promptExtraType = AlertType.INFO;
        String inputText = null;
        String inputTitle = null;
        int constraints = 0;
        int settingState = applyItemSetting(command);
        int autoScrollChange = 0; // 1 starts, 2 stops auto scrolling

        // Items of the lock-keys submenu only zero TextRenderer.screenWidth here; their properties
        // are handled by applyItemSetting and the edit step below.
        if (menuIndex == MENU_LOCKKEYS) {
            TextRenderer.screenWidth = 0;
        } else if (command != 47 && command != 50) {
            if (command != 45 && command != 46) {
                if (command == 156) {
                    createTextBox(getMenuItemText(156), BookReaderMidlet.findProp(this.bookKey + "label"), 0, CMDCONTEXT_TEXTBOX);
                } else if (command == 48) {
                    BookReaderMidlet.storeProp(bookKey + "storedpos", Integer.toString(this.position));
                    showTempMessage(UiStrings.savedText);
                } else if (command == 49) {
                    autoScrollChange = 2;
                    seekTo(BookReaderMidlet.getPropInt(bookKey + "storedpos", this.position));
                } else if (command == 51) {
                    int i = 0;
                    String key;
                    while (BookReaderMidlet.findProp(key = bookKey + "bm" + i) != null) {
                        BookReaderMidlet.storeProp(key, null);
                        ++i;
                    }
                } else if (menuIndex == MENU_SEARCH) {
                    autoScrollChange = 2;
                    String lastSearch = null;
                    // Command 53 opens the search box filled with the top line's text. Command 54
                    // repeats the last search without a box, and falls back to the box when no
                    // search has been stored.
                    if (command == 53) {
                        lastSearch = readCurrentLine();
                        command = 52;
                    } else if (command == 54 || command == 52) {
                        lastSearch = BookReaderMidlet.findProp("lastsearch");
                        if (lastSearch == null) {
                            lastSearch = "";
                            command = 52;
                        }
                    }

                    if (command == 54) {
                        search(lastSearch, true);
                    } else if (command == 52) {
                        rv = 1;
                        createTextBox(getMenuItemText(52), lastSearch, 0, CMDCONTEXT_SEARCH);
                    } else if (command == 58) {
                        createTextBox(getMenuItemText(58), "", 0, CMDCONTEXT_SEARCH);
                    }
                } else if (menuIndex == MENU_LIGHT) {
                    int level;
                    // Commands 72 to 81 set levels 10 to 100 in steps of 10 and keep the light on;
                    // 75 gives 40.
                    if (command >= 72 && command <= 81) {
                        idleMode = IDLEMODE_LIGHTON;
                        if ((level = (command - 72) * 10 + 10) != backlightLevel) {
                            rv = 2;
                            backlightLevel = level;
                        }
                        BookReaderMidlet.setPropInt("blint", backlightLevel);
                    } else if (command == 70 || command == 69) {
                        // Command 69 cycles normal, off and on; 70 turns the light off.
                        if (command == 69) {
                            ++idleMode;
                            if (idleMode > IDLEMODE_LIGHTON) {
                                idleMode = IDLEMODE_NORMAL;
                            }
                        } else {
                            idleMode = IDLEMODE_LIGHTOFF;
                        }

                        showTempMessage(idleMode == IDLEMODE_NORMAL ? UiStrings.modeNormalText : (idleMode == IDLEMODE_LIGHTON ? UiStrings.modeOnText : UiStrings.modeOffText) );
                    }

                    updateBacklight();
                    BookReaderMidlet.setPropInt("idlemode", idleMode);
                } else if (command == 117) { // help
                    helpShown = true;
                } else if (command == 8) {
                    busy = true;
                    repaint();
                    serviceRepaints();
                    BookReaderMidlet.saveProps(false);
                    busy = false;
                    // Hides the application after saving; a null current Displayable asks the
                    // platform to move the MIDlet to the background.
                    Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
                } else if (command == 141) { // restore keybindings
                    String key;
                    // Each pass removes one 'origkey.' entry, so the loop ends once all are
                    // restored; a value of 'none' removes the binding.
                    while ((key = BookReaderMidlet.findKey("origkey.")) != null) {
                        String value = BookReaderMidlet.findProp(key);
                        BookReaderMidlet.storeProp(key, null);
                        BookReaderMidlet.storeProp(key.substring(8), value.equals("none") ? null : value);
                    }

                    rv = 1;
                } else if (menuIndex == MENU_KEYMAP) {
                    if (command == 143) {
                        // The key map's assign item restarts at the main menu in select mode, so
                        // the next leaf chosen is bound to a key.
                        selectMode = true;
                        rv = 2;
                        enterMenu(0, 0);
                    } else {
                        if (command == 144) {
                            pendingAction = "select";
                        } else if (command == 145) {
                            pendingAction = "selectlast";
                        } else if (command == 146) {
                            pendingAction = "closemenu";
                        } else if (command == 147) {
                            pendingAction = "pgup";
                        } else if (command == 148) {
                            pendingAction = "pgdn";
                        } else if (command == 149) {
                            pendingAction = "up";
                        } else if (command == 150) {
                            pendingAction = "down";
                        }
                        showPrompt(UiStrings.pressKeyText + '\n', PROMPT_ASSIGNKEY, false);
                    }
                } else if (command == 158) {
                    promptText = buildKeyConfig();
                } else if (command == 1 || command == 67) { // 67=exit & forget last
                    busy = true;
                    repaint();
                    serviceRepaints();
                    // Command 67 drops all properties before quitting.
                    if (command == 67) {
                        BookReaderMidlet.props = null;
                    }
                    BookReaderMidlet.quit();
                    return 2;
                } else if (command == 9) { // lock keys
                    BookReaderMidlet.saveProps(false);
                    codeEntryCount = 0;
                    showPrompt(this.buildStatusText(), PROMPT_KEYLOCK, false);
                    if (BookReaderMidlet.findProp("keylock_dim") != null) {
                        ReaderCanvas.setBacklight(false);
                    }
                } else if (command == 39) { //goto top
                    autoScrollChange = 2;
                    seekTo(0);
                } else if (command == 40) { // goto end
                    autoScrollChange = 2;
                    closeMenu();
                    // Closes the menu first so the layout holds the book text, seeks two bytes
                    // before the end (an even offset), and then backs up a page so the last page
                    // fills the screen.
                    seekTo(this.totalLength - 2);
                    scrollBackPage(true);

                } else if (command == 10) {
                    // Opens the recent-books list only when property '1.0' exists; otherwise the
                    // menu stays.
                    if (BookReaderMidlet.findProp("1.0") == null) {
                        rv = 2;
                    } else {
                        autoScrollChange = 2;
                        BookReaderMidlet.instance.refreshBooks(false, bookKey);
                        BookReaderMidlet.storeProp(this.bookKey + "pos", Integer.toString(this.position));
                        BookReaderMidlet.setMode(BOOKMODE_RECENTBOOKS);
                    }
                } else if (command == 43) { // last reading point
                    autoScrollChange = 2;
                    seekTo(BookReaderMidlet.getPropInt(bookKey + "maxpos", this.position));
                } else if (command == 44) { // contents
                    if (BookReaderMidlet.findProp(this.bookKey + "1") == null) {
                        rv = 2;
                    } else {
                        autoScrollChange = 2;
                        rv = 1;
                        BookReaderMidlet.instance.loadContents(bookKey);
                        BookReaderMidlet.setMode(BOOKMODE_COOKEDCONTENTS);
                    }
                } else if (command == 38) {
                    String s = BookReaderMidlet.findProp(this.bookKey + "enc");
                    // Only a code page name is kept as the default encoding, which seekTo reads as
                    // 'defenc' for newly opened files.
                    if (!"".equals(s) && !"ucbe".equals(s)) {
                        BookReaderMidlet.storeProp("defenc", s);
                    }
                } else if (command == 37) { // encoding...
                    String enc = BookReaderMidlet.findProp(bookKey + "enc");
                    rv = 1;
                    BookReaderMidlet.bookList.setTitle(getMenuItemText(37));
                    BookReaderMidlet.clearBookList();
                    BookReaderMidlet.bookList.append(UiStrings.encodingDefaultLabel, null);
                    BookReaderMidlet.bookList.append(UiStrings.encodingUnicodeLabel, null);
                    BookReaderMidlet.bookList.append(UiStrings.encodingUnicodeBeLabel, null);
                    // Preselects row 0 for the default, 1 for '' and 2 for any other value, before
                    // FileManager adds its code page rows.
                    BookReaderMidlet.bookList.setSelectedIndex(enc == null ? 0 : (enc.equals("") ? 1 : 2), true);
                    FileManager.fillEncodingChoice(enc);
                    BookReaderMidlet.setMode(BOOKMODE_ENCODING);
                } else if (command == 20 || command == 21 || command == 22 || command == 23) {
                    FileManager.updateBookList(command);
                    // After the list update, the last text becomes the current book key; with
                    // none, the file browser opens.
                    bookKey = BookReaderMidlet.findProp("lasttext");
                    if (bookKey == null) {
                        FileManager.openPath(null);
                    }
                } else if (command == 17) {
                    String libFolder = BookReaderMidlet.findProp("fs_libfolder");
                    if (libFolder != null && libFolder.length() > 0) {
                        FileManager.openPath(libFolder + "/");
                    } else {
                        promptText = UiStrings.libraryFolderMissingText;
                        promptExtraType = AlertType.WARNING;
                    }
                } else if (command == 11) {
                    String file = BookReaderMidlet.findProp(this.bookKey + "file");
                    FileManager.openPath(file);
                } else if (command == 15) { // filelist..
                    String folder;
                    if ((folder = FileManager.getParentPath(BookReaderMidlet.findProp(this.bookKey + "file"))) == null) {
                        folder =FileManager.getDefaultFolder();
                    }
                    // Prefills the export box with 'filelist.props' in the book's folder or the
                    // default folder; the export runs when the box is confirmed.
                    inputText = FileManager.joinPath(folder, "filelist.props");
                } else if (command == 32) { // linebreakcode
                    // Takes effect at the next setText, from seekTo or closeMenu.
                    lineEnding = lineEnding == 10 ? 13 : 10;
                    BookReaderMidlet.setPropInt(bookKey + "eol", lineEnding);
                } else if (menuIndex != MENU_FONT && menuIndex != MENU_FONT_OPTIONS) {

                    if (command == 159) {
                        showPrompt(UiStrings.keyTestText + '\n' + UiStrings.closeHintText, PROMPT_KEYCODE, false);
                    } else if (command == 154 || command == 155) {
                        // The info popup closes on key release only when run by shortcut.
                        showPrompt(buildInfoText(command), PROMPT_FULLSCREEN, menuLocked);
                    } else if (command == 41) { // set pos %
                        autoScrollChange = 2;
                    } else if (command == 42) { // set pos bytes
                        autoScrollChange = 2;
                        // The title shows the valid range, such as [0-79999] for 80000 bytes.
                        inputTitle = getMenuItemText(command) + " [0-" + (this.totalLength-1) + "]";
                    } else if (menuIndex == MENU_AUTOSCROLL && command != 131 && command != 135) {
                        if (command == 128) { // start/stop
                            autoScrollChange = autoScrolling ? 2 : 1;
                            if (!menuLocked) {
                                showTempMessage(autoScrollChange == 1 ? UiStrings.modeOnText : UiStrings.modeOffText);
                            }
                        } else {
                            autoScrollChange = 1;

                            int scrollStep = BookReaderMidlet.getPropInt("as_step", 1000);
                            if (command == 129) { // shorter interval
                                // Steps by 'as_step' (1000 ms by default). Shortening stops before
                                // the interval would reach zero, and lengthening stops once it is
                                // 30000 or more, so 29500 can still grow to 30500.
                                if (autoScrollInterval > scrollStep) {
                                    autoScrollInterval -= scrollStep;
                                }

                                showTempMessage(Integer.toString(autoScrollInterval));
                            } else if (command == 130) { // longer interval
                                if (autoScrollInterval < 30000) {
                                    autoScrollInterval = autoScrollInterval + scrollStep;
                                }

                                showTempMessage(Integer.toString(autoScrollInterval));
                            }
                        }
                        autoScrollType = BookReaderMidlet.getPropInt("as_type", 0);
                        if (autoScrollType == AUTOSCROLLTYPE_SMOOTH) {
                            smoothOffset = -1;
                        }
                        BookReaderMidlet.setPropInt("as_int", autoScrollInterval);
                    }
                } else {
                    try {
                        // The busy icon is painted before the font work and cleared in finally.
                        busy = true;
                        repaint();
                        serviceRepaints();
                        System.gc();
                        int fontIdx;
                        int newVal;
                        if (command == 104) { // font size
                            fontIdx = BookReaderMidlet.getPropInt("f_size." + layout.fontIndex, layout.charWidths[1]);
                            // Cycles the font size setting 16, 8, 0, 16; any other value goes to
                            // 16.
                            if (fontIdx == 16) {
                                newVal = 8;
                            } else if (fontIdx == 8) {
                                newVal = 0;
                            } else {
                                newVal = 16;
                            }

                            BookReaderMidlet.storeProp("f_size." + layout.fontIndex, "" + newVal);
                        } else if (command == 109) { // bold
                            BookReaderMidlet.storeProp("f_bold." + layout.fontIndex, "t");
                        } else if (command == 110) { // italic
                            BookReaderMidlet.storeProp("f_ital." + layout.fontIndex, "t");
                        } else if (command == 107) { // inverse
                            BookReaderMidlet.storeProp("f_invcol." + layout.fontIndex, "t");
                        } else if (command == 108) {
                            BookReaderMidlet.storeProp("f_uicol." + layout.fontIndex, "t");
                        } else if (command == 105 || command == 106) {
                            int interline = BookReaderMidlet.getPropInt("f_intlin." + layout.fontIndex, 0) + (command == 105 ? 1 : -1);
                            BookReaderMidlet.setPropInt("f_intlin." + layout.fontIndex, interline);
                            showTempMessage(Integer.toString(interline));
                            // messageShown keeps the message in the status bar so the menu stays
                            // visible.
                            messageShown = true;
                        }
                        // Command 111 returns the menu to the book font; 112 moves the menu font
                        // to the next font and stores it.
                        if (command == 111) { // font
                            BookReaderMidlet.storeProp("menufont", null);
                            layout.loadFont(BookReaderMidlet.getPropInt(bookKey + "font", 0));
                            rv = 2;
                        } else if (command == 112) { // menu font
                            layout.selectFont(1, wideChars);
                            BookReaderMidlet.storeProp("menufont", "" + layout.fontIndex);
                            rv = 2;
                        } else if (command != 102 && command != 103) {
                            if (command == 102) {
                                layout.selectFont(-1, unicodeText);
                            } else if (command == 103) {
                                layout.selectFont(1, unicodeText);
                            } else {
                                layout.loadFont(layout.fontIndex);
                            }
                        } else {
                            // Commands 102 and 103 step the book font back or forward from its
                            // saved index and save it, then reload the menu font unless run by
                            // shortcut. Other font items reload the current font so changed
                            // options apply.
                            layout.fontIndex = BookReaderMidlet.getPropInt(bookKey + "font", 0);
                            layout.selectFont(command == 102 ? -1 : 1, unicodeText);
                            BookReaderMidlet.storeProp(bookKey + "font", "" + layout.fontIndex);
                            if (!menuLocked && (fontIdx = BookReaderMidlet.getPropInt("menufont", layout.fontIndex)) != layout.fontIndex) {
                                layout.loadFont(fontIdx);
                            }
                        }
                    } finally {
                        busy = false;
                    }
                }
            } else {
                param = readCurrentLine().trim();
                if(command == 46 && param.length()!= 0 ) {
                    addBookmark(param);
                } else {
                    createTextBox(getMenuItemText(45), param, 0, CMDCONTEXT_BOOKMARK);
                }
            }
        } else {
            // Commands 47 and 50 list the bookmarks, 50 in delete mode; with no bookmarks the menu
            // stays.
            rv = this.showBookmarks() ? 1 : 2;

            if (command == 50 && rv == 1) {
                BookReaderMidlet.modeIndex = 1;
                BookReaderMidlet.bookList.setTitle(getMenuItemText(50));
            }

            autoScrollChange = 2;
        }

        // A command with an 'N.editprop' opens an edit box holding the current value unless
        // applyItemSetting returned 0; a leading '%' makes the box numeric.
        if (inputText == null && settingState != 0 && (param = BookReaderMidlet.findProp("" + command + ".editprop")) != null) {
            if (param.length() > 0 && param.charAt(0) == '%') {
                param = param.substring(1);
                constraints = TextField.NUMERIC;
            }
            inputText = getMenuValue(param, command);
        }

        if (inputText != null) {
            createTextBox(inputTitle != null ? inputTitle : getMenuItemText(command), inputText, constraints, CMDCONTEXT_TEXTBOX);
        }

        if (promptText != null) {
            Alert alert = new Alert(getMenuItemText(command), promptText, null, promptExtraType);
            alert.setTimeout(Alert.FOREVER);
            BookReaderMidlet.display.setCurrent(alert);
            // An alert keeps the menu behind it.
            rv = 2;
        }
        if (autoScrollChange == 1) {
            autoScrolling = true;
        } else if (autoScrollChange == 2) {
            autoScrolling = false;
        }

        return rv;
    }

    /**
     * Current value for an edit box: the percent or byte offset for 41 and 42, otherwise the value
     * of the key property, with '' when nothing is set. Folder fields fall back to the default
     * folder; 18 uses the property's value, and 19 uses the book's folder when the book is a file.
     * Position 20000 of 80000 gives '25'.
     */
    private String getMenuValue(String key, int command) {
        if (command == 41) {
            return Integer.toString(this.position * 100 / this.totalLength);
        } else if (command == 42) {
            return Integer.toString(this.position);
        } else {
            String result = null;
            if (key.length() > 0) {
                result = BookReaderMidlet.findProp(key);
                if (command == 19 || command == 18) {
                    String folder = null;
                    if (command == 18) {
                        folder = result;
                    } else {
                        String filename;
                        if (command == 19 && (filename = BookReaderMidlet.findProp(this.bookKey + "file")) != null) {
                            folder = FileManager.getParentPath(filename);
                        }
                    }
                    result = folder != null ? folder : FileManager.getDefaultFolder();
                }
            }

            if (result == null) {
                result = "";
            }

            return result;
        }
    }

    /**
     * Decodes the text of item command, which runs from its offset to the next item's offset (to
     * the end of menuText for 159). It drops the final character, the line break, and strips a
     * '<digit, * or #> ' shortcut prefix, so '5 Search' plus its line break gives 'Search'. The
     * chars are written to layout.lineBuf, so a later decode overwrites them.
     */
    public final String getMenuItemText(int command) {
        short strindex = menuItems[command * 3 + 2];
        int uclen = menuText.length;
        if (command < 159) {
            uclen = menuItems[(command + 1) * 3 + 2];
        }

        char[] out = this.layout.lineBuf;
        int len = decodeText(menuText, strindex, uclen - strindex, out, 0, wideChars ? CHARSET_UTF16 : CHARSET_MAPPED);
        int from = 0;
        // skip a "<shortcut> " prefix
        if (len > 3 && out[1] == ' ' && ((out[0] >= '0' && out[0] <= '9') || out[0] == '*' || out[0] == '#')) {
            from += 2;
        }
        return new String(out, from, len - from - 1);
    }

    /**
     * Decodes length bytes from strpos into decoded at index j and returns the character count,
     * which is half the byte count for UTF-16. UTF-16 is read low byte first; the char cast cuts
     * off the sign-extended high bits.
     */
    private static int decodeText(byte[] source, int strpos, int length, char[] decoded, int j, int charset) {
        int pos = j;
        int retlen = length >> (charset == CHARSET_UTF16 ? 1 : 0);

        while (length-- > 0) {
            int c1 = 255 & source[strpos];
            if (charset == CHARSET_MAPPED) {
                c1 = TextRenderer.charMap[c1];
            } else if (charset == CHARSET_UTF16) {
                c1 |= source[strpos + 1] << 8;
                --length;
                ++strpos;
            }

            ++strpos;
            decoded[pos++] = (char) c1;
        }
        return retlen;
    }

    /**
     * Lays out and draws lines from the layout's current offset down the text area, then restores
     * the offset so the next paint starts at the same place. While reading, it records the next
     * line and page starts, converted to file offsets at the end, and raises 'maxpos'; on reaching
     * the end it marks the book complete and stops auto-scroll. With scrolling set, only lines at
     * or below skipHeight are drawn, and the rest come from the smooth-scroll image.
     */
    private void drawLines(Graphics g, boolean scrolling) {
        int x = 0;
        g.setFont(layout.font);

        if (TextRenderer.rotation == 1) {
            // Rotation 1 lays lines from right to left, so x starts at the right edge.
            x = TextRenderer.screenWidth - TextRenderer.offsetY - layout.glyphHeight - g.getTranslateX();
        }

        int y = 0;
        boolean partialLines = scrolling || BookReaderMidlet.findProp("incbotln") != null;
        int skipHeight = 0;
        if (scrolling) {
            // skipHeight is the top of the first line that the page image does not hold whole,
            // moved up by the current shift; 100 pixels with 16-pixel lines and a shift of 3 give
            // 93.
            skipHeight = textHeight - (textHeight % layout.lineSpacing) - this.smoothOffset;
            y = 0 - smoothOffset;
            if (TextRenderer.rotation != 1) {
                x -= smoothOffset;
            } else {
                x += smoothOffset;
            }
        }

        if (mode == MODE_READING) {
            nextPagePos = -1;
            nextLinePos = -1;
        }

        boolean more = true;
        boolean spareLine = BookReaderMidlet.findProp("spareline") != null;
        int oldOffset = layout.offset;
        int lineLength = -1;
        int imageWidth = 0;

        boolean hasImages = BookReaderMidlet.findProp(bookKey + "hasimgs") != null;
        boolean rtl = !unicodeText;
        if (rtl) {
            char[] map = TextRenderer.charMap;
            if (TextRenderer.fontChars != null) {
                map = TextRenderer.fontChars;
            }
            // the code page holds Hebrew or Arabic letters
            rtl = map[200] == '\u05b8' || map[200] == '\u0628';
        }

        int paraMode = PARA_DEFAULT;
        int paraSpace = 0;
        // PARA_LINE adds a line after each paragraph, PARA_NONE adds nothing, and other values add
        // 'paraspace_pt' twentieths of a line; 30 with 16-pixel lines adds 24 pixels.
        if (mode == MODE_READING && (paraMode = BookReaderMidlet.getPropInt("paraspace", PARA_DEFAULT)) != PARA_DEFAULT) {
            paraSpace = paraMode == PARA_NONE ? 0 : paraMode == PARA_LINE ? layout.lineSpacing : BookReaderMidlet.getPropInt("paraspace_pt", 20) * layout.lineSpacing / 20;
        }

        while (more && (lineLength = layout.layoutLine(textWidth)) >= 0) {
            int lineHeight = layout.lineSpacing;
            // With paragraph spacing on, empty lines are skipped and replaced by that spacing.
            if (paraMode != PARA_DEFAULT && lineLength == 0) {
                continue;
            }
            if (lineLength > 0) {
                // A line may carry an image tag. The image's height then sets the line height,
                // with width and height swapped on a turned screen when TextRenderer.enabled is
                // false.
                Image img = hasImages ? layout.loadTagImage(bookKey) : null;
                if (img != null) {
                    lineHeight = img.getHeight();
                    if (!TextRenderer.enabled && TextRenderer.rotation != 0) {
                        imageWidth = lineHeight;
                        lineHeight = img.getWidth();
                    } else {
                        imageWidth = img.getWidth();
                    }
                } else if (paraMode != PARA_DEFAULT && TextRenderer.hitTerminator) {
                    lineHeight += paraSpace;
                }

                if (y >= skipHeight) {
                    if (layout.charWidths[0] == 1 || img != null) {
                        g.setClip(0, 0, TextRenderer.textWidth, textHeight);
                    }
                    if (img != null) {
                        int imgY = y;
                        if (TextRenderer.rotation == 1) {
                            imgY -= TextRenderer.marginLeft - g.getTranslateX();
                        }

                        TextRenderer.drawImageRotated(g, img, (TextRenderer.rotatedWidth - imageWidth) / 2, imgY);
                    } else {
                        // The bottom line is clipped to the space left.
                        int height = textHeight - y;
                        if (height > this.layout.glyphHeight) {
                            height = this.layout.glyphHeight;
                        } else if (TextRenderer.rotation == 1 && height < this.layout.glyphHeight) {
                            x += this.layout.glyphHeight - height;
                        }

                        this.layout.drawLines(g, lineLength, x, textWidth, height, rtl);
                    }
                }
            }

            y += lineHeight;
            if (TextRenderer.rotation != 1) {
                x += lineHeight;
            } else {
                x -= lineHeight;
            }

            // Drawing goes on while space remains, and past the last full line only if partial
            // lines are allowed. At 96 of 100 pixels with 16-pixel lines it stops, unless
            // 'incbotln' or scrolling allows a partial line.
            more = y < textHeight && (partialLines || y + this.layout.lineSpacing <= textHeight);
            if (this.mode == MODE_READING) {
                if (this.nextLinePos == -1) {
                    this.nextLinePos = this.layout.offset;
                }

                // Without 'spareline', the next page starts after the last line drawn. With it,
                // the next page starts after the line before that, so the last line repeats at the
                // top of the next page.
                if (more == spareLine) {
                    this.nextPagePos = this.layout.offset;
                }
            }
        }

        if (mode == MODE_READING) {
            // layoutLine returned -1, so the text ended on this page.
            if (lineLength == -1) {
                nextPagePos = -1;
            }

            if (nextLinePos >= 0) {
                nextLinePos += bufferStart;
            }

            if (nextPagePos >= 0) {
                nextPagePos += bufferStart;
                if (position >= BookReaderMidlet.getPropInt(bookKey + "maxpos", 0)) {
                    BookReaderMidlet.setPropInt(bookKey + "maxpos", position);
                }
            } else {
                BookReaderMidlet.storeProp(this.bookKey + "complete", "1");
                BookReaderMidlet.setPropInt(bookKey + "maxpos", this.totalLength);
                autoScrolling = false;
            }

        }

        this.layout.offset = oldOffset;
    } //drawLines

    /**
     * Draws the rows of the current submenu with a selection box, an icon column and, when not all
     * rows fit, a scroll bar on the right. The scroll follows the selection: with 8 rows per page,
     * selecting row 10 makes row 3 the top.
     */
    private void drawMenu(Graphics g) {
        int s_cnt = menuTable[menuIndex * 3 + 2];
        char[] text = layout.lineBuf;
        int menuWidth = this.menuIcons == null ? 0 : this.menuIcons.getWidth();
        int spaceHeight = TextRenderer.rotatedHeight;
        int menuHeight = layout.lineSpacing + 2;

        int x = menuWidth + 2;
        int iconTop = (menuHeight - menuWidth) / 2;
        int linesPerPage = spaceHeight / menuHeight;
        int boxWidth = TextRenderer.rotatedWidth;
        if (linesPerPage < s_cnt) {
            boxWidth -= 2;
        } else if (linesPerPage > s_cnt) {
            linesPerPage = s_cnt;
        }

        int visiblePageItems = linesPerPage;
        if (menuScroll > menuSelection) {
            menuScroll = menuSelection;
        } else if (menuSelection >= menuScroll + linesPerPage) {
            menuScroll = menuSelection - linesPerPage + 1;
        }

        int y = (menuSelection - menuScroll) * menuHeight;
        TextRenderer.drawBox(g, 0, y, boxWidth, menuHeight, 2); // selection box
        TextRenderer.drawBox(g, 1, y + 1, x - 1, menuHeight - 2, 1); // icon area
        g.setFont(layout.font);
        int topRolling = menuTable[menuIndex * 3 + 1] + menuScroll;
        int menuOffset = menuItems[topRolling * 3 + 2];
        int textY = (menuHeight - layout.lineSpacing) / 2;
        boolean singleByteMap = layout.charWidths[0] == 1;

        while (visiblePageItems-- > 0) {

            int endOffset;
            // Each item's text ends at '\n', and the next item's text starts right after it.
            for (endOffset = menuOffset + 1; menuText[endOffset] != '\n'; ++endOffset) {
            }
            // Single-byte menu text is mapped to Unicode for fonts that take it (charWidths[0] of
            // 1) and passed as raw bytes otherwise.
            int decodeMode = wideChars ? CHARSET_UTF16 : (singleByteMap ? CHARSET_MAPPED : CHARSET_BYTES);

            int len = decodeText(menuText, menuOffset, endOffset - menuOffset, text, 0, decodeMode);
            TextRenderer.resetClip(g);
            layout.drawChars(g, text, 0, len, x, textY);
            if (!singleByteMap) {
                TextRenderer.resetClip(g);
            }

            int ic;
            if (menuWidth > 0 && (ic = this.getItemState(topRolling)) >= 0) {
                TextRenderer.drawTile(g, this.menuIcons, ic, 1, iconTop);
                TextRenderer.resetClip(g);
            }

            iconTop += menuHeight;
            menuOffset = endOffset + 1;
            textY += menuHeight;
            ++topRolling;
        }

        if (linesPerPage < s_cnt) {
            TextRenderer.resetClip(g);
            // The bar height is the visible share of the screen; 8 of 24 rows on 320 pixels gives
            // 106.
            int barHeight = spaceHeight * linesPerPage / s_cnt;
            int barTop = this.menuScroll * spaceHeight / s_cnt;
            g.setColor(0xff);
            TextRenderer.drawBox(g, TextRenderer.rotatedWidth - 1, barTop, 1, barHeight, 8);
        }
    } //drawMenu

    /**
     * Icon tile for a menu row, or -1 for none. A submenu gives 0. Among items with a property in
     * 'N', kind -2 toggles give 1 when the property is set and 2 when it is absent, and kind -3
     * options 'key/value' give 3 when the key holds that value and 4 otherwise. A '/ro' suffix is
     * ignored, '_' stands for the item's per-font property, and a '(null)' suffix on the value
     * also counts an absent key as chosen.
     */
    private int getItemState(int item) {//positive : action=check?, negative : options
        int state = -1;
        short kind = menuItems[item * 3];
        if (kind >= 0) {
            state = 0;
        } else {
            String prop;
            if (kind < -1 && (prop = BookReaderMidlet.findProp("" + item)) != null) {
                if (prop.endsWith("/ro")) {
                    prop = prop.substring(0, prop.length() - 3);
                }
                if (prop.equals("_")) {
                    prop = getFontKey(item);
                }

                if (kind == -2) {
                    state = BookReaderMidlet.findProp(prop) == null ? 2 : 1;
                } else {
                    int sep;
                    if (kind == -3 && (sep = prop.indexOf('/')) > 0) {
                        String key = prop.substring(0, sep);
                        String option;
                        boolean isNull = (option = prop.substring(sep + 1)).endsWith("(null)");
                        if (isNull) {
                            option = option.substring(0, option.length() - 6);
                        }
                        String value;
                        if (((value = BookReaderMidlet.findProp(key)) != null || !isNull) && !option.equals(value)) {
                            state = 4;
                        } else {
                            state = 3;
                        }
                    }
                }
            }
        }
        return state;
    } //getItemState

    /**
     * Property for the bold, italic, UI colour and inverse items of the current font; null for
     * other items.
     */
    private String getFontKey(int item) {
        String key = null;
        if (item == 109) {
            key = "f_bold." + layout.fontIndex;
        } else if (item == 110) {
            key = "f_ital." + layout.fontIndex;
        } else if (item == 108) {
            key = "f_uicol." + layout.fontIndex;
        } else if (item == 107) {
            key = "f_invcol." + layout.fontIndex;
        }
        return key;
    }

    /**
     * Applies the property in 'N' for a chosen item unless it ends in '/ro'. A plain key is stored
     * as 't', and the result is 1 if the key is then set and 0 if not. A 'key/value' setting
     * stores the value, with a '(null)' suffix stripped and 'null(null)' removing the key, and
     * returns -1, as do items without a setting.
     */
    private static int applyItemSetting(int command) {
        int state = -1;
        String setting;
        if ((setting = BookReaderMidlet.findProp("" + command)) != null && !setting.endsWith("/ro")) {
            String key;
            int sep;
            if ((sep = setting.indexOf('/')) == -1) {
                BookReaderMidlet.storeProp(setting, "t");
                state = BookReaderMidlet.findProp(setting) == null ? 0 : 1;
            } else {
                key = setting.substring(0, sep);
                String value;
                if ((value = setting.substring(sep + 1)).equals("null(null)")) {
                    value = null;
                } else {
                    if (value.endsWith("(null)")) {
                        value = value.substring(0, value.length() - 6);
                    }
                }
                BookReaderMidlet.storeProp(key, value);
            }
        }
        return state;
    }

    /**
     * Prepares text for drawing with the current font: Unicode chars for a font that takes them,
     * otherwise the UI code page index of each char; null stays null.
     */
    private char[] toChars(String s) {
        char[] chars = null;
        if (s != null) {
            if (layout.charWidths[0] == 1) {
                chars = s.toCharArray();
            } else {
                byte[] b = new byte[s.length()];
                encodeText(s, b, 0, false);

                chars = new char[b.length];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char) (255 & b[i]);
                }
            }
        }
        return chars;
    }

    // encodes with the code page when every char is in it, otherwise as UTF-16 (returns true)
    private static boolean encodeText(String s, byte[] b, int offset, boolean bookCharset) {
        // bookCharset selects the book's code page when one is loaded, otherwise the UI map; a
        // char's index in the map is its byte.
        String charset = new String(bookCharset && TextRenderer.fontChars != null ? TextRenderer.fontChars : TextRenderer.charMap);

        for (int i = 0; i < s.length(); i++) {
            int index;
            if ((index = charset.indexOf(s.charAt(i))) < 0) {
                // On the first missing char, the offset is rewound to where the string began and
                // the whole string is written again as little-endian UTF-16, so b needs twice the
                // string length from offset. With 'ab' mapped and a third char missing, 6 bytes
                // are written.
                offset -= i;
                for (int j = 0; j < s.length(); j++) {
                    b[offset++] = (byte) (s.charAt(j) & 0xff);
                    b[offset++] = (byte) (s.charAt(j) >> 8);
                }
                return true;
            }
            b[offset++] = (byte) (index & 0xff);
        }
        return false;
    }

}
