/*
 * Tests FB2 conversion, the chapter list and text encodings on a phone booted with FB2 documents
 * in three encodings and a KOI8-R text. The methods run in name order and rely on one another:
 * job08 opens k.txt, which job07a's conversion wrote, and job12 reads the book job08 left open.
 * The helpers convert through the file list and then wait for the converter's thread. decoded
 * feeds the converter's reader with short reads to check that it loses no bytes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7, 8 and 12: FB2 conversion, contents and encodings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Fb2Test {
	/**
	 * The document has a prolog, a DOCTYPE, entities, an empty-line tag, a comment and a binary
	 * block, so the converter must handle each of them.
	 */
	static String fb2(String enc, String text) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n<!DOCTYPE x>\n<FictionBook a=\"1\">"
				+ "<body><title><p>Part one</p></title><section><p>" + text + " &amp; &#1046;<empty-line/></p></section>"
				+ "<!-- note --><section><title><p>Part two</p></title><p>Second</p></section></body>"
				+ "<binary id=\"x\">QUJD</binary></FictionBook>";
		// Each byte of the encoded document becomes one char from 0 to 255, so
		// getBytes("ISO-8859-1") in boot and write returns exactly the bytes of enc.
		return new String(xml.getBytes(enc), "ISO-8859-1");
	}

	@BeforeClass
	public static void start() throws Exception {
		Phone.boot("fb2", "u8.fb2", fb2("UTF-8", "Привет мир"), "w.fb2", fb2("windows-1251", "Привет"),
				"k.fb2", fb2("KOI8-R", "Привет"), "koi.txt", new String("Привет, мир\n".getBytes("KOI8-R"), "ISO-8859-1"));
		Phone.listed("e/");
	}

	static byte[] file(String name) throws Exception {
		return Files.readAllBytes(new File(Phone.card, name).toPath());
	}

	/** Converts at once (fb2_noask) from the file list at the book's folder. */
	static void convert(String name) throws Exception {
		Phone.item(11);
		Phone.listed("e/");
		Phone.select(name);
		converted();
		Phone.paint();
	}

	/** Waits until the converter's thread has shown the book and put its time in the list's title. */
	static void converted() throws Exception {
		// The list title is polled from the test thread because the conversion runs on a thread of
		// its own.
		Phone.waitFor(() -> Phone.current() == Phone.reader() && BookReaderMidlet.bookList.getTitle().endsWith(" ms"));
	}

	@Test
	public void job07aFb2Conversion() throws Exception {
		// fb2_noask is not set yet, so picking the file shows the options form rather than
		// converting at once.
		Phone.select("u8.fb2");
		Phone.settle();
		Form f = (Form) Phone.current();
		ChoiceGroup options = (ChoiceGroup) f.get(0);
		assertEquals(Phone.reader().getMenuItemText(33), options.getString(0));
		assertEquals(Phone.reader().getMenuItemText(35), options.getString(2));
		assertFalse(options.isSelected(0));
		Phone.command(BookReaderMidlet.cmdSelect);
		// Once Select is given, a Gauge is appended as the form's last item while the conversion
		// runs.
		assertTrue(f.get(f.size() - 1) instanceof javax.microedition.lcdui.Gauge);
		converted();
		String txt = new String(file("u8.txt"), "UTF-16LE");
		// The UTF-8 source gives UTF-16LE output with a BOM. Each title or paragraph starts with
		// "\n\n ", the entities become & and Ж, and the comment and binary leave no text behind.
		assertEquals("\ufeff\n\n Part one\n\n Привет мир & Ж\n\n Part two\n\n Second", txt);
		String props = new String(file("u8.props"), "UTF-16LE");
		// Each chapter prop has the form ".N=offset:title", and .total equals the output's length
		// in bytes.
		assertTrue(props, props.contains(".label=Part one\n.0=0:Part one\n.1=") && props.contains(":Part two\n.total=" + file("u8.txt").length));
		assertEquals("Part one", BookReaderMidlet.findProp(Phone.reader().bookKey + "label"));
		assertTrue(new File(Phone.card, "u8.fb2").exists());

		Phone.setProp("fb2_noask", "t");
		Phone.setProp("fb2_delsrc", "t");
		convert("w.fb2");
		// There is no BOM here. "\n\n Part one\n\n" is 13 chars, so index 13 starts the first
		// paragraph, and the 10 chars end just before the Ж.
		assertEquals(" Привет & ", new String(file("w.txt"), "windows-1251").substring(13, 23));
		assertFalse(new File(Phone.card, "w.fb2").exists());
		Phone.setProp("fb2_delsrc", null);
		convert("k.fb2");
		// A KOI8-R source also gives windows-1251 output.
		assertEquals(" Привет & ", new String(file("k.txt"), "windows-1251").substring(13, 23));
		// text that ends right where the converter's buffer is written out
		Phone.write("flat.fb2", ("<?xml version=\"1.0\" encoding=\"windows-1251\"?><FictionBook><body><p>"
				+ new String(new char[9997]).replace('\0', 'x') + "</p></body></FictionBook>").getBytes());
		// Each paragraph adds "\n\n " ahead of its text, so 3 + 9997 x's = 10000 single-byte
		// chars.
		convert("flat.fb2");
		assertEquals(10000, file("flat.txt").length);
	}

	@Test
	public void job07bAbortWithBack() throws Exception {
		StringBuffer big = new StringBuffer();
		// 200000 paragraphs keep the converter busy long enough for Back to arrive while it is
		// still running.
		for (int i = 0; i < 200000; i++) big.append("<p>Paragraph ").append(i).append("</p>");
		Phone.write("big.fb2", fb2("UTF-8", big.toString()).getBytes("ISO-8859-1"));
		// With fb2_noask cleared, the options form is shown again before the conversion starts.
		Phone.setProp("fb2_noask", null);
		Phone.setProp("fb2_delsrc", "t");
		Phone.item(11);
		Phone.listed("e/");
		// Reset makes the list read the folder again, so big.fb2, written after the last listing,
		// shows up.
		Phone.command(BookReaderMidlet.cmdReset);
		Phone.listed("e/");
		Phone.select("big.fb2");
		Phone.settle();
		Phone.command(BookReaderMidlet.cmdSelect);
		java.lang.reflect.Field converter = FileManager.class.getDeclaredField("converter");
		converter.setAccessible(true);
		// A non-null private converter field means the conversion has begun, so Back aborts a
		// running job rather than leaving the form.
		Phone.waitFor(() -> converter.get(null) != null);
		Phone.command(BookReaderMidlet.cmdBack);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals(UiStrings.CONVERT_ABORTED, ((Alert) Phone.current()).getString());
		// The aborted conversion keeps its source even though fb2_delsrc is set.
		assertTrue(new File(Phone.card, "big.fb2").exists());
	}

	/** Chars the converter's reader gives for the UTF-8 text when each read after the first gives at most limit bytes. */
	static int decoded(String text, int limit) throws Exception {
		final boolean[] first = {true};
		EncodingReader r = new EncodingReader(new ByteArrayInputStream(text.getBytes("UTF-8")) {
			public synchronized int read(byte[] b, int off, int len) {
				// The first read gets the full length the reader asks for; every later read is cut
				// to limit bytes.
				len = first[0] ? len : Math.min(len, limit);
				first[0] = false;
				return super.read(b, off, len);
			}
		}, 0);
		int n = 0;
		while (r.read() != -1) n++;
		return n;
	}

	@Test
	public void job07cUtf8ReadWhole() throws Exception {
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		// the last read fills the buffer
		assertEquals(10000, decoded(head + new String(new char[10000 - head.length()]).replace('\0', 'x'), 10000));
		// a short read after a chunk that left bytes for the next
		assertEquals(10200, decoded(head + new String(new char[10200 - head.length()]).replace('\0', 'x'), 100));
	}

	@Test
	public void job08Contents() throws Exception {
		// k.txt is the output of job07a. Item 44 lists its chapters, one row per chapter prop.
		Phone.open("k.txt");
		ReaderCanvas r = Phone.reader();
		Phone.item(44);
		assertEquals("Part one|Part two|", Phone.rows());
		Phone.select("Part two");
		String chapter = BookReaderMidlet.findProp(r.bookKey + "1");
		// Picking a chapter moves the reader to the offset written before ':' in that chapter's
		// prop.
		assertEquals(Integer.parseInt(chapter.substring(0, chapter.indexOf(':'))), r.position);
		Phone.open("koi.txt");
		// Go to, then Contents: a book without chapters keeps the menu open
		for (int k : new int[] {'1', -2, -2, -2, -2, -2, -5}) Phone.key(k);
		// Mode 2 is the menu, which stays open because koi.txt has no chapters to list.
		assertEquals(2, Phone.field("mode"));
		// Two LEFT presses close the menu levels so that job12 starts from reading.
		Phone.key(-3);
		Phone.key(-3);
	}

	@Test
	public void job12Encodings() throws Exception {
		ReaderCanvas r = Phone.reader();
		// Item 37 lists 8 encodings, with the first row selected while the book has no encoding
		// prop.
		Phone.item(37);
		assertEquals(8, BookReaderMidlet.bookList.size());
		assertEquals(0, BookReaderMidlet.bookList.getSelectedIndex());
		Phone.select("KOI8-R:koi8-r,koi8r,koi8");
		// Picking a row stores the first of its names, lower-case, as the book's "enc" prop.
		assertEquals("koi8-r", BookReaderMidlet.findProp(r.bookKey + "enc"));
		Phone.paint();
		Phone.item(53);
		// Item 53 shows the text in a TextBox, which proves the KOI8-R bytes now decode correctly.
		assertEquals("Привет, мир", ((TextBox) Phone.current()).getString());
		Phone.command(BookReaderMidlet.cmdQuit);
		Phone.item(37);
		// Opened again, the list selects row 4, the one whose name matches the stored "enc".
		assertEquals(4, BookReaderMidlet.bookList.getSelectedIndex());
		Phone.command(BookReaderMidlet.cmdQuit);
		Phone.item(38);
		// Item 38 copies the book's encoding into the default "defenc".
		assertEquals("koi8-r", BookReaderMidlet.findProp("defenc"));
		Phone.item(32);
		assertEquals("13", BookReaderMidlet.findProp(r.bookKey + "eol"));
		Phone.open("u8.txt");
		Phone.item(38);
		assertEquals("koi8-r", BookReaderMidlet.findProp("defenc"));
	}
}
