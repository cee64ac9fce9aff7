/*
 * Drives the reader's menu and its settings through keys and bound items on one 400-line book,
 * checking the private mode and menu fields and the props that each choice stores. The methods run
 * in name order, each starting from the menu state the last one left. jobZ14 sorts after every
 * "job1" name, so the idle exit, which ends the program, runs last.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.DeviceControl;

/** Jobs 6, 13, 14, 15, 16 and 17: the menu and its settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * These are values of the reader's private mode field: reading, menu and popup.
	 */
	static final int READING = 0, MENU = 2, POPUP = 3;
	/**
	 * These are the key codes that the reader treats as the direction keys and fire.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void start() throws Exception {
		Phone.boot("menu", "book.txt", ReadTest.text(400));
		Phone.listed("e/");
		Phone.select("book.txt");
		Phone.paint();
	}

	static void keys(int... codes) throws Exception {
		for (int k : codes) Phone.key(k);
	}

	/** Runs the item and checks the value it leaves in the prop. */
	static void pick(int item, String name, String value) throws Exception {
		Phone.item(item);
		assertEquals(value, Phone.prop(name));
	}

	@Test
	public void job06Menu() throws Exception {
		keys(FIRE);
		assertEquals(MENU, Phone.field("mode"));
		// UP on the first row wraps around to the last one, row 16.
		keys(UP);
		assertEquals(16, Phone.field("menuSelection"));
		// Three DOWN presses from row 16 wrap through 0 and 1 to row 2, and FIRE there opens
		// submenu 1.
		keys(DOWN, DOWN, DOWN, FIRE);
		assertEquals(1, Phone.field("menuIndex"));
		keys(LEFT);
		assertEquals(0, Phone.field("menuIndex"));
		// Going LEFT out of a submenu selects the row it was opened from.
		assertEquals(2, Phone.field("menuSelection"));
		keys(LEFT);
		assertEquals(READING, Phone.field("mode"));
		keys(FIRE, '3', DOWN, DOWN, DOWN, RIGHT);
		assertEquals(9, Phone.field("menuIndex"));
		assertEquals("t", Phone.prop("search_casesens"));
		// Item state 1 is a checked box, matching the "t" just stored in search_casesens.
		assertEquals(1, Phone.itemState(55));
		keys(RIGHT);
		assertNull(Phone.prop("search_casesens"));
		assertEquals(2, Phone.itemState(55));
		keys(LEFT, LEFT);
		// Key code 1002 is bound to "selectlast", which reopens the last submenu (9) at row 3.
		Phone.setProp("codeverb.1002", "selectlast");
		keys(1002);
		assertEquals(9, Phone.field("menuIndex"));
		assertEquals(3, Phone.field("menuSelection"));
		keys(LEFT, LEFT);
		pick(88, "sbpos", "2");
		// Items 88 and 86 are radio buttons for sbpos: selecting 88 turns it on (3) and 86 off
		// (4).
		assertEquals(3, Phone.itemState(88));
		assertEquals(4, Phone.itemState(86));
		pick(86, "sbpos", "0");
		Phone.item(61);
		Phone.type("40");
		assertEquals("40", Phone.prop("viblen"));
	}

	@Test
	public void job13Fonts() throws Exception {
		// Item 103 stores 1 and then 0 in "0.font", and item 102 stores 2.
		pick(103, "0.font", "1");
		Phone.item(102);
		pick(102, "0.font", "2");
		pick(103, "0.font", "0");
		// Each run of item 104 steps f_size.0 through 16, 8 and then 0.
		pick(104, "f_size.0", "16");
		pick(104, "f_size.0", "8");
		pick(104, "f_size.0", "0");
		Phone.item(105);
		Phone.item(105);
		pick(106, "f_intlin.0", "1");
		// An interline value of 1 makes lineSpacing exactly one pixel more than glyphHeight.
		assertEquals(Phone.reader().layout.glyphHeight + 1, Phone.reader().layout.lineSpacing);
		// Each check item from 107 to 110 is run twice, so it ends off (state 2) as it began.
		for (int item = 107; item <= 110; item++) {
			Phone.item(item);
			assertEquals(1, Phone.itemState(item));
			Phone.item(item);
			assertEquals(2, Phone.itemState(item));
		}
		pick(109, "f_bold.0", "t");
		// Settings, Font, Font options, then font for menu and font for text
		keys(FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT);
		assertEquals("1", Phone.prop("menufont"));
		keys(UP, RIGHT);
		assertNull(Phone.prop("menufont"));
		keys(LEFT, LEFT, LEFT, LEFT);
		assertEquals("0", Phone.prop("0.font"));
	}

	@Test
	public void job14Light() throws Exception {
		// With idlemode at 1, the light level is 0.
		pick(69, "idlemode", "1");
		assertEquals(0, DeviceControl.lightLevel);
		pick(69, "idlemode", "2");
		pick(69, "idlemode", "0");
		pick(74, "blint", "30");
		// A blint of 30 sets the light level to 30 and turns its radio button on.
		assertEquals(30, DeviceControl.lightLevel);
		assertEquals(3, Phone.itemState(74));
		assertEquals(4, Phone.itemState(80));
		Phone.item(70);
		// Item 70 sets the light level to 0.
		assertEquals(0, DeviceControl.lightLevel);
		Phone.item(74);
		Phone.setProp("idle_action", "");
		// An idle time of 0 makes the idle action start at once; an empty action still lets the
		// light fall to 0.
		Phone.setProp("idle_time", "0");
		Phone.waitFor(() -> DeviceControl.lightLevel == 0);
		Phone.setProp("idle_action", null);
	}

	@Test
	public void job15AutoScroll() throws Exception {
		Phone.item(130);
		// Item 130 starts scrolling with an 11000 ms interval. Two runs of item 129 then give
		// 11000 - 2 * 1000 = 9000.
		assertEquals(11000, Phone.field("autoScrollInterval"));
		assertEquals(1, Phone.field("autoScrolling"));
		Phone.item(129);
		Phone.item(129);
		assertEquals(9000, Phone.field("autoScrollInterval"));
		Phone.item(128);
		assertEquals(0, Phone.field("autoScrolling"));
		Phone.item(131);
		// After 1000 is typed as the interval, item 129 leaves it at 1000 rather than 0.
		Phone.type("1000");
		Phone.item(129);
		assertEquals(1000, Phone.field("autoScrollInterval"));
		Phone.item(133);
		assertEquals(1, Phone.field("autoScrollType"));
		Phone.item(134);
		assertEquals(2, Phone.field("autoScrollType"));
		Phone.item(132);
		assertEquals(0, Phone.field("autoScrollType"));
		int from = Phone.reader().position;
		// Type 0 scrolling moves the position forward within waitFor's ten seconds.
		Phone.waitFor(() -> Phone.reader().position > from);
		Phone.item(128);
		assertEquals(0, Phone.field("autoScrolling"));
	}

	@Test
	public void job17KeyAssignment() throws Exception {
		// This path opens key assignment, where '9' opens the popup and '#' takes item 9, the key
		// lock.
		keys(FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE, '9');
		assertEquals(POPUP, Phone.field("mode"));
		keys('#');
		assertEquals("item.9", Phone.prop("keyverb.11"));
		// Before a key gets a new verb, its old one is kept under "origkey.", here "none".
		assertEquals("none", Phone.prop("origkey.keyverb.11"));
		Phone.item(149);
		keys(DOWN);
		// No original is saved for DOWN after item 149.
		assertNull(Phone.prop("origkey.keyverb.16"));
		keys(-6);
		assertEquals("up", Phone.prop("codeverb.-6"));
		// The soft key -6 gets "up", and its original "select" is saved.
		assertEquals("select", Phone.prop("origkey.codeverb.-6"));
		Phone.item(158);
		String map = ((Alert) Phone.current()).getString();
		// Item 158 lists every assignment, quoting names for keys and giving "code" for raw codes.
		assertTrue(map, map.contains("'#'=Lock keys") && map.contains("'DOWN'=page down") && map.contains("code -6=line up"));
		BookReaderMidlet.display.setCurrent(Phone.reader());
		// Item 141 puts back each saved original and removes the "origkey." props.
		Phone.item(141);
		assertNull(Phone.prop("keyverb.11"));
		assertEquals("select", Phone.prop("codeverb.-6"));
		assertNull(Phone.prop("origkey.codeverb.-6"));
		Phone.item(159);
		keys('5');
		assertEquals(POPUP, Phone.field("mode"));
		// Item 159 is a key test: '5' shows its code, 53, in the popup text, and '#' leaves it.
		assertTrue(new String(Phone.reader().inputBuffer, "ISO-8859-1").contains(UiStrings.keyCodeText + "53"));
		keys('#');
		assertEquals(READING, Phone.field("mode"));
	}

	@Test
	public void job16KeyLockAndPin() throws Exception {
		Phone.item(9);
		assertEquals(POPUP, Phone.field("mode"));
		// Only 1, 2, 3 unlocks the keys; a wrong digit keeps the popup.
		keys('1', '2', '5', '3');
		assertEquals(POPUP, Phone.field("mode"));
		keys('1', '2', '3');
		assertEquals(READING, Phone.field("mode"));
		Phone.setProp("pwd", "4321");
		Phone.item(9);
		keys('1', '2', '3');
		// With pwd set, unlocking asks for the PIN in a text box, and the right PIN brings the
		// reader back.
		Phone.type("4321");
		assertSame(Phone.reader(), Phone.current());
		Phone.item(9);
		keys('1', '2', '3');
		Phone.type("1111");
		// a wrong PIN clears the box, which stays (MicroEmulator's TextBox keeps no ticker)
		assertEquals("", ((TextBox) Phone.current()).getString());
		Phone.type("4321");
		assertSame(Phone.reader(), Phone.current());
		Phone.setProp("codeverb.1000", "item.1");
		// Key 1000 runs item 1, which exits. After the restart the PIN is asked again, and then
		// book 0 reopens.
		Phone.onPhone(() -> Phone.reader().keyPressed(1000));
		Phone.restart();
		Phone.type("4321");
		assertEquals("0.", Phone.reader().bookKey);
	}

	@Test
	public void jobZ14IdleExit() throws Exception {
		assertNotNull(BookReaderMidlet.recordStore);
		// The exit action closes the program's record store, which sets the static field to null.
		Phone.setProp("idle_action", "exit");
		Phone.waitFor(() -> BookReaderMidlet.recordStore == null);
	}
}
