package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.SubReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.IOException;
import java.util.List;

/**
 * Read access to a file system addressed by paths relative to its root, each method taking either
 * a RelFile or a path string.
 */
public interface ReadOnlyFS {

    /**
     * Read the content of a file in memory. If possible (e.g. due to the file being too big) use readStream or readObject instead
     * @param file the file path
     * @return the content of the file
     * @throws IOException
     */
    byte[] readBytes(RelFile file) throws IOException;

    /**
     * Same as readBytes(RelFile), with the path given as a string.
     */
    byte[] readBytes(String path) throws IOException;

    /**
     * Read an object from a JSON file
     * @param file the file path (relative to this transaction root)
     * @param clazz the object class to read the JSON to
     * @param <T>
     * @return the object
     * @throws IOException
     */
    <T> T readObject(RelFile file, Class<T> clazz) throws IOException;

    <T> T readObject(String file, Class<T> clazz) throws IOException;

    /**
     * Read a string from a file. To get the content as an UTF8-encoded string.
     * @param file the file path
     * @return the object
     * @throws IOException
     */
    String readStringUTF8(RelFile file) throws IOException;

    /**
     * Same as readStringUTF8(RelFile), with the path given as a string.
     */
    String readStringUTF8(String path) throws IOException;

    /**
     * Read a file like an InputStream object. File has to exists
     * @param file the file path (relative to this transaction root)
     * @return the object
     * @throws IOException
     */
    RelFileInputStream readStream(RelFile file) throws IOException;

    /**
     * Same as readStream(RelFile), with the path given as a string.
     */
    RelFileInputStream readStream(String path) throws IOException;

    /**
     * Read an object from a JSON file. Implementation may have a DANGEROUS source (no source protection against deletion/change)
     * @param file the file path
     * @param clazz the object class to read the JSON to
     * @param <T>
     * @return the object
     * @throws IOException
     */
    <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException;

    <T> T readObjectUnsafe(String file, Class<T> clazz) throws IOException;

    /**
     * List files and directories in <i>path</i> directory
     * @param directory the directory path
     * @return all files and directories under the <i>directory</i> directory
     * @throws IOException
     */
    List<RelFile> listFiles(RelFile directory) throws IOException;

    /**
     * Same as listFiles(RelFile), with the path given as a string.
     */
    List<RelFile> listFiles(String path) throws IOException;

    /**
     * Deeply List files and directories in <i>path</i> directory. Like the JDK7 equivalent "Files.walkFileTree"
     * @param directory the directory path
     * @return all files and directories, recursively, under the <i>directory</i> directory
     * @throws IOException
     */
    List<RelFile> listRecursive(RelFile directory) throws IOException;

    /**
     * Same as listRecursive(RelFile), with the path given as a string.
     */
    List<RelFile> listRecursive(String path) throws IOException;

    /**
     * List files and directories but do not preserve ordering. May not be supported by implementations.
     * For example on zips:
     * <ul>
     *     <li>zipFstreams: List files and directories preserving ordering, need to parse all the zip to do that</li>
     *     <li>zipFast: List files and directories <strong>without</strong> preserving ordering</li>
     * </ul>
     * @param path the directory path
     * @return all files and directories under the <i>path</i> directory, no preserving ordering.
     * @throws IOException
     */
    List<RelFile> listFilesUnordered(RelFile path) throws IOException;

    /**
     * Lists the entries of the directory that the filter accepts.
     */
    List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException;

    List<RelFile> listFiles(String path, RelFileFilter filter) throws IOException;

    /**
     * Recursive listing restricted to entries the filter accepts.
     */
    List<RelFile> listRecursive(RelFile directory, RelFileFilter filter) throws IOException;

    List<RelFile> listRecursive(String path, RelFileFilter filter) throws IOException;

    /**
     * Check if the file or directory exists at the path
     * @param file the file path
     * @return true if the file or the directory exists, false otherwise
     * @throws IOException
     */
    boolean exists(RelFile file) throws IOException;

