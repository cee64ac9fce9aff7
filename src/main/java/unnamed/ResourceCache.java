/*
 * Keeps a persistent text index of known paths so that directory listings can be answered without
 * the file system. index is made of lines, each opened by a line break: directory paths ending in
 * '/', full file and subdirectory paths, and "fc:"+dir lines marking a directory whose listing is
 * complete. openStore and flushStore move entries and index to and from record 1 of "fs_cache".
 * ensureCached and putDirectory add listings, removeFile and removeEntries drop lines, and
 * listDirectory reads them back sorted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Caches directory listings in a record store
public final class ResourceCache {

	static ResourceCache instance = new ResourceCache();
	public static boolean enabled = true;
 
	String[] entries;
	RecordStore store;
	String index;
	private String dirCache = null;
	private String skipPrefixes;

	public final String [] getEntries() {
		return entries;
	}

	public final void setEntries(String [] entries) {
		this.entries = entries;
	}

	/**
	 * Record 1 holds a short count, that many UTF entries, then the index as UTF; an empty store
	 * starts with an index of one line break.
	 */
	public final void openStore() {
		if (store == null)
			try {
				store = RecordStore.openRecordStore("fs_cache", true);
				if (store.getNumRecords() > 0) {
					byte[] data = store.getRecord(1);
					DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
					short len = is.readShort();
					entries = new String[len];
					for (short i=0; i<len; i++)
						entries[i] = is.readUTF();
					index = is.readUTF();
					is.close();
				} else {
					index = "\n";
					entries = null;
				}

			} catch (Exception ex) {
			}
	}

	/**
	 * Writes the layout that openStore reads; after done closes the store, flushes do nothing
	 * until openStore runs again.
	 */
	public final void flushStore(boolean done) {
		if (store != null)
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeShort(entries.length);
				for (int i=0; i<entries.length; i++)
					dos.writeUTF(entries[i]);
				dos.writeUTF(index);
				byte[] rec = bos.toByteArray();
				if (store.getNumRecords() == 0)
					store.addRecord(rec, 0, rec.length);
				else
					store.setRecord(1, rec, 0, rec.length);
				if (done) {
					try {
						store.closeRecordStore();
					} finally {
						store = null;
					}
				}
			} catch (Exception ex) {
			}
	}
	
	public final void deleteStore() throws RecordStoreException {
		try {		
			if (store != null) {
				try {
					store.closeRecordStore();
				} finally {
					store = null;
				}
			}
			RecordStore.deleteRecordStore("fs_cache");
		} catch (Exception ex) {
		}
	}
		


	/**
	 * When resetDirs(true) has turned listing on, each directory is listed at most once per reset,
	 * because it enters dirCache before listing. Directories under a prefix in skipPrefixes are
	 * skipped, and a directory whose listing throws becomes such a prefix. The result only says
	 * whether fullName is a line in index.
	 */
	public final boolean ensureCached(String fullName) throws IOException {

		if (dirCache != null) {
			String dir = fullName.substring(0, fullName.lastIndexOf('/')+1);
			if (dirCache.indexOf('\n' + dir + '\n') < 0) {
				dirCache += dir + '\n';
				if (skipPrefixes != null) {
					for (int i = 0, j; (j = skipPrefixes.indexOf('\n', i)) != -1; i = j + 1) {
						if (dir.startsWith(skipPrefixes.substring(i, j)))
							return false;
					}
				}
				try {
					putDirectory(dir, FileUtils.listFiles(dir), true);
				} catch (IOException ioe) {
					if (skipPrefixes == null) skipPrefixes = "";
					skipPrefixes += dir + '\n';
					return false;
				}
			}
		}

		if (index.indexOf('\n' + fullName + '\n') >= 0) return true;
		return false;
	}

	public final void resetDirs(boolean reenable) {
		skipPrefixes = null;
		// A false reenable turns off listing in ensureCached; true starts a fresh set of visited
		// directories.
		dirCache = reenable ? "\n" : null;
	}

	/**
	 * Adds fullName only when its directory has an fc: marker; names without '/' and names already
	 * indexed are left alone.
	 */
	public final void cacheFile(String fullName) throws IOException {
		if (ensureCached(fullName)) return;
		int i = fullName.lastIndexOf('/');
		if (i > -1) {
			if (!isDirCached(fullName.substring(0, i+1))) return;
			index += fullName + '\n';
		}
	}

	private boolean isDirCached(String dir) {
		if (index.indexOf("\nfc:" + dir + '\n') > -1) return true;
		return false;
	}

	/**
	 * With updateLinearList the index is rebuilt. Lines under path are dropped, except deeper ones
	 * whose first component below path is still in files; then path, its marker and one line per
	 * file are appended. For path "/a/" and files {"b/"}, "/a/b/c.txt" and "fc:/a/b/" stay, while
	 * "/a/x.txt" goes and "/a/b/" is re-added. name != oldName holds only when "fc:" was stripped.
	 */
	public final String putDirectory(String path, String [] files, boolean updateLinearList) {
		if (updateLinearList) {
			StringBuffer newIndex = new StringBuffer();
			newIndex.append('\n');
			for (int i = 1, j; (j = index.indexOf('\n', i)) > -1; i = j + 1) {
				boolean use = true;
				String name = index.substring(i, j);
				String oldName = name;
				if (name.startsWith("fc:"))
					name = name.substring(3);
				if (name.startsWith(path)) {
					use = false;
					if (!name.equals(path)) {
						int len = path.length();
						int k = name.indexOf('/', len);
						if (k != -1 && (k != name.length() - 1 || name != oldName)) {
							String part = name.substring(len, k + 1);
							for (int n = 0; n < files.length; n++)
								if (files[n].equals(part)) {
									use = true;
									break;
								}
						}
					}
				}
				if (use)
					newIndex.append(oldName).append('\n');
			}
			newIndex.append(path).append('\n');
			newIndex.append("fc:").append(path).append('\n');
			for (int i = 0; i < files.length; i++) {
				newIndex.append(path).append(files[i])
						.append('\n');
			}
			return index = newIndex.toString();
		} else {
			StringBuffer lines = new StringBuffer();
			for (int i = 0; i < files.length; i++) {
				lines.append(path).append(files[i]).append('\n');
			}
			removeEntries(path, true);		
			index += path+"\nfc:"+path+"\n"+lines;
			return null;
		}
	}

	public final void removeFile(String fullName) {
		int i;
		// The index begins with '\n', so a real match is at index 0 or later.
		if ((i = index.indexOf('\n'+fullName+'\n')) >= 0)
			index = index.substring(0, i) + index.substring(i+fullName.length()+1);
	}

	/**
	 * Two passes, over marker lines and then over plain lines starting with path. With all, each
	 * such line goes; otherwise only lines whose first '/' after path is absent or ends the line.
	 * k > j means that slash lies on a later line.
	 */
	public final void removeEntries(String path, boolean all) {
		int i;
		int prev = 0;
		while ((i = index.indexOf("\nfc:"+path, prev)) > -1) {
			int j = index.indexOf('\n', i+1);
			boolean del;
			if (!all) {
				int k;
				del =
					(k = index.indexOf('/', i+path.length()+4)) == -1 ||
					k > j || k == j - 1;
			} else del = true;
			if (del)
				index = index.substring(0, i) + index.substring(j);
			else
				prev = j;
		}
		prev = 0;
		while ((i = index.indexOf('\n'+path, prev)) > -1) {
			int j = index.indexOf('\n', i+1);
			boolean del;
			if (!all) {
				int k;
				del =
					(k = index.indexOf('/', i+path.length()+1)) == -1 ||
					k > j || k == j - 1;
			} else del = true;
			if (del)
				index = index.substring(0, i) + index.substring(j);
			else
				prev = j;
		}
	}

	/**
	 * Returns null unless path has a marker. Collects direct children and insertion-sorts them
	 * case-insensitively: lines "/a/X.txt", "/a/b/" and "/a/b/c" give {"b/", "X.txt"}.
	 */
	public final String [] listDirectory(String path) {
		int i, j;
		if (!isDirCached(path))
			return null;
		Vector vector = new Vector();
		for (i = 0; (i = index.indexOf("\n" + path, i)) > -1; i = j) {
			j = index.indexOf('\n', i+1);
			if (i + path.length() + 1 == j)
				continue;
			String name;
			int k;
			if (((k = (name = index.substring(i+path.length()+1, j)).indexOf('/')) != -1)
					&& k != name.length() - 1)
				continue;
			for (k = 0; k < vector.size(); k++) {
				if (name.toLowerCase().compareTo(
							((String) vector.elementAt(k)).toLowerCase()) >= 0)
					continue;
				else
					break;
			}
			if (k < vector.size())
				vector.insertElementAt(name, k);
			else
				vector.addElement(name);
		}
		String [] result = new String [vector.size()];
		vector.copyInto(result);
		return result;
	}

}
