package de.belvirel.cache;

import de.lorletec.common.utils.L;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * LRU cache of files in one directory. Each entry is one file named by its key; an edit writes
 * "key.tmp" and commit renames it to "key". The journal file records committed entries
 * ("CLEAN key length"), removals ("REMOVE key") and uses ("READ key"). init() replays it, so the
 * entries and their order of use survive a restart. The max size is 70% of the volume (at least
 * 10 MB, see CacheUtils.estimateDiskCacheSize); above it the least recently used entries are
 * deleted.
 */
public class DiskLruCache {
    private static final String TAG = "DBG.DiskLruCache";

    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TMP = "journal.tmp";
    static final String MAGIC = "de.belvirel.cache.DiskLruCache";
    static final String VERSION = "1";

    private static final String CLEAN = "CLEAN";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";
    private static final String DIRTY_SUFFIX = ".tmp";
    /**
     * File names this cache writes: a key (DiskCache uses MD5 hex), optionally with DIRTY_SUFFIX.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[a-z0-9_-]{1,120}(\\.tmp)?");

    /**
     * The journal is rewritten without redundant lines once it holds this many of them (and at
     * least as many as there are entries).
     */
    private static final int REDUNDANT_OP_COMPACT_THRESHOLD = 2000;

    private final File directory;
    private final File journalFile;
    private final File journalFileTmp;
    private final long maxSize;

    /**
     * key -> file length, in access order: the first entry is the least recently used.
     */
    private final LinkedHashMap<String, Long> lruEntries = new LinkedHashMap<>(0, 0.75f, true);
    private final Set<String> editing = new HashSet<>();
    private long size;
    private int redundantOpCount;
    private Writer journalWriter;
    private boolean closed;

    public DiskLruCache(File directory) {
        this.directory = directory;
        this.journalFile = new File(directory, JOURNAL_FILE);
        this.journalFileTmp = new File(directory, JOURNAL_FILE_TMP);
        this.maxSize = CacheUtils.estimateDiskCacheSize(CacheUtils.getTotalSpaceInDir(directory));
    }

    /**
     * Loads the journal. A missing or unreadable journal gives an empty cache. Entry files that the
     * journal does not list (or lists with another length) and unfinished edits are deleted.
     */
    public synchronized void init() {
        if (closed || journalWriter != null) return;
        directory.mkdirs();
        if (journalFile.exists()) {
            try {
                readJournal();
            } catch (IOException e) {
                L.e(TAG, e, "init: journal unreadable, starting empty");
                lruEntries.clear();
            }
        }
        size = 0;
        for (Iterator<Map.Entry<String, Long>> it = lruEntries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            File f = cleanFile(e.getKey());
            if (f.isFile() && f.length() == e.getValue()) {
                size += e.getValue();
            } else {
                it.remove();
            }
        }
        deleteFiles(false);
        try {
            rebuildJournal();
            trimToSize(0);
        } catch (IOException e) {
            L.e(TAG, e, "init");
        }
        L.d(TAG, "init: " + lruEntries.size() + " entries, size " + size + " of " + maxSize);
    }

