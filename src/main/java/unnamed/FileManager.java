/*
 * Browses storage for the reader: it lists roots and folders into the midlet's shared List, with
 * the pseudo-path "jb" standing for the book list, and turns a selected file into a book key for
 * the caller. Slow work is queued as a task code plus pendingPath and done by run() on a new
 * thread: folder listing (AT_LOADDIR), FB2-to-text conversion (AT_CONVERT) and deletion
 * (AT_DELETE); the confirmation and FB2 option forms feed it through commandAction. Books live in
 * props as numbered key groups linked both ways to their files, which updateBookList compacts and
 * importFileList and exportFileList move to and from text files. It also loads the byte remap
 * table and the 8-bit encoding tables from JAR resources.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * One shared instance is both the worker thread body and the command listener for the confirmation
 * and FB2 forms. All state is static, so only one task can wait at a time, and queuing another
 * before run() reads pendingAction overwrites the first.
 */
public final class FileManager implements Runnable, CommandListener {
    /**
     * The midlet's shared List, captured in loadIcons; folder rows, the book list and the encoding
     * names from fillEncodingChoice all go through this same List, so every view rewrites or trims
     * it.
     */
    private static List fileList;
    /**
     * Set by loadEntries when prop "0.0" exists and "0.file" does not; when true the roots view
     * gets the book-list entry at index 0, which handleCommand relies on.
     */
    static boolean bookListEnabled;
    /**
     * null while the roots are shown, the literal "jb" in the book list, otherwise the listed
     * folder ending in '/', since it comes from openPath's parent or a folder row name;
     * handleCommand prefixes row names with it to build full paths.
     */
    static String currentPath;

    // Cached icons (loaded from JAR resources)
    private static Image folderIcon;
    private static Image fb2Icon;
    private static Image unknownIcon;
    private static Image completeIcon;
    private static Image touchedIcon;
    private static Image fileIcon;

    /**
     * Root names, with UiStrings.BOOKS at index 0 when bookListEnabled; null until loadEntries
     * runs, and again after a Reset at the roots.
     */
    static String[] entries = null; // Disk root entries
    /**
     * 256-entry byte remap read from the /charreplace resource; stays null when the resource is
     * absent, and charTableLoaded keeps the lookup from being repeated.
     */
    static byte[] charTable = null;
    static boolean charTableLoaded = false;

    // Async task state
    private static int pendingAction = 0;
    /**
     * Non-null only while convertFb2 runs; cmdBack calls finish() on it, and otherwise Back just
     * returns to the list.
     */
    private static BookWriter converter;
    /**
     * Path for the queued task: the folder for AT_LOADDIR, the source file for AT_CONVERT (set by
     * showFb2Options), the file for AT_DELETE (read back from the confirmation form).
     */
    private static String pendingPath;
    private static String pendingName; // File name to select after AT_LOADDIR

    /**
     * Bits 1, 2 and 4 are rebuilt from the FB2 form's choices on each Select and passed to
     * BookWriter.convert; bit 4 also decides in convertFb2 whether the source is removed.
     */
    private static int conversionFlags; // Conversion options

    /**
     * Task codes read by run(); pendingAction 0 means nothing is queued.
     */
    private static final int AT_LOADDIR = 1;
    private static final int AT_CONVERT = 2;
    private static final int AT_DELETE = 3;

    static FileManager instance = new FileManager();

    // Raw encoding list: \n-separated lines with comma-separated aliases.
    // null = not yet loaded. Used by fillEncodingChoice() and loadEncoding().
    public static String encodingNames;

    /**
     * Builds the roots list once: the cache is asked first, the disk listing is the fallback, and
     * the plain list is stored back into the cache.
     */
    private static void loadEntries() {
        if (entries == null) {
            // null = no cached entries
            if (ResourceCache.enabled)
                entries = ResourceCache.instance.getEntries();
            if (entries == null)
                entries = FileUtils.listRoots();
            if (ResourceCache.enabled)
                ResourceCache.instance.setEntries(entries);

            // The book-list flag is recomputed only here, so prop changes show only after entries
            // is reset.
            bookListEnabled = BookReaderMidlet
                    .findProp("0.0") != null
                    && BookReaderMidlet.findProp("0.file") == null;

            // Without the book list the plain roots are used as they are.
            if (!bookListEnabled)
                return;
            // Insert book list entry as first root
            String[] copy = new String[entries.length + 1];
            // The copy is shifted by one so index 0 holds the book-list entry; two roots become
            // three entries. The cache already holds the plain roots, so a cached list never
            // contains this entry and it is added once per load.
            System.arraycopy(entries, 0, copy, 1, entries.length);
            copy[0] = UiStrings.BOOKS;
            entries = copy;
        }
    }

    /**
     * Loads the icons once; fileList is assigned last and doubles as the loaded flag.
     */
    public static void loadIcons() {
        if (fileList == null) {
            folderIcon = BookReaderMidlet.tryLoadImage("/fm-folder.png");
            fileIcon = BookReaderMidlet.tryLoadImage("/fm-file.png");
            touchedIcon = BookReaderMidlet.tryLoadImage("/fm-file-touched.png");
            completeIcon = BookReaderMidlet.tryLoadImage("/fm-file-complete.png");
            fb2Icon = BookReaderMidlet.tryLoadImage("/fm-fb2.png");
            unknownIcon = BookReaderMidlet.tryLoadImage("/fm-unknown.png");
            fileList = BookReaderMidlet.bookList;
        }
    }

    /**
     * Uses the fs_libfolder prop when set, otherwise the last root entry; since the book-list
     * entry sits at the front, it is chosen only when it is the sole entry. Needs at least one
     * entry.
     */
    public static String getDefaultFolder() {
        String s;
        if ((s = BookReaderMidlet.findProp("fs_libfolder")) == null) {
            loadEntries();
            s = entries[entries.length - 1];
        }
        return s;
    }

