/*
 * Checks the folder listing that is kept in the "fs_cache" record store once cachefs is set. After
 * a restart the list comes from the cache, so a file written on the card meanwhile stays hidden
 * until the Reset command reads the folder again. Files that the program writes itself, such as a
 * conversion's output, do reach the cached list.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 25: folder listings kept in the record store "fs_cache". */
public class CacheTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.boot("cache", "a.txt", "first book\n", "c.fb2", Fb2Test.fb2("UTF-8", "Text"));
		Phone.listed("e/");
	}

	@Test
	public void job25FolderCache() throws Exception {
		Phone.setProp("cachefs", "t");
		Phone.setProp("fb2_noask", "t");
		Phone.exitAndRestart();
		Phone.listed("e/");
		Phone.write("new.txt", "x".getBytes());
		Phone.exitAndRestart();
		Phone.listed("e/");
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("fs_cache"));
		// new.txt was written while the program was stopped, so its absence shows that these rows
		// came from the cache.
		assertEquals("..|a.txt|c.fb2|", Phone.rows());
		Phone.command(BookReaderMidlet.cmdReset);
		Phone.listed("e/");
		assertTrue(Phone.rows().contains("new.txt"));
		Phone.select("a.txt");
		Phone.item(11);
		Phone.listed("e/");
		Phone.highlight("new.txt");
		Phone.command(BookReaderMidlet.cmdDelete);
		Phone.settle();
		Phone.command(BookReaderMidlet.cmdDelete);
		Phone.listed("e/");
		Phone.select("c.fb2");
		Fb2Test.converted();
		Phone.write("later.txt", "x".getBytes());
		Phone.exitAndRestart();
		Phone.item(11);
		Phone.listed("e/");
		// The conversion's c.props and c.txt are listed, but later.txt, written on the card before
		// the restart, is not.
		assertEquals("..|a.txt|c.fb2|c.props|c.txt|", Phone.rows());
	}
}
