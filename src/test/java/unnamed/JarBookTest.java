package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 26: books described in the props and read from resources (the test's own, in chunks). */
public class JarBookTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.boot("jar");
		Phone.listed("e/");
	}

	@Test
	public void job26BooksInsideTheJar() throws Exception {
		// Book 0 gets props but no 0.file. After the restart it is listed under BOOKS by its
		// label.
		Phone.setProp("0.0", "0:Start");
		Phone.setProp("0.label", "Jar book");
		Phone.setProp("0.to", "6000");
		Phone.exitAndRestart();
		Phone.listed(UiStrings.BOOKS);
		assertEquals("..|Jar book|", Phone.rows());
		Phone.select("Jar book");
		Phone.paint();
		ReaderCanvas r = Phone.reader();
		assertEquals("0.", r.bookKey);
		Phone.item(42);
		Phone.type("5003");
		Phone.paint();
		Phone.item(53);
		assertEquals("Jar line 364.", ((TextBox) Phone.current()).getString());
		Phone.command(BookReaderMidlet.cmdQuit);
		Phone.item(39);
		Phone.paint();
		int pageWithoutImages = r.nextPagePos;
		Phone.setProp("0.hasimgs", "t");
		Phone.paint();
		// With hasimgs set, the same page ends earlier in the text.
		assertTrue(r.nextPagePos < pageWithoutImages);
		// with the folder cache, the next start takes the roots from it and still lists the books
		Phone.setProp("cachefs", "t");
		Phone.exitAndRestart();
		Phone.item(11);
		Phone.listed("e/");
		Phone.exitAndRestart();
		Phone.item(11);
		Phone.listed("e/");
		Phone.select("..");
		Phone.listed(UiStrings.ROOTS);
		// The roots taken from the cache still include BOOKS.
		assertEquals(UiStrings.BOOKS + "|e/|", Phone.rows());
	}
}