    /**
     * Reads and clears pendingAction first so the next task can be queued, then does exactly one
     * of the three tasks; any other value does nothing.
     */
    public final void run() {
        int task = pendingAction;
        pendingAction = 0;

        if (task == AT_DELETE)
        {
            // Async file deletion
            try {
                // Opened with the same true flag convertFb2 passes when it means to delete a
                // source; the connection is closed in the finally even when delete() throws.
                FileConnection c = FileUtils.openFile(pendingPath, true);
                try {
                    c.delete();
                } finally {
                    c.close();
                }

                // Remove from list and select next item
                int idx = fileList.getSelectedIndex();
                // Assumes the selected row is still the confirmed file, since the confirmation was
                // built from it; if the last row went, the new last row is selected.
                fileList.delete(idx);
                if (idx >= fileList.size())
                    fileList.setSelectedIndex(fileList.size() - 1, true);

                // Remove the deleted file from ResourceCache
                if (ResourceCache.enabled)
                    ResourceCache.instance.removeFile(pendingPath);

                BookReaderMidlet.display.setCurrent(fileList);
            } catch (Exception e) {
                // showError builds its text from lastOperation, so it is set to the Delete label
                // before reporting.
                FileUtils.lastOperation = BookReaderMidlet.cmdDelete.getLabel();
                showError(pendingPath, e, fileList);
            }
            return;
        }

        if (task == AT_CONVERT)
        {
            try {
                // The elapsed time, covering conversion and opening the book, ends up as the list
                // title.
                long startTime = System.currentTimeMillis();
                String txtPath = convertFb2(pendingPath);
                BookReaderMidlet.display.setCurrent(fileList);
                if (txtPath != null) {
                    // getBookId registers the new .txt, loading the .props convertFb2 wrote beside
                    // it, and returns the key; openBook gets the key with a trailing dot, e.g.
                    // "3.".
                    BookReaderMidlet.instance.reader.openBook(getBookId(txtPath) + ".");
                    BookReaderMidlet.display.setCurrent(BookReaderMidlet.instance.reader);
                }
                fileList.setTitle(System.currentTimeMillis()-startTime + " ms");
            } catch (IllegalStateException e) {
                FileUtils.lastOperation = UiStrings.CONVERT_ABORTED;
                showError(UiStrings.FB2_CONVERT, null, fileList);
            } catch (IOException e) {
                showError(UiStrings.FB2_CONVERT, e, fileList);
            }
            return;
        }

        if (task == AT_LOADDIR)
        {
            // Copied before the slow listing so later writes to pendingPath cannot change which
            // path is committed or evicted.
            String requestedPath = pendingPath;
            try {
                fillDirectoryView(requestedPath, pendingName);
                BookReaderMidlet.setMode(ReaderCanvas.BOOKMODE_FILELIST);
                // Committed only after the rows are filled, so on failure currentPath still names
                // the previous view.
                currentPath = requestedPath;
            } catch (IOException e) {
                showError("FM.fillDirectoryView", e, fileList);
                // Invalidate stale cache entry so
                // retry goes directly to disk
                if (ResourceCache.enabled)
                    ResourceCache.instance.removeEntries(requestedPath, true);
                // If we're still at the requested path, fall back to roots
                if (currentPath != null && currentPath.equals(requestedPath))
                    openFolder(null, null);
            }
        }
    }

    /**
     * Shows a busy form, queues AT_LOADDIR for path and starts the worker; callers set pendingName
     * first because run() reads it along with the path.
     */
    private static void startLoading(String path) {
        BookReaderMidlet.display.setCurrent(new Form(UiStrings.LOADING, new Item[]{new ImageItem("",
                BookReaderMidlet.iconBusy, Item.LAYOUT_CENTER, "")}));
        pendingAction = AT_LOADDIR;
        pendingPath = path;
        // Started once the loading form is on the screen: the phone shows an error alert at once,
        // and a form still waiting to be shown would cover it.
        BookReaderMidlet.display.callSerially(new Runnable() {
            public void run() {
                new Thread(instance).start();
            }
        });
    }

