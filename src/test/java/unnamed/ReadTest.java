/*
 * Drives the reader through a phone emulation harness: it boots with a 400-line book and three
 * side files, then opens, scrolls, jumps, shows info and saves state, checking reader fields and
 * stored properties after each step. All tests share one running app and run in name order, so
 * each starts where the previous one left off: job04 reads the book job03 opened, job24a expects
 * the position 4100 that job18 set, and job24b saves that position for the restart.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 4, 5, 18 and 24: reading a text book. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadTest {
	/**
	 * Each line of text(n) is "Line i of the book.\n", which is 20 chars for i below 10, 21 up to
	 * 99 and 22 up to 399, so BOOK is 200 + 1890 + 6600 = 8690 chars.
	 */
	static final String BOOK = text(400);

	static String text(int lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines; i++) sb.append("Line ").append(i).append(" of the book.\n");
		return sb.toString();
	}

	@BeforeClass
	public static void start() throws Exception {
		// Arguments come in pairs of name and content; book.props gives book.txt a label, its
		// total and two chapters at 0 and 4000, mac.txt ends its lines with lone '\r', and
		// wide.txt is a byte-order mark plus text in UTF-16LE, its bytes carried one per char
		// through ISO-8859-1.
		Phone.boot("read", "book.txt", BOOK, "mac.txt", text(50).replace('\n', '\r'),
				"book.props", ".label=My Book\n.total=" + BOOK.length() + "\n.0=0:Start\n.1=4000:Middle\n",
				"wide.txt", new String(("\ufeff" + text(30)).getBytes("UTF-16LE"), "ISO-8859-1"));
		Phone.listed("e/");
	}

	@Test
	public void job03OpenAndRead() throws Exception {
		// Keys are handed out in opening order: wide.txt gets "0.", mac.txt "1." and book.txt
		// "2.".
		ReaderCanvas r = Phone.open("wide.txt");
		assertEquals("0.", r.bookKey);
		assertTrue(r.unicodeText);
		assertEquals("", Phone.prop("0.enc"));
		r = Phone.open("mac.txt");
		// 13 is the '\r' that mac.txt uses to end its lines.
		assertEquals("13", Phone.prop("1.eol"));
		r = Phone.open("book.txt");
		assertEquals("2.", r.bookKey);
		assertEquals("e/book.txt", Phone.prop("2.file"));
		assertEquals("My Book", Phone.prop("2.label"));
		assertEquals("0", Phone.prop("2.from"));
		// Both ends of the range match the 8690 chars of BOOK, the same total that book.props
		// supplies.
		assertEquals("" + BOOK.length(), Phone.prop("2.total"));
		assertEquals(Phone.prop("2.total"), Phone.prop("2.to"));
		assertTrue(r.nextLinePos > 0 && r.nextPagePos > r.nextLinePos);
		assertEquals("2.", Phone.prop("lasttext"));
	}

	@Test
	public void job04ScrollByLineAndPage() throws Exception {
		ReaderCanvas r = Phone.reader();
		int line = r.nextLinePos, page = r.nextPagePos;
		assertEquals(0, r.position);
		Phone.key(-4);
		assertEquals(line, r.position);
		Phone.key(-3);
		assertEquals(0, r.position);
		Phone.key(-2);
		assertEquals(page, r.position);
		Phone.key(-1);
		assertEquals(0, r.position);
		// With inv_scrollby set, key -4 moves a whole page instead of a line, so from 0 it lands
		// on page.
		Phone.setProp("inv_scrollby", "t");
		Phone.key(-4);
		assertEquals(page, r.position);
		Phone.setProp("inv_scrollby", null);
		Phone.key(-4);
		assertTrue(r.position > page && r.position < 2 * page);
		// With contscroll, a held key keeps scrolling until it is released; waitFor polls until
		// more than two pages have been passed.
		Phone.setProp("contscroll", "t");
		Phone.onPhone(() -> r.keyPressed(-4));
		Phone.waitFor(() -> r.position > 2 * page);
		Phone.onPhone(() -> r.keyReleased(-4));
	}

	@Test
	public void job05GoTo() throws Exception {
		ReaderCanvas r = Phone.reader();
		int read = r.position;
		Phone.item(39);
		assertEquals(0, r.position);
		Phone.item(43);
		assertEquals(read, r.position);
		// Here the position is set directly (1000) and as a percentage: 50 of 8690 gives 4345,
		// while 150 is out of range, raises an alert and leaves the position unchanged.
		Phone.item(42);
		Phone.type("1000");
		assertEquals(1000, r.position);
		Phone.item(48);
		Phone.item(41);
		Phone.type("50");
		assertEquals(BOOK.length() / 2, r.position);
		Phone.item(41);
		Phone.type("150");
		assertEquals(UiStrings.invalidValueText, ((Alert) Phone.current()).getString());
		assertEquals(BOOK.length() / 2, r.position);
		BookReaderMidlet.display.setCurrent(r);
		Phone.item(49);
		assertEquals(1000, r.position);
		Phone.item(40);
		assertTrue(r.position + " " + BOOK.length(), r.position > BOOK.length() - 1000);
		Phone.paint();
		// Painting near the end marks the book complete in its properties.
		assertEquals("1", Phone.prop("2.complete"));
		// a book read to its end, then replaced by a shorter file: its position lies past the end
		Phone.write("short.txt", BOOK.getBytes());
		Phone.open("short.txt");
		Phone.item(40);
		Phone.write("short.txt", "Line 0.\n".getBytes());
		Phone.open("book.txt");
		Phone.open("short.txt");
		// The saved position lies past the end of the shortened file, so the file list is shown
		// instead of the reader; book.txt is reopened so the following tests start in it.
		assertSame(BookReaderMidlet.bookList, Phone.current());
		Phone.open("book.txt");
	}

	@Test
	public void job18Info() throws Exception {
		ReaderCanvas r = Phone.reader();
		Phone.item(42);
		// 4100 lies past the chapter start at 4000, so the info names Middle and shows the
		// position with a dot as thousands separator.
		Phone.type("4100");
		Phone.item(154);
		String info = new String(r.inputBuffer, "ISO-8859-1");
		assertTrue(info, info.contains("My Book") && info.contains(UiStrings.positionLabel + "4.100/")
				&& info.contains(UiStrings.chapterLabel + "Middle") && info.contains("book.txt\ne/"));
		Phone.item(155);
		info = new String(r.inputBuffer, "ISO-8859-1");
		assertTrue(info, info.contains("Text Block:4096"));
		Phone.setProp("sbhide", "t");
		// codeverb maps key code 1001 to an item; help stays shown only while the key is held.
		Phone.setProp("codeverb.1001", "item.117");
		Phone.onPhone(() -> r.keyPressed(1001));
		assertTrue(r.helpShown);
		Phone.onPhone(() -> r.keyReleased(1001));
		assertFalse(r.helpShown);
	}

	@Test
	public void job24aPauseKeepsOrRebuildsTheScreens() throws Exception {
		// With noreset the pause keeps the screens; without it the list is dropped, and startApp
		// rebuilds them and reopens book "2." at 4100.
		Phone.setProp("noreset", "t");
		javax.microedition.lcdui.List list = BookReaderMidlet.bookList;
		Phone.onPhone(() -> BookReaderMidlet.instance.pauseApp());
		assertSame(list, BookReaderMidlet.bookList);
		Phone.setProp("noreset", null);
		Phone.onPhone(() -> BookReaderMidlet.instance.pauseApp());
		assertNull(BookReaderMidlet.bookList);
		Phone.onPhone(() -> BookReaderMidlet.instance.startApp());
		assertEquals("2.", Phone.reader().bookKey);
		assertEquals(4100, Phone.reader().position);
	}

	@Test
	public void job24bExitSavesAndNextStartResumes() throws Exception {
		// Key 1000 is mapped to item.1, whose press writes the properties as one UTF string in
		// record 1 of the strprops store.
		Phone.setProp("codeverb.1000", "item.1");
		Phone.onPhone(() -> Phone.reader().keyPressed(1000));
		RecordStore rs = RecordStore.openRecordStore("strprops", false);
		String saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
		rs.closeRecordStore();
		assertTrue(saved.contains("\nlasttext=2.\n") && saved.contains("\n2.pos=4100\n"));
		Phone.restart();
		assertEquals("2.", Phone.reader().bookKey);
		assertEquals(4100, Phone.reader().position);
	}

	@Test
	public void job24cExitAndForget() throws Exception {
		// through the menu: Settings, System, Exit and forget book
		for (int k : new int[] {-5, -2, -2, -2, -2, -2, -2, -5, -2, -2, -2, -2, -2, -2, -5, -1, -1}) Phone.key(k);
		// This press on the reader completes the menu choice; afterwards no strprops store
		// remains, and listRecordStores gives null when there are no stores at all.
		Phone.onPhone(() -> Phone.reader().keyPressed(-5));
		String[] stores = RecordStore.listRecordStores();
		assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("strprops"));
	}
}
