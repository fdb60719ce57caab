package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.SubReadWriteFS;
import com.daltetra.dip.transactions.fs.ZipWriteFS;

import java.io.IOException;

/**
 * Read and write access; every write method has a RelFile and a path string overload.
 */
public interface ReadWriteFS extends ReadOnlyFS {

    /**
     * Write content to a file, overriding if existing
     * @param file the file path
     * @param content the content
     * @throws IOException
     */
    void writeBytes(String file, byte[] content) throws IOException;

    void writeBytes(RelFile file, byte[] content) throws IOException;

    /**
     * Output a string to a file. The string is encoded in UTF8, the file is overriden if it already exists
     * It also create the directories if needed.
     * @param file the file path
     */
    void writeStringUTF8(String file, String content) throws IOException;

    void writeStringUTF8(RelFile file, String content) throws IOException;

    /**
     * Moves a file given by path strings.
     */
    void moveFile(String fromFile, String toFile) throws IOException;

    void copyRelFile(RelFile from, RelFile to) throws IOException;

    void moveFile(RelFile fromFile, RelFile toFile) throws IOException;

    void copyFile(RelFile source, RelFile target) throws IOException;

    /**
     * Returns a boolean result from the delete.
     */
    boolean deleteFile(RelFile file) throws IOException;

    boolean deleteFile(String file) throws IOException;

    /**
     * Recursive delete of the directory
     * @param directory the directory path
     * @throws IOException
     */
    boolean deleteDirectory(RelFile directory) throws IOException;

    boolean deleteDirectory(String directory) throws IOException;

    /**
     * Checks directory before file; a path that is neither returns false without calling either
     * delete.
     */
    default boolean deleteFileOrDirectory(RelFile fulldir) throws IOException {
        if (isDirectory(fulldir)) {
            return deleteDirectory(fulldir);
        } else if (isFile(fulldir)) {
            return deleteFile(fulldir);
        } else {
            return false;
        }
    }
    /**
     * The string is converted with RelFile.fromPath first.
     */
    default boolean deleteFileOrDirectory(String path) throws IOException {
        return deleteFileOrDirectory(RelFile.fromPath(path));
    }

    boolean makeDirectory(RelFile path) throws IOException;

    boolean makeDirectory(String path) throws IOException;

    <T> void writeObject(RelFile file, T obj) throws IOException;

    <T> void writeObject(String file, T obj) throws IOException;

    RelFileOutputStream writeStream(String file) throws IOException;

    RelFileOutputStream writeStream(RelFile file) throws IOException;

    /**
     * Like writeStringUTF8 but the parent directory must already exist.
     */
    void writeStringUTF8NoMkdir(String file, String content) throws IOException;

    void writeStringUTF8NoMkdir(RelFile file, String content) throws IOException;

    <T> void writeObjectNoMkdir(RelFile file, T obj) throws IOException;

    <T> void writeObjectNoMkdir(String file, T obj) throws IOException;

    /**
     * The parent directory must already exist.
     */
    RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException;

    /**
     * Pure internal use: write an object to a file, not outputing content if unchanged (skip writing if content already there)
     * Contrary to writeObject, Do not create directory: client must ensure this
     * @param file the file path
     * @param obj the object to output (JSON)
     * @throws IOException
     */
    <T> void writeObjectUnsafeNoMkdir(RelFile file, T obj) throws IOException;

    <T> void writeObjectUnsafeNoMkdir(String file, T obj) throws IOException;

    /**
     * Writes a content object directly; the parent directory must already exist.
     */
    void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException;

    /**
     * Writes data obtained from readCompressedBytesUnsafe; the parent directory must already
     * exist.
     */
    void writeCompressedBytesUnsafeNoMkdir(RelFile file, ReadOnlyFS.CompressedFileData data) throws IOException;

    @Override
    default ReadWriteFS directoryView(RelFile directory) throws IOException {
        // Overrides the read-only view so the returned view also allows writes.
        return new SubReadWriteFS(this, directory);
    }
    @Override
    default ReadWriteFS directoryView(String file) throws IOException {
        return directoryView(RelFile.fromPath(file));
    }

    /**
     * Opens a zip archive at the given path for writing.
     */
    ZipWriteFS writeZip(RelFile relFile) throws IOException;

    /**
     * Convenience method with writeZip(RelFile)
     * @param path
     * @return
     * @throws IOException
     */
    default ZipWriteFS writeZip(String path) throws IOException {
        return writeZip(RelFile.fromPath(path));
    }


}
