/*
 * Checks bookmarks, text search and web search on one 400-line book opened as key "0.", driving
 * menu items and typed input through the phone harness. The tests run in name order on one
 * session, and each search step starts from the position the previous one left.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Jobs 9, 10 and 11: bookmarks, search and web search. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
	static final String BOOK = ReadTest.text(400);

	@BeforeClass
	public static void start() throws Exception {
		Phone.boot("search", "book.txt", BOOK);
		Phone.listed("e/");
		Phone.select("book.txt");
		Phone.paint();
	}

	/**
	 * Jumps to an absolute position through the go-to item, then repaints.
	 */
	static void goTo(int position) throws Exception {
		Phone.item(42);
		Phone.type("" + position);
		Phone.paint();
	}

	@Test
	public void job09Bookmarks() throws Exception {
		ReaderCanvas r = Phone.reader();
		// Bookmarks, then "Bookmarks" with none: the menu stays
		for (int k : new int[] {'#', -2, -2, -5}) Phone.key(k);
		assertEquals(2, Phone.field("mode"));
		Phone.key(-3);
		Phone.key(-3);
		int first = BOOK.indexOf("Line 10 ");
		goTo(first);
		Phone.item(45);
		assertEquals("Line 10 of the book.", ((TextBox) Phone.current()).getString());
		// An empty name stores nothing, a named mark is saved as position:name, and item 46 stores
		// the line text as the name without asking.
		Phone.type("");
		assertNull(Phone.prop("0.bm0"));
		Phone.item(45);
		Phone.type("Mark A");
		assertEquals(first + ":Mark A", Phone.prop("0.bm0"));
		goTo(BOOK.indexOf("Line 20 "));
		Phone.item(46);
		assertEquals(BOOK.indexOf("Line 20 ") + ":Line 20 of the book.", Phone.prop("0.bm1"));
		goTo(BOOK.indexOf("Line 30 "));
		Phone.item(46);
		Phone.item(47);
		assertEquals("Mark A|Line 20 of the book.|Line 30 of the book.|", Phone.rows());
		Phone.select("Mark A");
		assertEquals(first, r.position);
		// Deleting the second mark shifts the later one down from bm2 to bm1 and leaves no bm2.
		Phone.item(50);
		Phone.select("Line 20 of the book.");
		assertEquals("Mark A|Line 30 of the book.|", Phone.rows());
		assertEquals(BOOK.indexOf("Line 30 ") + ":Line 30 of the book.", Phone.prop("0.bm1"));
		assertNull(Phone.prop("0.bm2"));
		BookReaderMidlet.display.setCurrent(r);
		Phone.item(51);
		assertNull(Phone.prop("0.bm0"));
		assertNull(Phone.prop("0.bm1"));
	}

	@Test
	public void job10Search() throws Exception {
		ReaderCanvas r = Phone.reader();
		goTo(0);
		Phone.item(52);
		Phone.type("line 12");
		assertEquals(BOOK.indexOf("Line 12"), r.position);
		assertEquals("line 12", Phone.prop("lastsearch"));
		Phone.item(54);
		assertEquals(BOOK.indexOf("Line 120"), r.position);
		Phone.setProp("search_casesens", "t");
		Phone.item(52);
		Phone.type("line 12");
		assertEquals(UiStrings.notFoundTitle, Phone.current().getTitle());
		assertEquals(BOOK.indexOf("Line 120"), r.position);
		Phone.type("Line 12");
		assertEquals(BOOK.indexOf("Line 121"), r.position);
		Phone.setProp("search_casesens", null);
		int last;
		do {
			last = r.position;
			Phone.item(54);
		} while (r.position != last);
		assertEquals(BOOK.indexOf("Line 129"), last);
		Phone.setProp("search_wrap", "t");
		Phone.item(54);
		assertEquals(BOOK.indexOf("Line 12"), r.position);
		Phone.setProp("search_wrap", null);
		Phone.setProp("search_from0", "t");
		Phone.item(52);
		Phone.type("Line 1");
		assertEquals(BOOK.indexOf("Line 1"), r.position);
		Phone.setProp("search_from0", null);
		Phone.paint();
		Phone.item(53);
		assertEquals("Line 1 of the book.", ((TextBox) Phone.current()).getString());
		Phone.type("of the book.");
		assertEquals(BOOK.indexOf("of the book.", BOOK.indexOf("Line 1") + 1), r.position);
		// a char that the book's code page lacks
		Phone.item(52);
		Phone.type("Line \u0151");
		assertEquals(UiStrings.notFoundTitle, Phone.current().getTitle());
	}

	@Test
	public void job11WebSearch() throws Exception {
		final String[] asked = new String[1];
		// The listener keeps the reported message text, which should end with the template's %s
		// replaced by the query.
		Message.addListener((level, title, text, t) -> asked[0] = text);
		Phone.setProp("web_engine", "http://127.0.0.1:9/find?q=%s&x=1");
		Phone.item(58);
		Phone.type("fox");
		Phone.waitFor(() -> asked[0] != null);
		assertTrue(asked[0], asked[0].endsWith("http://127.0.0.1:9/find?q=fox&x=1"));
	}
}
