package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the Dropbox SDK's DropboxAPI: the app folder is a local directory,
 * named by the system property "dropbox.dir" (default: java.io.tmpdir/dropbox-app-folder). Paths
 * are taken relative to it, with or without a leading "/". Every call needs a linked session and
 * throws DropboxUnlinkedException otherwise.
 */
public class DropboxAPI<SESS_T extends Session> {

    public static final String DIR_PROPERTY = "dropbox.dir";

    private final SESS_T mSession;

    /**
     * A file or folder of the app folder.
     */
    public static class Entry {
        /** Path from the app folder's root, starting with "/". */
        public String path;
        public boolean isDir;
        public boolean isDeleted;
        /** A folder's entries when listed; null otherwise. */
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /**
     * Writes length bytes from the stream to the path, replacing a file that is there.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener)
            throws DropboxException {
        // parentRev and listener are ignored here, whereas the Dropbox SDK uses parentRev to
        // settle conflicts with a newer copy and reports upload progress to the listener.
        final File file = resolve(path);
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            long left = length;
            while (left > 0) {
                final int n = is.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n == -1) {
                    throw new DropboxException("Stream ended " + left + " bytes short of " + length);
                }
                os.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return entry(file);
    }

    /**
     * Copies the file at the path into the stream.
     */
    public void getFile(String path, String rev, OutputStream os, Object listener) throws DropboxException {
        // rev is ignored here, so the current file is always copied; the SDK downloads the
        // revision named by rev, or the latest one when rev is null.
        final File file = resolve(path);
        if (!file.isFile()) {
            throw new DropboxException("No file at " + path);
        }
        try (InputStream is = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * The entry at the path; with list true a folder's entries are in contents, at most fileLimit
     * of them.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        // hash and rev are ignored here, whereas the SDK answers a folder hash that is still
        // current with a not-modified error and reads an older revision when rev is given.
        final File file = resolve(path);
        if (!file.exists()) {
            throw new DropboxException("Nothing at " + path);
        }
        final Entry entry = entry(file);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (entry.contents.size() >= fileLimit) {
                        throw new DropboxException("More than " + fileLimit + " entries in " + path);
                    }
                    entry.contents.add(entry(child));
                }
            }
        }
        return entry;
    }

    private static File root() {
        final File root = new File(System.getProperty(DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "dropbox-app-folder").getPath()));
        root.mkdirs();
        return root;
    }

    private File resolve(String path) throws DropboxException {
        if (!mSession.isLinked()) {
            throw new DropboxUnlinkedException("Session is not linked");
        }
        final File root = root();
        final File file = new File(root, path);
        try {
            final String canonical = file.getCanonicalPath();
            final String rootPath = root.getCanonicalPath();
            if (!canonical.equals(rootPath) && !canonical.startsWith(rootPath + File.separator)) {
                throw new DropboxException("Path outside the app folder: " + path);
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return file;
    }

    private static Entry entry(File file) throws DropboxException {
        final Entry entry = new Entry();
        try {
            final String relative = file.getCanonicalPath().substring(root().getCanonicalPath().length());
            entry.path = relative.isEmpty() ? "/" : relative.replace(File.separatorChar, '/');
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        entry.isDir = file.isDirectory();
        entry.isDeleted = false;
        return entry;
    }
}
