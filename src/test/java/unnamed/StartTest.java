/*
 * Boots with two text files, a data file and two folders, then checks the file browser: the start
 * listing and its commands, entering and leaving folders, a refresh after a new file, size and
 * text-only options, and an alert for a folder that vanished. The tests share one session in name
 * order.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: the start and the file browser. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		// a.txt holds 11 bytes, the size checked later.
		Phone.boot("start", "a.txt", "hello world", "sub/b.txt", "hello", "gone/c.txt", "x", "d.dat", "data");
	}

	@Test
	public void job01StartShowsDefaultFolderWithCommands() throws Exception {
		Phone.listed("e/");
		// ".." comes first and folders come before files; the regex accepts either order within
		// each group.
		assertTrue(Phone.rows(), Phone.rows().matches("\\.\\.\\|(gone/\\|sub/|sub/\\|gone/)\\|(a\\.txt\\|d\\.dat|d\\.dat\\|a\\.txt)\\|"));
		Vector labels = new Vector();
		for (Object c : (Vector) Phone.hidden(BookReaderMidlet.bookList, "getCommands")) labels.add(((Command) c).getLabel());
		assertTrue(labels.toString(), labels.contains("Menu") && labels.contains("Exit") && labels.contains("Reset") && labels.contains("Delete"));
	}

	@Test
	public void job02BrowseEntersGoesUpAndRefreshes() throws Exception {
		Phone.select("sub/");
		Phone.listed("e/sub/");
		assertEquals("..|b.txt|", Phone.rows());
		Phone.select("..");
		Phone.listed("e/");
		Phone.select("..");
		Phone.listed(UiStrings.ROOTS);
		assertEquals("e/|", Phone.rows());
		Phone.select("e/");
		Phone.listed("e/");
		Phone.write("later.txt", "new".getBytes());
		// The listing stays as it was until Reset rebuilds it, so the later file appears only
		// then.
		assertFalse(Phone.rows().contains("later.txt"));
		Phone.commandFromMenu(BookReaderMidlet.cmdReset);
		Phone.listed("e/");
		assertTrue(Phone.rows().contains("later.txt"));
	}

	@Test
	public void job02BrowseSizesAndTextOnly() throws Exception {
		Phone.setProp("listexinfo", "t");
		Phone.setProp("fs_showsizes", "t");
		Phone.command(BookReaderMidlet.cmdReset);
		Phone.listed("e/");
		assertTrue(Phone.rows().contains("a.txt\n 11 B|"));
		Phone.setProp("fs_txtonly", "t");
		Phone.command(BookReaderMidlet.cmdReset);
		Phone.listed("e/");
		assertTrue(!Phone.rows().contains("d.dat"));
	}

	@Test
	public void job02FolderThatCannotBeListedGivesErrorAlert() throws Exception {
		// The folder is removed after it was listed, so selecting it fails and an alert with that
		// title appears.
		Phone.delete(new File(Phone.card, "gone"));
		Phone.select("gone/");
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals("FM.fillDirectoryView", ((Alert) Phone.current()).getTitle());
	}
}
