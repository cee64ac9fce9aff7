/*
 * Runs the book reader: the constructor loads the character, menu and case tables from bundled
 * resources, then startApp restores the settings from the "strprops" record store, or builds
 * defaults from props.ini. It then builds the reader canvas and book list, and either reopens the
 * last book or shows the list. All settings live in one static string, props, made of "name=value"
 * lines, each opened by a line break. findProp, storeProp, replaceProp and findKey all search for
 * a line break followed by the name, so that framing must be kept. pauseApp and destroyApp record
 * the open book's position and write props back through saveProps, which also flushes the
 * directory cache.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet {
	static BookReaderMidlet instance = null;
	public static Display display;
	public static int mode;
	public static int modeIndex;
	static Image iconUnread, iconBusy, iconPartial, iconComplete;
	public static List bookList = null;
	static Command cmdSelect, cmdBack, cmdMenu, cmdGoTo, cmdDelete, cmdQuit, cmdReset;
	static RecordStore recordStore = null;
	public static String props = null;
	ReaderCanvas reader;
	/**
	 * 256-byte table filled from the caseconv resource, one entry per byte value.
	 */
	public static byte [] caseTable = new byte [256];

	public BookReaderMidlet() {
		instance = this;
		// Any failure stops the remaining loading steps without a report, so the fields set after
		// that point stay null.
		try {
			// The identity mapping comes first, so bytes below 128 map to themselves; encoding.txt
			// then supplies the characters for bytes 128 to 255.
			for (int i = 0; i < 256; i++) TextRenderer.charMap[i] = (char) i;
			char [] chars;
			chars = readResource("/encoding.txt", false);
			if (chars != null) System.arraycopy(chars, 0, TextRenderer.charMap, 128, 128);

			UiStrings.load(readResource("/locenum.txt", false));
			
			// initialize menu resources
			InputStream is = getClass().getResourceAsStream("/menu.pck");
			// menu.pck holds a short flag, then three blocks, each led by a short count: menuTable
			// shorts, menuItems shorts and menuText bytes.
			DataInputStream dis = new DataInputStream(is);
			ReaderCanvas.wideChars = dis.readShort() != 0;
			ReaderCanvas.menuTable = new short [dis.readShort()];
			for (int i = 0; i < ReaderCanvas.menuTable.length; i++){
				ReaderCanvas.menuTable[i] = dis.readShort();
			}		
			ReaderCanvas.menuItems = new short [dis.readShort()];			
			for (int i = 0; i < ReaderCanvas.menuItems.length; i++){
				ReaderCanvas.menuItems[i] = dis.readShort();
			}		
			ReaderCanvas.menuText = new byte [dis.readShort()];
			dis.readFully(ReaderCanvas.menuText);
			is.close();
			
			is = getClass().getResourceAsStream("/caseconv");
			is.read(caseTable);
			is.close();
			
			cmdSelect = new Command(UiStrings.labelSelect, Command.OK, 0);
			cmdBack = new Command(UiStrings.labelBack, Command.CANCEL, 1);
			cmdMenu = new Command(UiStrings.labelMenu, Command.OK, 0);
			cmdGoTo = new Command(UiStrings.labelGoTo, Command.EXIT, 0);
			new Command(UiStrings.labelItem, Command.ITEM, 1);
			cmdQuit = new Command(UiStrings.labelQuit, Command.BACK, -1);
			new Command(UiStrings.labelHelp, Command.HELP, 0);
			cmdDelete = new Command(UiStrings.labelDelete, Command.ITEM, 5);
			cmdReset = new Command(UiStrings.labelReset, Command.ITEM, 5);
		} catch (Throwable t) {
		}
	}

	public final void startApp() throws MIDletStateChangeException {
		// bookList stays set only after a pause that kept the screens (the noreset setting), so a
		// resume then reuses them.
		if (bookList != null) return;
		display = Display.getDisplay(this);

		iconUnread = loadImage("/b0.png");
		iconPartial = loadImage("/b1.png");
		iconComplete = loadImage("/b2.png");
		iconBusy = loadImage("/hourglass.png");
		if (props == null) {
			try {
				if (recordStore == null)
					recordStore = RecordStore.openRecordStore("strprops", true);
				byte[] buffer;
				// A next record ID other than 1 means a record was added, so record 1 holds the
				// UTF string written by saveProps.
				if (recordStore.getNextRecordID() != 1 && (buffer = recordStore.getRecord(1)) != null) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
					props = dis.readUTF();
				}
			} catch (Exception ex) {
				// Any failure to open or read drops the store, so saveProps later has nothing to
				// write to.
				recordStore = null;
				props = null;
			}
			if (props == null) {
				// The defaults begin with a line break because every lookup searches for a line
				// break plus the name; props.ini lines are appended with carriage returns dropped.
				props = "\nas_verb.3=item.130\nas_verb.9=item.129\n";

				try {
					char [] chars = readResource("/props.ini", true);
					if (chars != null) {
						props += new String(chars) + "\n";
					}
				} catch (Exception ex) {
				}
				if (findProp("web_engine") == null)
					storeProp("web_engine", "http://answers.com/%s");
			}
		}

		// The directory cache is used whenever a cachefs setting exists, whatever its value.
		ResourceCache.enabled = findProp("cachefs") != null;
		if (ResourceCache.enabled) ResourceCache.instance.openStore();
		reader = new ReaderCanvas();
		display.setCurrent(reader);

		bookList = new List("", List.IMPLICIT);
		bookList.addCommand(cmdMenu);
 		bookList.addCommand(cmdGoTo);
		bookList.addCommand(cmdQuit);
		bookList.setFitPolicy(Choice.TEXT_WRAP_ON);
		bookList.setCommandListener(this.reader);
		
		// A pwd setting makes the app ask for numeric input before resuming.
		if (findProp("pwd")==null){
			resume();
		} else {
			reader.showNumericInput();
		}
	}

	public final void resume() {
		String key;
		if ((key = findProp("lasttext")) != null) {
			if (reader.openBook(key) != null) {
				display.setCurrent(reader);
				ReaderCanvas.refresh();
			}
		} else {
			display.setCurrent(bookList);
			// key is null here unless book 0 has a 0.0 entry and no 0.file entry, in which case
			// the list opens at "0.".
			if (findProp("0.0") != null && findProp("0.file") == null) key = "0.";
			FileManager.openPath(key);
		}
	}

	public static void clearBookList() {
		bookList.deleteAll();
	}

	/**
	 * Returns the whole key of the first line starting with name: name "3." against a line
	 * "3.pos=12" gives "3.pos". Returns null if no line matches.
	 */
	public static String findKey(String name) {
		name = "\n" + name;
		int start, end;
		if ((start = props.indexOf(name)) < 0 || (end = props.indexOf('=', start)) <= -1)
			return null;
		return props.substring(start + 1, end);
	}

	/**
	 * Renames every key that starts with name by swapping that prefix for value and keeping the
	 * rest of the line, so ("ab", "xy") turns "ab=1" into "xy=1". A null value deletes each
	 * matching line but keeps its closing line break. i++ moves past the kept line break, so the
	 * same spot is not matched again.
	 */
	public static void replaceProp(String name, String value) {
		int i = 0;
		String k = "\n" + name;
		while ((i = props.indexOf(k, i)) > -1) {
			int j = props.indexOf('\n', i+1);
			if (value == null)
				props = props.substring(0, i) + props.substring(j);
			else {
				props = props.substring(0, i+1) + value + props.substring(i+k.length());
				i++;
			}
		}
	}
	
	public static void setMode(int mode) {
		display.setCurrent(bookList);
		BookReaderMidlet.mode = mode;
		modeIndex = 0;
		// Reset and Delete are offered only in the file-list mode.
		if (mode == ReaderCanvas.BOOKMODE_FILELIST) {
			bookList.addCommand(cmdReset);
			bookList.addCommand(cmdDelete);
		} else {
			bookList.removeCommand(cmdReset);
			bookList.removeCommand(cmdDelete);
		}
	}

	public final void pauseApp() {
		if (props == null) return;
		if (reader != null && reader.bookKey != null)
			setPropInt(reader.bookKey+"pos", reader.position);
		// With noreset the screens and images are kept, and startApp returns early on the next
		// resume.
		if (findProp("noreset") != null) {
			saveProps(false);
			return;
		}
		// Otherwise everything is released while paused; the null bookList makes startApp rebuild
		// the screens.
		bookList = null;
		if (reader != null) {
			reader.buffer = null;
			reader = null;
			display.setCurrent(bookList);
			System.gc();
		}
		// saveProps(false) leaves the record stores open for the next resume.
		saveProps(false);
		iconComplete = iconUnread = iconBusy = iconPartial = null;
		display = null;
	}

	/**
	 * destroyApp calls saveProps(true), which throws when the settings cannot be written; the app
	 * then keeps running and shows the error instead of exiting.
	 */
	public static void quit() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		} catch (Exception e) {
			Alert alert = new Alert("error saving props", e.toString(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (props != null && reader != null && reader.bookKey != null)
			setPropInt(reader.bookKey+"pos", reader.position);
		saveProps(true);
	}

	public static void setListItem(int i, String s, Image ico) {
		if (i >= bookList.size())
			bookList.append(s, ico);
		else
			bookList.set(i, s, ico);
	}

	/**
	 * Returns 0 for unread (null bn or no bn.pos entry), 1 for partly read and 2 when bn.complete
	 * exists, matching icons b0, b1 and b2.
	 */
	public static int getBookState(String bn) {
		if (bn == null) return 0;
		if (findProp(bn + ".complete") != null)
			return 2;
		if (findProp(bn + ".pos") == null)
			return 0;
		return 1;
	}

	/**
	 * Inserts a dot every three digits from the right: "1234567" has length 7, so dots go in at 4
	 * and then at 1, giving "1.234.567".
	 */
	public static String formatThousands(int n) {
		StringBuffer sb = new StringBuffer();
		sb.append(n);

		for (int i = sb.length() - 3; i > 0; i -= 3)
			sb.insert(i, '.');
		return sb.toString();
	}

	public static String formatSize(int n) {
		// Below 10240 the size is shown in bytes; above it, n >> 10 truncates to whole kilobytes,
		// so 20500 gives "20 KB".
		return n < 10240 ? formatThousands(n) + " B" : formatThousands(n >> 10) + " KB";
	}

	public static String appendPageInfo(String bn, String st, boolean showNumPages) {
		if (showNumPages) {
			// The page count is to minus from, with defaults of 1 and 0; from 0, to 200 and maxpos
			// 50 append "200 (25%)" on a new line.
			int numPages = getPropInt(bn + ".to", 1) - getPropInt(bn + ".from", 0);
			st += "\n " + formatThousands(numPages);
			int maxpos = getPropInt(bn + ".maxpos", 0);
			if (maxpos > 0) st += " (" + (maxpos * 100 / numPages) + "%)";
		}
		return st;
	}

	public static int countBooks() {
		// Counts consecutive ids from 0 that have an id.0 entry; the first gap ends the count.
		int id = 0;
		while (findProp(Integer.toString(id) + ".0") != null) id++;
		return id;
	}

	/**
	 * Rewrites the list in place from the id.label entries, reusing rows through setListItem and
	 * deleting leftover rows at the end.
	 */
	public final void refreshBooks(boolean linear, String current) {
		FileManager.loadIcons();
		int cnt = 0;
		int id;
		String s;
		bookList.setTitle(reader.getMenuItemText(10));

 		for (id = 0; (s = findProp(Integer.toString(id) + ".label")) != null; id++) {
 			int state = getBookState(Integer.toString(id));
  			Image bookIcon = null;
  			boolean nbook = findProp(Integer.toString(id) + ".file") != null;
  			// In linear mode the list stops at the first book that has an id.file entry.
  			if (linear && nbook)
  				break;
  			if (nbook)
  				bookIcon = FileManager.getIcon(state);
  			// Books with a file entry take their icon from FileManager by state; when it gives
  			// none, the bundled icons are used.
  			if (bookIcon == null)
  				bookIcon = state == 0 ? iconUnread : (state == 1 ? iconPartial : iconComplete);
			setListItem(cnt, appendPageInfo(Integer.toString(id), s, findProp("listexinfo") != null),
				bookIcon);

			// current is a key with a trailing dot, so "2." selects book 2's row.
			if (current != null && current.equals(Integer.toString(id) + "."))
				bookList.setSelectedIndex(cnt, true);
			cnt++;
		}
		for (; cnt < bookList.size(); bookList.delete(cnt));
	}

	public final void loadContents(String bookNames){
		bookList.setTitle(reader.getMenuItemText(44));
		String s;
		int id;

		// Lists bookNames+0, bookNames+1 and so on until one is missing. Each row shows the text
		// after the first colon, or the whole value when there is no colon.
		for (id = 0; (s = findProp(bookNames + id)) != null; id++) {
			setListItem(id, s.substring(s.indexOf(":")+1), iconUnread);
		}

		for (; id < bookList.size(); bookList.delete(id));
	}

	public static void setPropInt(String name, int value) {
		storeProp(name, Integer.toString(value));
	}

	/**
	 * A new key is appended as a name=value line, which relies on props already ending with a line
	 * break. For an existing key the value up to the line's end is replaced, and null removes the
	 * line. The literal "t" removes an existing key but is stored for a missing one, so it toggles
	 * a flag. The == test compares references, so only the interned literal acts this way.
	 */
	public static void storeProp(String name, String value) {
		String k = "\n" + name + '=';
		int i;
		if ((i = props.indexOf(k)) == -1) {
			if (value != null)
				props += k.substring(1) + value + '\n';
		} else {
			if (value == "t") value = null;
			int j = props.indexOf("\n", i+1);
			if (value == null) {
				props = props.substring(0, i) + props.substring(j);
			} else {
				props = props.substring(0, i+k.length()) + value + props.substring(j);
			}
		}
	}

	public static int getPropInt(String name, int dflt) {
		return parseIntOr(findProp(name), dflt);
	}

	/**
	 * Null, empty or non-numeric text yields dflt.
	 */
	private static int parseIntOr(String nums, int dflt) {
		if (nums != null && !"".equals(nums)) {
			try {
				dflt = Integer.parseInt(nums);
			} catch (Exception e) {}
		}
		return dflt;
	}

	/**
	 * Returns the text between "name=" and the next line break, so every entry must end with a
	 * line break.
	 */
	public static String findProp(String name) {
		String k = "\n" + name + "=";
		int i;
		String res = null;
		if ((i = props.indexOf(k)) != -1) {
			i += k.length();
			int j = props.indexOf("\n", i);
			res = props.substring(i, j);
		}
		return res;
	}

	/**
	 * A null props deletes both the cache store and the settings store instead of saving.
	 * Otherwise props goes into record 1 as one UTF string, and done flushes the cache again and
	 * closes both stores.
	 */
	public static void saveProps(boolean done) {
		if (ResourceCache.enabled) ResourceCache.instance.flushStore(done);
		try {
			if (recordStore != null) {
				if (props == null) {
					ResourceCache.instance.deleteStore();
					try {
						recordStore.closeRecordStore();
					} finally {
						recordStore = null;
					}
					RecordStore.deleteRecordStore("strprops");
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					// writeUTF fails when the text encodes to more than 65535 bytes, which lands
					// in the catch below.
					dos.writeUTF(props);
					byte[] recordBytes = bos.toByteArray();
					if (recordStore.getNumRecords() == 0) {
						recordStore.addRecord(recordBytes, 0, recordBytes.length);
					} else {
						recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
					}
					if (done) {
						ResourceCache.instance.flushStore(true);
						try {
							recordStore.closeRecordStore();
						} finally {
							recordStore = null;
						}
					}
				}
			}
		} catch (Exception ex) {
			// quit shows why the props could not be saved
			if (done) throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Skips the first two bytes, then reads big-endian 16-bit characters, high byte first; trimCR
	 * drops carriage returns.
	 */
	private char [] readResource(String path, boolean trimCR) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStream is = getClass().getResourceAsStream(path);
		is.read();
		is.read();
		int i;
		while ((i = is.read()) >= 0) {
			char ch = (char) ((i << 8) | is.read());
			if (trimCR && ch == '\r') continue;
			sb.append(ch);
		}
		is.close();
		return sb.toString().toCharArray();
	}

	public static Image loadImage(String pic){
		return tryLoadImage(pic);
	}
	
	/**
	 * Returns null when the image cannot be created, so callers must allow for missing icons.
	 */
	public static Image tryLoadImage(String pic){
		try {
			return Image.createImage(pic);
		} catch (Exception ex) {
		}
		return null;
	}
	

	/**
	 * Compares each item's fully qualified runtime class name with name; returns the first
	 * matching index, or -1 when none matches.
	 */
	public static int indexOfItem(Form form, String name) {
		for (int i = 0; i < form.size(); i++)
			if (form.get(i).getClass().getName().equals(name))
				return i;
		return -1;
	}

}
