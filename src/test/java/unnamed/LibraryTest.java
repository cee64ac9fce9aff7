/*
 * Tests the book list, library folder, list export and import, and file delete and rename. Five
 * copies of the same text are booted on the card, one of them in the sub folder. The methods run
 * in name order, each starting from the books, props and screen that the previous one left. Books
 * are numbered: "<n>.file" holds a book's path, "file.<path>" holds its number, and the other
 * props of the book share the "<n>." prefix.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 19 to 23: book list, library folder, list export and import, delete, rename. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {
	@BeforeClass
	public static void start() throws Exception {
		String t = ReadTest.text(100);
		Phone.boot("library", "a.txt", t, "b.txt", t, "x.txt", t, "y.txt", t, "sub/c.txt", t);
		Phone.listed("e/");
	}

	/**
	 * The first settle lets a pending alert appear before its text is read. The second lets the
	 * switch back to the reader finish before the next step.
	 */
	static String alert() throws Exception {
		Phone.settle();
		String text = ((Alert) Phone.current()).getString();
		BookReaderMidlet.display.setCurrent(Phone.reader());
		Phone.settle();
		return text;
	}

	@Test
	public void job19BookList() throws Exception {
		Phone.open("a.txt");
		Phone.key('7');
		// In reading mode '7' leaves the mode at 0, while inside the menu (mode 2) it keeps the
		// menu open.
		assertEquals(0, Phone.field("mode"));
		Phone.key(-5);
		Phone.key('7');
		assertEquals(2, Phone.field("mode"));
		Phone.key(-3);
		Phone.item(40);
		Phone.key(-2);
		// Book a is number 0, and item 40 followed by DOWN marks it complete.
		assertEquals("1", Phone.prop("0.complete"));
		Phone.open("b.txt");
		Phone.setProp("listexinfo", "t");
		Phone.item(10);
		// listexinfo adds a second row line with a figure and, for the complete book only,
		// "(100%)".
		assertEquals("a\n 2.090 (100%)|b\n 2.090|", Phone.rows());
		Phone.setProp("listexinfo", null);
		Phone.select("a");
		assertEquals("0.", Phone.reader().bookKey);
		Phone.item(21);
		assertEquals("0.", Phone.prop("lasttext"));
		Phone.open("b.txt");
		Phone.item(21);
		// After item 21 with b open, b holds number 0 and a's index entry is gone.
		assertEquals("e/b.txt", Phone.prop("0.file"));
		assertEquals("0", Phone.prop("file.e/b.txt"));
		assertNull(Phone.prop("file.e/a.txt"));
		assertEquals("0.", Phone.prop("lasttext"));
		Phone.open("x.txt");
		Phone.open("sub/c.txt");
		Phone.open("y.txt");
		Phone.open("sub/c.txt");
		Phone.item(23);
		// Item 23 removes the open c.txt and clears lasttext, which pointed at it. y ends up as
		// number 2 and no number 3 prop is left.
		assertNull(Phone.prop("file.e/sub/c.txt"));
		assertNull(Phone.prop("lasttext"));
		assertEquals("2", Phone.prop("file.e/y.txt"));
		assertEquals("e/y.txt", Phone.prop("2.file"));
		assertNull(Phone.prop("3.0"));
		Phone.item(10);
		assertEquals("b|x|y|", Phone.rows());
		Phone.select("y");
		assertEquals("2.", Phone.reader().bookKey);
		new File(Phone.card, "x.txt").delete();
		// x.txt is deleted on the card first; item 22 then drops its entry, and y moves from
		// number 2 to 1.
		Phone.item(22);
		assertNull(Phone.prop("file.e/x.txt"));
		assertEquals("1", Phone.prop("file.e/y.txt"));
		// Item 20 leaves only the open book y, as number 0, with nothing at number 1.
		Phone.item(20);
		assertEquals("0", Phone.prop("file.e/y.txt"));
		assertNull(Phone.prop("1.0"));
	}

	@Test
	public void job20LibraryFolder() throws Exception {
		Phone.item(17);
		// No library folder is set yet, so item 17 shows the missing-folder alert.
		assertEquals(UiStrings.libraryFolderMissingText, alert());
		Phone.item(18);
		// The box for the library folder starts at the folder of the book on screen.
		assertEquals("e/", ((TextBox) Phone.current()).getString());
		Phone.type("e/sub");
		assertEquals("e/sub", Phone.prop("fs_libfolder"));
		Phone.item(17);
		Phone.listed("e/sub/");
		Phone.select("c.txt");
		Phone.item(19);
		Phone.type("e");
		Phone.item(19);
		// The box for item 19 still shows e/sub even after "e" was typed.
		assertEquals("e/sub", ((TextBox) Phone.current()).getString());
		Phone.type("e/sub");
	}

	@Test
	public void job21ExportAndImport() throws Exception {
		Phone.item(15);
		// The export's default path is the library folder followed by "/filelist.props".
		assertEquals("e/sub/filelist.props", ((TextBox) Phone.current()).getString());
		Phone.type("e/list.props");
		assertEquals(AlertType.INFO, ((Alert) Phone.current()).getType());
		assertEquals(UiStrings.exportDoneText, alert());
		Phone.item(15);
		Phone.type("e/none/list.props");
		// A failed export alert ends with the path in parentheses.
		assertTrue(alert().endsWith("(e/none/list.props)"));
		Phone.setProp("fs_purgecurrent", "t");
		// With fs_purgecurrent set, item 20 also drops the open book, so "0.0" is gone.
		Phone.item(20);
		assertNull(Phone.prop("0.0"));
		Phone.listed("e/sub/");
		Phone.item(15);
		Phone.type("e/empty.props");
		// Exporting an empty list gives the literal text "NO_BOOKS" rather than a UiStrings text.
		assertEquals("NO_BOOKS", alert());
		// list.props is the export from earlier in this test. Opening it loads its books into the
		// list instead of the reader, with c as number 1.
		Phone.open("list.props");
		assertSame(BookReaderMidlet.bookList, Phone.current());
		assertEquals(Phone.rows(), "y|c|", Phone.rows());
		assertEquals("e/sub/c.txt", Phone.prop("1.file"));
	}

	@Test
	public void job22DeleteFile() throws Exception {
		Phone.item(11);
		Phone.listed("e/sub/");
		Phone.select("..");
		Phone.listed("e/");
		Phone.select("sub/");
		Phone.listed("e/sub/");
		// Row 0 is "..", and Delete on it shows no confirmation; the list stays on screen.
		BookReaderMidlet.bookList.setSelectedIndex(0, true);
		Phone.command(BookReaderMidlet.cmdDelete);
		assertSame(BookReaderMidlet.bookList, Phone.current());
		Phone.select("..");
		Phone.listed("e/");
		Phone.select("sub/");
		Phone.listed("e/sub/");
		Phone.select("..");
		Phone.listed("e/");
		Phone.command(BookReaderMidlet.cmdDelete);
		assertSame(BookReaderMidlet.bookList, Phone.current());
		Phone.highlight("b.txt");
		Phone.command(BookReaderMidlet.cmdDelete);
		Phone.settle();
		Form confirm = (Form) Phone.current();
		assertEquals(UiStrings.DELETE_CONFIRM, confirm.getTitle());
		// The confirmation shows the full card path as its first item, and the second Delete is
		// what removes the file.
		assertEquals("e/b.txt", ((StringItem) confirm.get(0)).getText());
		Phone.command(BookReaderMidlet.cmdDelete);
		Phone.listed("e/");
		assertFalse(Phone.rows().contains("b.txt"));
		assertFalse(new File(Phone.card, "b.txt").exists());
	}

	@Test
	public void job23RenameBook() throws Exception {
		Phone.open("y.txt");
		Phone.item(156);
		// The rename box starts at the file name without its extension.
		assertEquals("y", ((TextBox) Phone.current()).getString());
		Phone.type("New name");
		Phone.item(156);
		// An empty name leaves the label set before it unchanged.
		Phone.type("");
		assertEquals("New name", Phone.prop("0.label"));
		Phone.item(10);
		assertTrue(Phone.rows(), Phone.rows().startsWith("New name|"));
		String name = "A book whose file name is longer than fifty characters";
		Phone.write(name + ".txt", "x\n".getBytes());
		Phone.select("New name");
		Phone.open(name + ".txt");
		Phone.item(156);
		// The default name is not cut, although it is longer than fifty characters.
		assertEquals(name, ((TextBox) Phone.current()).getString());
		// a name with a char that the code page lacks shows whole in About book
		Phone.type("Caf\u00e9");
		Phone.item(154);
		// About book builds its text in inputBuffer as UTF-16LE, so é survives there.
		assertTrue(new String(Phone.reader().inputBuffer, "UTF-16LE").contains("\nCaf\u00e9\n"));
	}
}