    /**
     * Same as exists(RelFile), with the path given as a string.
     */
    boolean exists(String path) throws IOException;

    /**
     * Check if a file is a simple file
     * @param file the file path
     * @return true if a file exists at this path, false otherwise
     * @throws IOException
     */
    boolean isFile(RelFile file) throws IOException;

    boolean isFile(String path) throws IOException;

    /**
     * Check if a file is a directory
     * @param file the file path
     * @return true if a directory exists at this path, false otherwise
     * @throws IOException
     */
    boolean isDirectory(RelFile file) throws IOException;

    boolean isDirectory(String path) throws IOException;

    /**
     * Get the last modified time of a file or directory
     * @param file the file path
     * @return the last modified time (unix timestamp in millisec) or -1 if the file does not exist
     * @throws IOException
     */
    long getLastModified(RelFile file) throws IOException;

    /**
     * Same as getLastModified(RelFile); returns -1 when the path does not exist.
     */
    long getLastModified(String path) throws IOException;

    /**
     * Get attributes of a file or directory (type, last modified time and length)
     * @param file the file path
     * @return the attributes, null if the path does not exist
     * @throws IOException
     */
    RelFileAttribute getAttributes(RelFile file) throws IOException;

    /**
     * Get the hash of a file
     * @param file the file path
     * @return the hash
     * @throws IOException
     */
    byte[] getHash(RelFile file) throws IOException;

    byte []  getHash(String  path) throws IOException;

    /**
     * Get the size of a file
     * @param file the file path
     * @return the size if the path is a file, -1 otherwise
     * @throws IOException
     */
    long getLength(RelFile file) throws IOException;

    /**
     * Same as getLength(RelFile); returns -1 when the path is not a file.
     */
    long getLength(String path) throws IOException;

    /**
     * Read an object from a JSON file. Return defaut if the file does not exist
     * @param file the file path
     * @param clazz the object class to read the JSON to
     * @param <T>
     * @return the object
     * @throws IOException
     */
    <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException;

    /**
     * Read an object from a JSON file. Return defaut if the file does not exist
     * @param file the file path
     * @param clazz the object class to read the JSON to
     * @param <T>
     * @return the object
     * @throws IOException
     */
    <T> T readObjectDefault(String file, Class<T> clazz) throws IOException;

    /**
     * View of a sub-directory of this file system
     */

    default ReadOnlyFS directoryView(RelFile directory) throws IOException {
        // The view wraps this file system, so reads through it go to this instance under the given
        // directory.
        return new SubReadWriteFS(this, directory);
    }

    /**
     * The string is converted with RelFile.fromPath before building the view.
     */
    default ReadOnlyFS directoryView(String directory) throws IOException {
        return directoryView(RelFile.fromPath(directory));
    }


    /**
     * Returns a text rendering of the file tree.
     */
    String dumpTree() throws IOException;


    /**
     * Pure internal use: return an object
     * @param file the file path
     * @return the object
     * @throws IOException
     */
    <T> T readObjectDefaultUnsafe(RelFile file, Class<T> clazz) throws IOException;


    <T> T readObjectDefaultUnsafe(String file, Class<T> clazz) throws IOException;

    /**
     * Returns the stored content object as is, without the protections of the safe readers.
     */
    FileContent readContentUnsafe(RelFile file) throws IOException;

    /**
     * Compressed bytes with the compressor needed to expand them and the length after expansion.
     */
    class CompressedFileData {
        public final byte[] data;
        public final FileContentCompressor compressor;
        public final long uncompressedLength;
        public CompressedFileData(byte[] data, FileContentCompressor compressor, long uncompressedLength) {
            this.data = data;
            this.compressor = compressor;
            this.uncompressedLength = uncompressedLength;
        }
    }
    /**
     * Returns the content still compressed, so it can be written elsewhere without a decompress
     * and recompress step.
     */
    CompressedFileData readCompressedBytesUnsafe(RelFile file) throws IOException;
}