    private void readJournal() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journalFile), StandardCharsets.US_ASCII))) {
            if (!MAGIC.equals(reader.readLine()) || !VERSION.equals(reader.readLine())) {
                throw new IOException("unexpected journal header");
            }
            int lines = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                lines++;
                String[] parts = line.split(" ");
                // A line cut short by a crash is skipped.
                if (parts.length == 3 && CLEAN.equals(parts[0])) {
                    try {
                        lruEntries.put(parts[1], Long.parseLong(parts[2]));
                    } catch (NumberFormatException ignored) {
                    }
                } else if (parts.length == 2 && REMOVE.equals(parts[0])) {
                    lruEntries.remove(parts[1]);
                } else if (parts.length == 2 && READ.equals(parts[0])) {
                    lruEntries.get(parts[1]);
                }
            }
            redundantOpCount = lines - lruEntries.size();
        }
    }

    /**
     * Writes a journal with one CLEAN line per entry, least recently used first, and opens it for
     * appending.
     */
    private void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFileTmp), StandardCharsets.US_ASCII))) {
            writer.write(MAGIC + "\n" + VERSION + "\n");
            for (Map.Entry<String, Long> e : lruEntries.entrySet()) {
                writer.write(CLEAN + " " + e.getKey() + " " + e.getValue() + "\n");
            }
        }
        if (!journalFileTmp.renameTo(journalFile)) {
            throw new IOException("cannot rename " + journalFileTmp);
        }
        journalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFile, true), StandardCharsets.US_ASCII));
        redundantOpCount = 0;
    }

    private void journal(String op, String key, boolean flush) throws IOException {
        if (journalWriter == null) return;
        journalWriter.write(op + " " + key + "\n");
        if (flush) journalWriter.flush();
    }

    private void compactIfNeeded() throws IOException {
        if (journalWriter != null && redundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD
                && redundantOpCount >= lruEntries.size()) {
            rebuildJournal();
        }
    }

    private File cleanFile(String key) {
        return new File(directory, key);
    }

    private File dirtyFile(String key) {
        return new File(directory, key + DIRTY_SUFFIX);
    }

    /**
     * @return the entry, or null if there is none (or init has not run yet). Marks it as used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        if (!lruEntries.containsKey(key)) return null;
        File file = cleanFile(key);
        if (!file.exists()) {
            remove(key);
            return null;
        }
        lruEntries.get(key);
        redundantOpCount++;
        journal(READ, key, false);
        compactIfNeeded();
        return new Snapshot(file);
    }

    public synchronized boolean contains(String key) {
        return lruEntries.containsKey(key);
    }

    /**
     * Marks the entry as the most recently used, so it is evicted last.
     */
    public synchronized void setLeastUsed(String key) throws IOException {
        if (lruEntries.get(key) == null) return;
        redundantOpCount++;
        journal(READ, key, false);
        compactIfNeeded();
    }

    /**
     * @return an editor, or null when the cache is not ready or the key is being edited already
     */
    public synchronized Editor edit(String key) throws IOException {
        if (journalWriter == null || editing.contains(key)) return null;
        editing.add(key);
        return new Editor(key);
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        if (editor.done) throw new IllegalStateException("edit already completed: " + editor.key);
        editor.done = true;
        String key = editor.key;
        editing.remove(key);
        File dirty = dirtyFile(key);
        if (!success || journalWriter == null || !dirty.exists()) {
            dirty.delete();
            return;
        }
        File clean = cleanFile(key);
        if (!dirty.renameTo(clean)) {
            dirty.delete();
            throw new IOException("cannot rename " + dirty);
        }
        long length = clean.length();
        Long old = lruEntries.put(key, length);
        if (old != null) {
            size -= old;
            redundantOpCount++;
        }
        size += length;
        editor.committed = true;
        journal(CLEAN, key + " " + length, true);
        trimToSize(0);
        compactIfNeeded();
    }

    private void remove(String key) throws IOException {
        Long length = lruEntries.remove(key);
        if (length == null) return;
        cleanFile(key).delete();
        size -= length;
        redundantOpCount++;
        journal(REMOVE, key, true);
    }

    /**
     * Deletes least recently used entries until the cache plus the given bytes fit in the max size.
     */
    private void trimToSize(long needed) throws IOException {
        while (size + needed > maxSize && !lruEntries.isEmpty()) {
            remove(lruEntries.keySet().iterator().next());
        }
    }

    /**
     * Makes room for a file of the given size (a negative size, e.g. an unknown content length,
     * counts as 0): deletes least recently used entries until it fits in the max size and the
     * volume has that much free space.
     */
    public synchronized void checkFreeSpace(long needed) throws IOException {
        if (needed < 0) needed = 0;
        trimToSize(needed);
        long free = CacheUtils.getFreeSpaceInDir(directory);
        while (free >= 0 && free < needed && !lruEntries.isEmpty()) {
            remove(lruEntries.keySet().iterator().next());
            free = CacheUtils.getFreeSpaceInDir(directory);
        }
    }

    /**
     * @return key -> file length of every entry
     */
    public synchronized HashMap<String, Long> getAll() throws IOException {
        return new HashMap<>(lruEntries);
    }

    public long getMaxSize() {
        return maxSize;
    }

    public synchronized long size() {
        return size;
    }

    public synchronized void flush() throws IOException {
        if (journalWriter != null) journalWriter.flush();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Closes the journal. The cache can't be used afterwards.
     */
    public synchronized void release() throws IOException {
        closed = true;
        if (journalWriter != null) {
            journalWriter.close();
            journalWriter = null;
        }
    }

    /**
     * Closes the cache and deletes all its files and the journal.
     */
    public synchronized void delete() throws IOException {
        release();
        lruEntries.clear();
        size = 0;
        deleteFiles(true);
        journalFile.delete();
        journalFileTmp.delete();
    }

    /**
     * Deletes the entry files and unfinished edits in the directory; with all false, the files of
     * current entries are kept. Only names this cache writes are touched.
     */
    private void deleteFiles(boolean all) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (name.equals(JOURNAL_FILE) || !FILE_NAME.matcher(name).matches() || !f.isFile()) continue;
            if (name.endsWith(DIRTY_SUFFIX)) {
                if (all || !editing.contains(name.substring(0, name.length() - DIRTY_SUFFIX.length()))) f.delete();
            } else if (all || !lruEntries.containsKey(name)) {
                f.delete();
            }
        }
    }

    public static final class Snapshot {
        private final File file;

        private Snapshot(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }

    public final class Editor {
        private final String key;
        private boolean done;
        private boolean committed;

        private Editor(String key) {
            this.key = key;
        }

        /**
         * @return the file to write the new value to; commit() makes it the entry's file
         */
        public File newFile() {
            return dirtyFile(key);
        }

        public OutputStream newOutputStream() throws FileNotFoundException {
            return new FileOutputStream(dirtyFile(key));
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }

        /**
         * @return the entry's file after a successful commit, otherwise null
         */
        public File getCleanFile() {
            return committed ? cleanFile(key) : null;
        }
    }
}
