package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletAccess;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test harness: boots the MIDlet with MicroEmulator's windowless runner in this JVM (one per test
 * class, see the Surefire settings), on a memory card of the test's own under target/home.
 */
public class Phone {
	static File card;
	static Display display;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Writes the files (name, text pairs) to the card, then starts the MIDlet as the phone does. */
	static void boot(String test, String... files) throws Exception {
		File home = new File("target/home/" + test).getAbsoluteFile();
		// Removes what an earlier run left under this home.
		delete(home);
		card = new File(home, ".microemulator/filesystem/e");
		card.mkdirs();
		// ISO-8859-1 maps each char to one byte, so strings built by Fb2Test.fb2 are written as
		// the bytes they stand for.
		for (int i = 0; i < files.length; i += 2) write(files[i], files[i + 1].getBytes("ISO-8859-1"));
		// This is set before the emulator starts, since it looks for .microemulator under the
		// home.
		System.setProperty("user.home", home.getPath());
		new Thread(() -> Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
				"--appclassloader", "system", "unnamed.BookReaderMidlet"})).start();
		// bookList is set once the MIDlet has started, and display is read only after that.
		waitFor(() -> BookReaderMidlet.bookList != null);
		display = BookReaderMidlet.display;
	}

	/** Starts the MIDlet anew, as after a new start of the phone: statics as a fresh JVM has them. */
	static void restart() throws Exception {
		// The restart runs in the same JVM, so these statics keep their old values unless cleared
		// here.
		BookReaderMidlet.props = null;
		BookReaderMidlet.bookList = null;
		FileManager.entries = null;
		FileManager.currentPath = null;
		java.lang.reflect.Field list = FileManager.class.getDeclaredField("fileList");
		list.setAccessible(true);
		list.set(null, null);
		ResourceCache.instance = new ResourceCache();
		Method instance = Common.class.getDeclaredMethod("getInstance");
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		instance.setAccessible(true);
		start.setAccessible(true);
		// startMidlet is private in the emulator, so it is reached by reflection. null passes no
		// MIDletAccess.
		start.invoke(instance.invoke(null), BookReaderMidlet.class, null);
		waitFor(() -> BookReaderMidlet.bookList != null);
		display = BookReaderMidlet.display;
	}

	/** Exits through the menu item, as a user does, then starts anew. */
	static void exitAndRestart() throws Exception {
		// Code 1000 is no phone key. Bound to item 1, it exits as the menu does.
		setProp("codeverb.1000", "item.1");
		onPhone(() -> reader().keyPressed(1000));
		restart();
	}

	static void write(String name, byte[] data) throws Exception {
		File f = new File(card, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		if (list != null) for (File c : list) delete(c);
		f.delete();
	}

	static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			// The message names the screen, title and rows, so a hang shows where it stopped.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + current() + " " + BookReaderMidlet.bookList.getTitle() + ": " + rows());
			Thread.sleep(20);
		}
	}

	static Displayable current() throws Exception {
		return BookReaderMidlet.display.getCurrent();
	}

	static ReaderCanvas reader() {
		return BookReaderMidlet.instance.reader;
	}

	static Object hidden(Displayable d, String method) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(d);
	}

	/** Gives a command of the current screen to the listener the program set, as the phone does. */
	static void command(Command c) throws Exception {
		Displayable d = current();
		// SELECT_COMMAND is never among the screen's added commands, so it is let through without
		// the check.
		if (c != List.SELECT_COMMAND && !((Vector) hidden(d, "getCommands")).contains(c))
			throw new AssertionError(c.getLabel() + " is not on " + d);
		CommandListener l = (CommandListener) hidden(d, "getCommandListener");
		onPhone(() -> l.commandAction(c, d));
	}

	/** Gives a list command as the emulator's soft-key command menu does: before the list is back. */
	static void commandFromMenu(Command c) throws Exception {
		List list = BookReaderMidlet.bookList;
		// Another screen is shown first, so the list comes back through setCurrent as it does
		// after the soft-key menu.
		onPhone(() -> display.setCurrent(new List("", List.IMPLICIT)));
		onPhone(() -> {
			// setCurrent only asks for the change, so the listener runs in the same event before
			// the list is shown again.
			display.setCurrent(list);
			((CommandListener) hidden(list, "getCommandListener")).commandAction(c, list);
		});
	}

	/** Picks the row of the shared list whose first line is the name. */
	static void select(String name) throws Exception {
		highlight(name);
		command(List.SELECT_COMMAND);
	}

	/** Moves the selection of the shared list to the row whose first line is the name. */
	static void highlight(String name) throws Exception {
		List l = BookReaderMidlet.bookList;
		for (int i = 0; i < l.size(); i++) {
			// The '\n' added on both sides matches the whole first line: "a" does not match "ab"
			// but does match "a\n 2.090".
			if ((l.getString(i) + "\n").startsWith(name + "\n")) {
				l.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError(name + " not in " + rows());
	}

	/** Waits until the phone has carried out every screen change asked for so far. */
	static void settle() throws Exception {
		onPhone(() -> {});
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action on the phone's event thread, where keys, commands and paints are served. */
	static void onPhone(Action a) throws Exception {
		// done stays null until the action ends. "" marks success, otherwise it holds what was
		// thrown.
		final Object[] done = new Object[1];
		display.callSerially(() -> {
			try {
				a.run();
				done[0] = "";
			} catch (Throwable t) {
				done[0] = t;
			}
		});
		waitFor(() -> done[0] != null);
		if (done[0] instanceof Exception) throw (Exception) done[0];
		if (done[0] instanceof Error) throw (Error) done[0];
	}

	/** Waits until the shared list is shown under the title, its folder loaded. */
	static void listed(String title) throws Exception {
		Condition shown = () -> current() == BookReaderMidlet.bookList && BookReaderMidlet.bookList.isShown()
				&& title.equals(BookReaderMidlet.bookList.getTitle());
		// the title is set before the folder loads: it counts once no loading screen follows
		do {
			settle();
			waitFor(shown);
			settle();
		} while (!shown.holds());
	}

	/** Stores a prop on the phone's event thread, so no paint or key there loses a change made at the same time. */
	static void setProp(String name, String value) throws Exception {
		onPhone(() -> BookReaderMidlet.storeProp(name, value));
	}

	static String prop(String name) {
		return BookReaderMidlet.findProp(name);
	}

	/** Opens the book (a path under e/) from the file list, going there from the book on screen. */
	static ReaderCanvas open(String name) throws Exception {
		if (current() != BookReaderMidlet.bookList) item(11);
		String folder = "e/" + name.substring(0, name.lastIndexOf('/') + 1);
		settle();
		waitFor(() -> current() == BookReaderMidlet.bookList);
		if (!folder.equals(BookReaderMidlet.bookList.getTitle())) select(folder.equals("e/") ? ".." : "sub/");
		listed(folder);
		select(name.substring(name.lastIndexOf('/') + 1));
		paint();
		return reader();
	}

	/** A private field of the reader (int or boolean as 0/1), as the test observes its state. */
	static int field(String name) throws Exception {
		java.lang.reflect.Field f = ReaderCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		Object v = f.get(reader());
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	/** The icon state the menu shows for an item: 1/2 check box on/off, 3/4 radio button on/off. */
	static int itemState(int item) throws Exception {
		Method m = ReaderCanvas.class.getDeclaredMethod("getItemState", int.class);
		m.setAccessible(true);
		return (Integer) m.invoke(reader(), item);
	}

	/** Presses and releases a key on the reader, then waits until it has painted the result. */
	static void key(int code) throws Exception {
		// Press and release each wait for the event thread, and then the repaint is waited for
		// too.
		onPhone(() -> reader().keyPressed(code));
		onPhone(() -> reader().keyReleased(code));
		paint();
	}

	static void paint() throws Exception {
		reader().repaint();
		settle();
	}

	/** Runs a menu item through a key bound to it, as an assigned key does. */
	static void item(int n) throws Exception {
		// Overwrites any earlier binding of code 1000.
		setProp("codeverb.1000", "item." + n);
		key(1000);
	}

	/** Types the text into the text box on the screen and presses its Select command. */
	static void type(String text) throws Exception {
		// Waits until the requested text box is on screen before setting its text.
		settle();
		((TextBox) current()).setString(text);
		command(BookReaderMidlet.cmdSelect);
		settle();
	}

	/** The rows of the shared list, each followed by '|'. */
	static String rows() {
		List l = BookReaderMidlet.bookList;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++) sb.append(l.getString(i)).append('|');
		return sb.toString();
	}
}