    /**
     * Normalises path and splits it into a folder to list and an entry to select. "/a//b/" becomes
     * "/a//b/.", then "/a/b/.", giving folder "/a/b/" and name ".", which matches no row, so the
     * default selection applies; "/a/book.txt" lists "/a/" with book.txt selected; a bare "book"
     * opens the book list.
     */
    public static void openPath(String path) {
        BookReaderMidlet.setMode(ReaderCanvas.BOOKMODE_FILELIST);
        loadEntries();
        loadIcons();

        // Expand bare directory or append /. so lastIndexOf('/')
        // correctly splits parent path from target name.
        if (path == null)
            path = getDefaultFolder() + "/.";
        else if (path.endsWith("/"))
            path = path + ".";

        // Collapse consecutive slashes
        StringBuffer sb = new StringBuffer(path);
        // slash records whether the previous kept character was '/'; i-- re-examines the same
        // index after a deletion, so a run of any length shrinks to one slash.
        boolean slash = false;
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '/') {
                if (slash)
                    sb.deleteCharAt(i--);
                else
                    slash = true;
            } else
                slash = false;
        }
        path = sb.toString();

        // Split into parent directory and target name
        String searchName = path;
        int pos = searchName.lastIndexOf('/');
        String parentPath;
        if (pos == -1) {
            // Bare name with no slash - list books
            parentPath = "jb";
        } else {
            // The parent keeps its trailing slash, so row names can be appended to it directly.
            parentPath = searchName.substring(0, pos + 1);
            searchName = searchName.substring(pos + 1);
        }
        openFolder(parentPath, searchName);
    }

    // Strip trailing component from path.
    // Returns null if the last slash is at index 0 or 1.
    public static String getParentPath(String path) {
        // "/a/b" gives "/a" and "/a/b/" gives "/a/b" (only the slash goes); "/a" gives null since
        // pos is 0. A null path stays null.
        if (path != null) {
            int pos = path.lastIndexOf('/');
            if (pos > 1)
                path = path.substring(0, pos);
            else
                path = null;
        }
        return path;
    }

    /**
     * Adds '/' only when dir lacks one: ("a", "b") and ("a/", "b") both give "a/b". dir must not
     * be null.
     */
    public static String joinPath(String dir, String file) {
        StringBuffer sb = new StringBuffer(dir);
        if (!dir.endsWith("/"))
            sb.append('/');
        sb.append(file);
        return sb.toString();
    }

    /**
     * null lists the roots, "jb" fills the book list at once on this thread, anything else is
     * listed on the worker thread. The "jb" test compares references, so only the literal passed
     * by openPath and handleCommand selects the book list.
     */
    private static void openFolder(String path, String fileName) {
        if (path == null)
            fileList.setTitle(UiStrings.ROOTS);
        else if (path == "jb") {
            currentPath = path;
            // refreshBooks fills the list; ".." then goes to row 0, so book n sits at row n+1 (see
            // resolveBookKey), and the first book, if any, is selected.
            BookReaderMidlet.instance
                    .refreshBooks(true, fileName);
            fileList.insert(0, "..", folderIcon);
            fileList.setTitle(UiStrings.BOOKS);
            if (fileList.size() > 1)
                fileList.setSelectedIndex(1, true);
            return;
        } else
            fileList.setTitle(path);
        // Read by run() as the row to select once the listing is done.
        pendingName = fileName;
        startLoading(path);
    }

    /**
     * Fills fileList in place: setListItem writes rows by index and leftovers are deleted at the
     * end, so the list is never cleared first. A ".." row comes first except at the roots, then
     * folders (names ending '/') in pass 0 and files in pass 1, in listing order within each pass.
     */
    private static void fillDirectoryView(String path,
                                           String selName) throws IOException {
        boolean foundSelection = false;
        String[] entries = listDirectory(path);
        int pos = 0;

        if (path != null)
            BookReaderMidlet.setListItem(pos++,
                    "..", folderIcon);

        // With fs_txtonly, files that are neither .txt nor .fb2 are hidden; FB2 files take their
        // branch before this check, so they always show.
        boolean txtOnly = BookReaderMidlet.findProp(
                "fs_txtonly") != null;
        // 0 without listexinfo, 1 with listexinfo only, 2 with listexinfo and fs_showsizes. Mode 1
        // adds page info to known books; mode 2 also adds sizes to unknown files and to FB2 files.
        int sizesMode = BookReaderMidlet.findProp(
                "listexinfo") == null ? 0
                : BookReaderMidlet.findProp(
                "fs_showsizes") == null ? 1 : 2;

        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < entries.length; i++) {
                String name = entries[i];
                // (pass == 0) != isFolder: pass 0 keeps only folders and pass 1 only files.
                if (pass == 0 != name.endsWith("/"))
                    continue;
                Image icon = folderIcon;
                if (pass != 0) {
                    int bookState;
                    if (name.toLowerCase().
                            endsWith(".fb2")) {
                        icon = fb2Icon;
                        // Extra info goes after a newline; firstLine strips it when the row is
                        // used, and selection matching below uses the plain entry.
                        if (sizesMode == 2)
                            name += "\n "
                                    + BookReaderMidlet
                                    .formatSize(
                                            FileUtils.fileSize(
                                                    path + name));
                    } else {
                        boolean isTxt = name.toLowerCase().
                                endsWith(".txt");
                        if (!isTxt && txtOnly)
                            continue;
                        // propKey is the book key stored under "file.<full path>", null when the
                        // file was never registered; the resulting state picks the page info and
                        // the icon.
                        String propKey = BookReaderMidlet
                                .findProp("file."
                                        + path + name);
                        bookState = BookReaderMidlet
                                .getBookState(propKey);
                        if (sizesMode == 1) {
                            if (bookState != 0)
                                name = BookReaderMidlet
                                        .appendPageInfo(
                                                propKey, name, true);
                        } else if (sizesMode == 2) {
                            if (bookState != 0)
                                name = BookReaderMidlet
                                        .appendPageInfo(
                                                propKey, name, true);
                            else
                                name += "\n "
                                        + BookReaderMidlet
                                        .formatSize(
                                                FileUtils
                                                        .fileSize(path
                                                                + name));
                        }
                        // Non-.txt files with state 0 get the unknown icon; all others get the
                        // icon for their state.
                        if (!isTxt && bookState == 0)
                            icon = unknownIcon;
                        else
                            icon = getIcon(bookState);
                    }
                }
                BookReaderMidlet.setListItem(pos++, name, icon);
                // Compared with entries[i], not name, so added size or page info never prevents
                // the match; only the first match is selected.
                if (!foundSelection
                        && entries[i].equals(selName)) {
                    foundSelection = true;
                    fileList.setSelectedIndex(pos - 1, true);
                }
            }

        // With no match, row 1 is selected when row 0 is ".." and another row follows, otherwise
        // row 0.
        if (!foundSelection)
            fileList.setSelectedIndex(
                    pos <= 1 ? 0 : fileList.getString(0).equals("..") ? 1 : 0, true);

        // Remove leftover items from previous view
        while (fileList.size() > pos)
            fileList.delete(pos);
    }

    /**
     * 0 gives the plain file icon, 1 the touched icon, any other value the complete icon.
     */
    public static Image getIcon(int bookState) {
        return bookState == 0 ? fileIcon
                : bookState == 1 ? touchedIcon
                : completeIcon;
    }

    /**
     * Returns the book key for the selected row, or null for an FB2 file, whose handling continues
     * through the options form. In the book list the row maps to the book number after the ".."
     * row, e.g. row 1 gives "0". For a file that getBookId treats as a file list, the result is
     * checkFileListFormat's command instead.
     */
    private static String resolveBookKey(String selectedName) throws IOException {
        int index = fileList.getSelectedIndex();
        // "jb" = book list mode - selectedIndex maps directly to book number
        if ("jb".equals(currentPath))
            return Integer.toString(index - 1);
        if (selectedName.toLowerCase().endsWith(".fb2")) {
            showFb2Options(selectedName);
            return null;
        }
        return getBookId(selectedName);
    }

    /**
     * When dynbooksize is set and the file size differs from the stored total, stores the new size
     * as total and as end of range and clears position, maximum position and complete. bookKey
     * must end with a dot (e.g. "3."), since suffixes are appended without one. A failing size
     * read leaves the props unchanged.
     */
    public static void updateBookSize(String bookKey, String filePath) {
        try {
            boolean dynamicSize = BookReaderMidlet.findProp(
                    "dynbooksize")
                    != null;

            if (dynamicSize) {
                int realSize = FileUtils.fileSize(filePath);
                int storedSize = BookReaderMidlet.getPropInt(
                        bookKey + "total", -1);
                if (storedSize != realSize) {
                    // File size changed: update props
                    BookReaderMidlet.setPropInt(
                            bookKey + "total", realSize);
                    BookReaderMidlet.setPropInt(
                            bookKey + "to", realSize);
                    // Reset progress tracking.
                    BookReaderMidlet.storeProp(
                            bookKey + "pos", null);
                    BookReaderMidlet.storeProp(
                            bookKey + "maxpos", null);
                    BookReaderMidlet.storeProp(
                            bookKey + "complete", null);
                }
            }
        } catch (IOException e) {
        }
    }

    // Returns the book key for a file, adding it to the book list if needed
    private static String getBookId(String fileName) throws IOException {
        // A known file returns its stored key at once; otherwise it becomes the next book,
        // numbered by countBooks().
        String bookKey = BookReaderMidlet.findProp("file."
                + fileName);
        if (bookKey == null) {
            int pos = fileName.lastIndexOf('.');
            int slashPos = fileName.lastIndexOf('/');
            // The label is the name without folder and extension: "/d/My.Book.txt" gives
            // "My.Book"; when the last dot is not after the last slash, the whole final part is
            // used.
            String label = fileName.substring(
                    slashPos + 1,
                    pos <= slashPos ? fileName.length() : pos);
            bookKey = Integer.toString(
                    BookReaderMidlet.countBooks());

            // A file whose props name equals itself, e.g. one ending in .props, is not registered:
            // checkFileListFormat imports it as a file list and its command string or null is
            // returned in place of a key.
            String propsFile = replaceExtension(fileName,
                    null, "props");
            // An existing props file beside the book, as convertFb2 writes, is loaded with each
            // non-empty line prefixed by the key as it is, with no dot added.
            if (propsFile.equals(fileName))
                return checkFileListFormat(propsFile);
            else if (propsFile != null
                    && fileExists(propsFile))
                loadProperties(
                        prefixLines(
                                FileUtils.readText(propsFile),
                                bookKey));
            else {
                // Without one a minimal entry is made: size as total, the label, and "0:-" under
                // ".0", the prop whose presence updateBookList and exportFileList use to find
                // books.
                int size = FileUtils.fileSize(fileName);
                BookReaderMidlet.setPropInt(bookKey
                        + ".total", size);
                BookReaderMidlet.storeProp(bookKey
                        + ".label", label);
                BookReaderMidlet.storeProp(bookKey
                        + ".0", "0:-");
            }

            // Each new book reads from 0 to total and is linked both ways: key.file to the path
            // and file.path to the key.
            BookReaderMidlet.setPropInt(bookKey
                    + ".from", 0);
            BookReaderMidlet.storeProp(bookKey + ".to",
                    BookReaderMidlet.findProp(bookKey
                            + ".total"));
            BookReaderMidlet.storeProp(bookKey
                    + ".file", fileName);
            BookReaderMidlet.storeProp("file."
                    + fileName, bookKey);
        }
        return bookKey;
    }

    /**
     * Returns "ACTION_UPDATEBOOKLIST" after importing when the first line starts with
     * "TCBRFormat=filelist", the header exportFileList writes; other content, a header without a
     * line end, or any error gives null.
     */
    private static String checkFileListFormat(String fileName) {
        String cmd = null;
        try {
            String text = FileUtils.readText(fileName);
            if (text.startsWith("TCBRFormat=")) {
                int pos = text.indexOf('\n');
                if (pos > -1) {
                    String format = text.substring(
                            "TCBRFormat=".length(), pos);
                    if (format.startsWith("filelist")) {
                        importFileList(text, false);
                        cmd = "ACTION_UPDATEBOOKLIST";
                    }
                }
            }
        } catch (Exception e) {
        }
        return cmd;
    }

    // First line of a list item (items may carry extra info after a newline)
    private static String firstLine(String s) {
        // pos > 0, so a string that starts with a newline is returned whole.
        int pos = s.indexOf('\n');
        return pos > 0 ? s.substring(0, pos) : s;
    }

    /**
     * Handles Reset and item selection in the file views; returns a book key, "" for ".." at the
     * roots, "ACTION_UPDATEBOOKLIST" for an imported list, or null when the view changed or an
     * error was shown.
     */
    public static String handleCommand(Command c) {
        String cmd = null;
        if (c == BookReaderMidlet.cmdReset) {
            // Refresh file list
            if (currentPath == null) {
                // entries and its cached copy are dropped so loadEntries reads the roots and the
                // book-list flag again.
                entries = null;
                if (ResourceCache.enabled)
                    ResourceCache.instance.setEntries(null);
                loadEntries();
                openFolder(null, null);
            } else {
                // The cached listing is evicted and the folder reloaded with the current row kept
                // selected by name.
                if (ResourceCache.enabled)
                    ResourceCache.instance.removeEntries(currentPath, true);
                openFolder(
                        currentPath,
                        firstLine(fileList.getString(fileList.getSelectedIndex())));
            }
            return null;
        }

        try {
            int index = fileList.getSelectedIndex();
            String name = firstLine(fileList.getString(index));

            if (name.equals("..")) {
                if (currentPath == null)
                    cmd = "";
                else {
                    // Searches from before a trailing slash: for "/a/b/", lastIndexOf('/', 4) is
                    // 2, giving parent "/a/" and child "b/", so the folder just left is selected
                    // in its parent. For "jb", or when no slash after index 0 is found, the roots
                    // are shown with the current view's entry selected (BOOKS for the book list).
                    int pos = currentPath.lastIndexOf('/',
                            currentPath.length() - (currentPath
                                    .endsWith("/") ? 2 : 1));
                    String parent = null;
                    String child;
                    if (currentPath != "jb" && pos > 0
                            && pos != currentPath.length() - 1) {
                        child = currentPath.substring(
                                pos + 1);
                        parent = currentPath.substring(0,
                                pos + 1);
                    } else
                        child = currentPath == "jb" ? UiStrings.BOOKS
                                : currentPath;
                    openFolder(parent, child);
                }
            } else if (bookListEnabled
                    && currentPath == null
                    && index == 0)
                openFolder("jb", null);
            else {
                // At the roots row names are used as they are; elsewhere they are joined to
                // currentPath, which already ends in '/'. Names ending in '/' are folders.
                name = (currentPath == null ? ""
                        : currentPath)
                        + name;
                if (name.endsWith("/"))
                    openFolder(name, null);
                else
                    cmd = resolveBookKey(name);
            }
        } catch (Exception e) {
            // Any failure, including one from getBookId, shows an alert over the list and yields
            // no command.
            showError("FM.processItem", e, fileList);
            cmd = null;
        }
        return cmd;
    }

    /**
     * The alert shows lastOperation plus, when given, the exception text; it stays until
     * dismissed, then nextScreen is shown.
     */
    private static void showError(String title,
                                   Exception e, Displayable nextScreen) {
        Alert a = new Alert(title,
                e == null ? FileUtils.lastOperation
                        : FileUtils.lastOperation + "\n"
                        + e.toString(), null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        BookReaderMidlet.display.setCurrent(a, nextScreen);
    }

    /**
     * null lists the roots from entries; otherwise the cache is asked first and a disk listing is
     * stored back into it.
     */
    private static String[] listDirectory(String path)
            throws IOException {
        if (path == null)
            return entries;

        String[] result;
        if (ResourceCache.enabled && (result = ResourceCache.instance.listDirectory(path)) != null)
            return result;

        result = FileUtils.listFiles(path);
        if (ResourceCache.enabled)
            ResourceCache.instance.putDirectory(path, result, false);
        return result;
    }

    // charreplace: 256-byte direct byte remap applied to in-memory text
    public static void applyCharTable(byte[] data, int start, int length) {
        // Loaded on first use only; charTableLoaded is set before reading, so a missing or failing
        // resource is not tried again.
        if (!charTableLoaded) {
            charTable = null;
            charTableLoaded = true;
            try {
                InputStream in = BookReaderMidlet.instance.getClass()
                        .getResourceAsStream("/charreplace");
                if (in != null) {
                    charTable = new byte[256];
                    in.read(charTable);
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        // Each byte in data[start, start+length) is replaced by its table entry; 0xff & turns the
        // signed byte into 0..255, so -1 indexes 255. A null table leaves data as it was.
        if (charTable != null)
            for (int i = start; length > 0; length--, i++)
                data[i] = charTable[0xff & data[i]];
    }

    /**
     * With the cache on, existence is answered by ensureCached; otherwise by FileUtils.exists.
     */
    private static boolean fileExists(String path) throws IOException {
        if (ResourceCache.enabled)
            return ResourceCache.instance.ensureCached(path);
        return FileUtils.exists(path);
    }

    /**
     * Drops books by action and renumbers the rest to close the gaps, then re-points lasttext.
     * Returns false when action 23 has no current book, or on any error.
     */
    public static boolean updateBookList(int action) {
        boolean success = true;

        try {
            // lasttext holds the current key with its dot, e.g. "3.", as stored at the end of this
            // method, so "file" is appended directly.
            String currentKey = BookReaderMidlet.findProp(
                    "lasttext");
            String currentFile = currentKey == null ? null
                    : BookReaderMidlet.findProp(currentKey
                    + "file");

            // Action 23 removes the current book, so it needs one
            if (currentFile == null && action == 23)
                return false;

            if (ResourceCache.enabled)
                ResourceCache.instance.resetDirs(true);

            // Actions 22 and 23, or the fs_purgecurrent prop, allow the current book to be
            // dropped; otherwise it is kept.
            boolean purgeAll = action == 22
                    || action == 23
                    || BookReaderMidlet.findProp("fs_purgecurrent") != null;

            // from scans books until the first index without ".0"; to is the next free number.
            // With books 0, 1, 2 and 1 dropped, 0 stays and 2 becomes 1, its props renamed and
            // file.<name> set to 1.
            int from = 0, to = 0;
            while (BookReaderMidlet.findProp(Integer.toString(from)
                    + ".0") != null) {
                String bookKey = Integer.toString(from);
                String fileName = BookReaderMidlet.findProp(bookKey
                        + ".file");
                if (fileName != null) {
                    // 20: all, 21: complete, 22: missing files, 23: current book
                    boolean drop = action == 20
                            || action == 23
                            && fileName.equals(currentFile)
                            || action == 22
                            && !fileExists(fileName)
                            || action == 21
                            && BookReaderMidlet.findProp(bookKey
                            + ".complete") != null;
                    if (drop && !purgeAll
                            && fileName.equals(currentFile))
                        drop = false;
                    // A dropped book loses its props and reverse link; to does not advance, so the
                    // next kept book moves down.
                    if (drop) {
                        BookReaderMidlet.storeProp("file."
                                + fileName, null);
                        BookReaderMidlet.replaceProp(bookKey
                                + ".", null);
                        from++;
                        continue;
                    }
                }

                if (to != from) {
                    BookReaderMidlet.replaceProp(bookKey
                            + ".", Integer.toString(to)
                            + ".");
                    BookReaderMidlet.setPropInt("file."
                            + fileName, to);
                }

                from++;
                to++;
            }

            // The current book's new number is found through its file link; if it was dropped,
            // lasttext is cleared.
            if (currentFile != null) {
                int newIndex = getBookIndex(currentFile);
                BookReaderMidlet.storeProp("lasttext", newIndex == -1 ? null
                        : "" + newIndex + ".");
            }
        } catch (Exception e) {
            success = false; // Error while updating
        } finally {
            // The finally runs for every exit from the try, the early return for action 23
            // included.
            ResourceCache.instance.resetDirs(false);
        }
        return success;
    }

    /**
     * Shows the three FB2 options preset from fb2_delsrc, fb2_u8local and fb2_u16local;
     * commandAction maps choices 0, 1, 2 to flags 4, 1, 2. With fb2_noask set, Select is applied
     * at once and conversion starts without input, which is why pendingPath is set before that
     * call.
     */
    private static void showFb2Options(String fileName) {
        ChoiceGroup cg = new ChoiceGroup(
                "FB2 options", ChoiceGroup.MULTIPLE,
                new String[]{BookReaderMidlet.instance.reader
                        .getMenuItemText(33),
                        BookReaderMidlet.instance.reader
                                .getMenuItemText(34),
                        BookReaderMidlet.instance.reader
                                .getMenuItemText(35)}, null);
        cg.setSelectedIndex(0,
                BookReaderMidlet.findProp("fb2_delsrc") != null);
        cg.setSelectedIndex(1,
                BookReaderMidlet.findProp("fb2_u8local") != null);
        cg.setSelectedIndex(2,
                BookReaderMidlet.findProp("fb2_u16local") != null);

        Form f = new Form(UiStrings.FB2_CONVERT,
                new Item[]{cg});
        f.addCommand(BookReaderMidlet.cmdSelect);
        f.addCommand(BookReaderMidlet.cmdBack);
        f.setCommandListener(instance);
        BookReaderMidlet.display.setCurrent(f);
        pendingPath = fileName;

        if (BookReaderMidlet.findProp("fb2_noask") != null)
            instance.commandAction(BookReaderMidlet.cmdSelect, f);
    }

    /**
     * Handles Delete (first on the list to ask, then on the confirmation form to act), Select on
     * the FB2 form, and Back, which aborts a running conversion or returns to the list.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == BookReaderMidlet.cmdDelete) {
            if (d instanceof Form) {
                // Confirmed: delete on background thread
                d.removeCommand(BookReaderMidlet.cmdDelete);
                d.removeCommand(BookReaderMidlet.cmdBack);
                StringItem filePathItem = (StringItem) ((Form) d).get(0);
                pendingPath = filePathItem.getText();
                pendingAction = AT_DELETE;
                new Thread(instance).start();
            } else {
                // Book-list view has no file to delete
                if ("jb".equals(currentPath))
                    return;
                String path = firstLine(fileList.getString(
                        fileList.getSelectedIndex()));
                // Row 0 (".." inside a folder) and folders cannot be deleted.
                if (fileList.getSelectedIndex() <= 0
                        || path.endsWith("/"))
                    return;
                // Show confirmation dialog
                Form f = new Form(UiStrings.DELETE_CONFIRM);
                // The full path is appended as text and becomes item 0, which the confirmed branch
                // reads.
                f.append(currentPath + path);
                f.addCommand(BookReaderMidlet.cmdDelete);
                f.addCommand(BookReaderMidlet.cmdBack);
                f.setCommandListener(instance);
                BookReaderMidlet.display.setCurrent(f);
            }
        } else if (c == BookReaderMidlet.cmdSelect) {
            // Rebuild flags from ChoiceGroup selection:
            // 4 = delete source, 1 = UTF-8, 2 = UTF-16
            conversionFlags = 0;
            Form f = (Form) d;
            int pos = BookReaderMidlet.indexOfItem(f,
                    "javax.microedition.lcdui.ChoiceGroup");
            if (pos != -1) {
                ChoiceGroup cg = (ChoiceGroup) f.get(pos);
                if (cg.isSelected(0))
                    conversionFlags |= 4;
                if (cg.isSelected(1))
                    conversionFlags |= 1;
                if (cg.isSelected(2))
                    conversionFlags |= 2;
                // The choices give way to a non-interactive gauge and Select is removed, so
                // conversion cannot be started twice; Back stays so it can abort.
                f.delete(pos);
            }
            f.append(new Gauge(null, false,
                    1, 0));
            f.removeCommand(BookReaderMidlet.cmdSelect);
            pendingAction = AT_CONVERT;
            new Thread(instance).start();
        } else if (c == BookReaderMidlet.cmdBack)
            if (converter != null)
                converter.finish(); // Terminate conversion
            else
                BookReaderMidlet.display.setCurrent(fileList);
    }

    // Prepend prefix to each non-empty line
    private static String prefixLines(String s, String prefix) {
        // Every output line ends with '\n' and empty lines are dropped: "a=1\n\nb=2" with "3"
        // gives "3a=1\n3b=2\n"; an empty input gives "".
        StringBuffer sb = new StringBuffer();
        int next, pos = -1;
        do {
            if ((next = s.indexOf('\n', pos + 1)) == -1)
                next = s.length();
            if (next != pos + 1)
                sb.append(prefix).append(s.substring(pos + 1, next)).append('\n');
        } while ((pos = next) < s.length());
        return sb.toString();
    }

    // Store key=value lines as props
    private static void loadProperties(String data) throws IOException {
        // Reads only lines ended by '\n'; a line is stored when longer than two characters with an
        // '=' that is neither its first nor last character, key up to the first '='. "x.a=1"
        // stores x.a as 1, while "=1" and "ab=" are skipped.
        int pos = 0;
        int end;
        while ((end = data.indexOf('\n', pos)) != -1) {
            int sep;
            if (end - pos > 2 && (sep = data.indexOf('=', pos)) > pos && sep < end - 1) {
                String key = data.substring(pos, sep);
                String val = data.substring(sep + 1, end);
                BookReaderMidlet.storeProp(key, val);
            }
            pos = end + 1;
        }
    }

    // Replaces file extension. null expectedExt = replace unconditionally.
    private static String replaceExtension(String path, String expectedExt, String newExt) {
        // ("/d/a.fb2", null, "txt") gives "/d/a.txt"; "/d.x/a" has its dot before the last slash
        // and gets ".txt" appended; a path with neither dot nor slash, or whose extension differs
        // from expectedExt, comes back unchanged.
        int pos = path.lastIndexOf('.');
        int slashPos = path.lastIndexOf('/');
        if (pos > slashPos && (expectedExt == null || path.substring(pos + 1).toLowerCase().equals(expectedExt.toLowerCase())))
            path = path.substring(0, pos + 1) + newExt;
        else if (pos < slashPos)
            path = path + '.' + newExt;
        return path;
    }

    /**
     * Converts an FB2 file into a .txt beside it plus a .props written from converter.output,
     * caches both when enabled, and returns the .txt path. lastOperation names the current step,
     * so an error alert shows where it stopped; converter is set for the whole run so Back can
     * reach it.
     */
    private static String convertFb2(String fileName) throws IOException, IllegalStateException {
        String txtPath = replaceExtension(fileName, null, "txt");
        FileConnection src = null;
        FileConnection dest = null;
        InputStream in = null;
        OutputStream out = null;
        // Flag 4 means the source is opened for deletion and removed in the finally block once
        // the conversion is done; a failed or aborted one keeps it.
        boolean deleteAfter = (conversionFlags & 4) != 0;
        boolean converted = false;

        try {
            converter = new BookWriter();
            FileUtils.lastOperation = "convertFb2: <" + fileName;
            src = FileUtils.openFile(fileName, deleteAfter);
            in = src.openInputStream();

            FileUtils.lastOperation = "convertFb2: >" + txtPath;
            dest = FileUtils.createFile(txtPath);
            out = dest.openOutputStream();

            FileUtils.lastOperation = "convertFb2: " + fileName + "->" + txtPath;
            converter.convert(in, out, FileUtils.fileSize(fileName), conversionFlags);

            // Write props
            String propsFile = replaceExtension(fileName, null, "props");
            FileUtils.writeText(propsFile, converter.output.toString(), null);

            // Cache converted files
            if (ResourceCache.enabled) {
                ResourceCache.instance.cacheFile(txtPath);
                ResourceCache.instance.cacheFile(propsFile);
            }
            converted = true;

        } catch (IllegalStateException e) {
            // Passed through unchanged so run() can report an abort; other non-IO exceptions
            // become IOException with the same message.
            throw e;
        } catch (Exception e) {
            // Rethrow anything else as IOException
            if (e instanceof IOException)
                throw (IOException) e;
            throw new IOException(e.getMessage());
        } finally {
            converter = null;
            // On success with flag 4 the source is deleted through its own connection; otherwise
            // its stream is closed. Each close is guarded on its own, so a null or failing one
            // does not skip the rest.
            if (deleteAfter && converted)
                src.delete();
            else
                try {
                    in.close();
                } catch (Exception e) {
                }
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                src.close();
            } catch (Exception e) {
            }
            try {
                dest.close();
            } catch (Exception e) {
            }
            // A deleted source is also dropped from the cache.
            if (deleteAfter && converted && ResourceCache.enabled)
                ResourceCache.instance.removeFile(fileName);
        }
        return txtPath;
    }

    /**
     * Returns the text after the first ':' up to the next ',' or the end: "n:abc,def" gives "abc";
     * without ':' the text starts at index 0.
     */
    public static String parseFieldValue(String line) {
        int dot = line.indexOf(':');
        int start = line.indexOf(',', dot + 1);
        return line.substring(dot + 1, start > -1 ? start
                : line.length());
    }

    /**
     * Load encoding
     */
    public static char[] loadEncoding(String encName) {
        // A names-only request (null) returns at once when the list already exists.
        if (encName == null && encodingNames != null)
            return null;

        // /encodings.jdat holds records of a UTF name, whose part after ':' is a comma-separated
        // alias list, followed by 128 chars (256 bytes), ended by an empty name. The first call
        // also builds encodingNames from every name and so reads the whole file.
        StringBuffer sbList = encodingNames == null ? new StringBuffer("\n")
                : null;
        char[] result = null;
        InputStream in = null;
        DataInputStream dis = null;

        try {
            in = BookReaderMidlet.instance.getClass().getResourceAsStream(
                    "/encodings.jdat");
            dis = new DataInputStream(in);

            // Wrapped in commas so matching is by whole alias: ",cp1251," is not found in
            // ",a,xcp1251,".
            if (encName != null)
                encName = "," + encName + ",";

            String readName;
            while ((readName = dis.readUTF()).length() != 0) {
                if (sbList != null)
                    sbList.append(readName).append('\n');

                int pos = readName.indexOf(':');
                // Only the first matching record is taken; the result is 256 chars, the lower half
                // from TextRenderer.charMap and the upper half from the record.
                boolean matched = result == null
                        && encName != null
                        && ("," + readName.substring(pos + 1) + ",")
                        .indexOf(encName) != -1;

                if (matched) {
                    result = new char[256];
                    System.arraycopy(TextRenderer.charMap, 0, result, 0, 128);
                    // Read encoding palette (128 UCS-2 chars)
                    for (int i = 0; i < 128; i++)
                        result[i + 128] = dis.readChar();

                    // If the names were already listed, stop at the match; on the first call keep
                    // scanning to collect all names.
                    if (sbList == null)
                        break;
                } else
                    dis.skipBytes(256); // Skip encoding palette (128 UCS-2 chars)
            }
        } catch (Exception e) {
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
        }
        // Any read error ends the scan; names collected so far are still stored, so encodingNames
        // is set after the first call.
        if (sbList != null)
            encodingNames = sbList.toString();
        return result;
    }

    /**
     * Fill the shared list with encodings
     */
    public static void fillEncodingChoice(String defName) {
        loadEncoding(null);
        // Starts at 1 to skip the leading '\n' of encodingNames.
        int pos = 1;
        int next;
        while ((next = encodingNames.indexOf('\n', pos)) != -1) {
            String readName = encodingNames.substring(pos, next);
            BookReaderMidlet.bookList.append(readName, null);
            if (defName != null
                    && ("," + readName.substring(readName
                    .indexOf(':') + 1) + ",")
                    .indexOf("," + defName + ","
                    ) != -1) {
                BookReaderMidlet.bookList
                        .setSelectedIndex(BookReaderMidlet.bookList.size() - 1,
                                true);
                defName = null; // Select only the first match
            }
            pos = next + 1;
        }
    }

    /**
     * Book number linked to fileName through "file.<name>", or -1 when the file is not registered.
     */
    private static int getBookIndex(String fileName) {
        return BookReaderMidlet.getPropInt("file."
                + fileName, -1);
    }

    // File list import/export helpers

    private static String findSection(String suffix, String data) {
        // Collects the rest of every line beginning with suffix, each followed by '\n', after a
        // leading '\n'; null when none. Suffix "0." in "\n0.file=a\n1.file=b\n0.label=x" gives
        // "\nfile=a\nlabel=x\n". The newline in the prefix keeps "0." from matching "10." and
        // means the first line of data is never used.
        String prefix = "\n" + suffix;
        int line = 0;
        StringBuffer sb = null;
        int pos;
        while ((pos = data.indexOf(prefix, line)) != -1) {
            if (sb == null) {
                sb = new StringBuffer();
                sb.append('\n');
            }
            line = data.indexOf('\n', pos + 1);
            sb.append(data.substring(pos + prefix.length(),
                    line >= 0 ? line : data.length())).append('\n');
            if (line < 0)
                break;
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * Adds each numbered section of a file list as a new book after the existing ones, skipping
     * files already registered or missing; stops at the first absent number and returns the count
     * added. propsData is a path when fromFile is true, otherwise the text itself. An error ends
     * the import, keeping what was added.
     */
    private static int importFileList(String propsData, boolean fromFile) {
        int imported = 0;
        try {
            String data = fromFile ? FileUtils
                    .readText(propsData) : propsData;
            String subset;
            int nextBook = BookReaderMidlet.countBooks();
            if (ResourceCache.enabled)
                ResourceCache.instance.resetDirs(true);
            for (int i = 0; (subset = findSection(Integer.toString(i) + ".",
                    data)) != null; i++) {
                int pos = subset.indexOf("\nfile=");
                if (pos > -1) {
                    int end = subset.indexOf('\n', pos + 6);
                    String file = subset.substring(pos + 6,
                            end >= 0 ? end : subset.length());
                    if (getBookIndex(file) == -1
                            && fileExists(file)) {
                        // Section lines get the new number and a dot, so "file=a" becomes e.g.
                        // "5.file=a"; the reverse link is then set.
                        loadProperties(prefixLines(subset, nextBook + "."));
                        BookReaderMidlet.setPropInt("file."
                                + file, nextBook);
                        nextBook++;
                        imported++;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            ResourceCache.instance.resetDirs(false);
        }
        return imported;
    }

    /**
     * Writes every book that has a file to fileName as a file list, renumbered from 0 in order,
     * under the "TCBRFormat=filelistv1" header checkFileListFormat recognises. Returns null on
     * success, "NO_BOOKS" when none qualify, or the error text with the file name.
     */
    public static String exportFileList(String fileName) {
        String error = null;
        try {
            int i, num = 0;
            StringBuffer sb = new StringBuffer();
            String props = BookReaderMidlet.props;
            int end, pos;
            for (i = 0; BookReaderMidlet.findProp(i + ".0") != null;
                 i++) {
                String pref = i + ".";
                if (BookReaderMidlet.findProp(pref + "file") != null) {
                    pref = "\n" + pref;
                    pos = 0;
                    while ((pos = props.indexOf(pref, pos)) != -1) {
                        end = props.indexOf('\n', pos + 1);
                        // The copy starts at the dot after the old number, so "\n2.file=x\n" for
                        // the second exported book becomes "1.file=x\n"; books without a file are
                        // skipped and use no number.
                        sb.append(num
                                + props.substring(
                                pos + pref.length() - 1, end + 1));
                        pos = end;
                    }
                    num++;
                }
            }

            if (sb.length() > 0) {
                sb.insert(0, "TCBRFormat=filelistv1\n");
                FileUtils.writeText(fileName, sb.toString(), null);
            } else
                error = "NO_BOOKS";
        } catch (Exception e) {
            error = e.toString() + " (" + fileName + ")";
        }
        return error;
    }

}
