package com.quabelix.desktopwatchmaker.model;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Functions for watch files on the disk
 *
 */
public final class WatchFiles {

    /**
     * Unzip a zip file to the given directory
     *
     * @param zipFile zip file to decompress
     * @param dir directory where to decompress
     */
    public static void unzip(Path zipFile, Path dir) throws IOException {
        // Entries are read through the ZipFile, so each entry stream is closed here after
        // extraction and existing files are overwritten.
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while( entries.hasMoreElements() ) {
                ZipEntry zipEntry = entries.nextElement();
                try (InputStream in = zip.getInputStream(zipEntry)) {
                    extractEntry(zipEntry, dir, in, true);
                }
            }
        }
    }

    /**
     * Unzip a zip stream to the given directory, the stream is closed afterwards
     * 
     * 
     * @param in input stream
     * @param dir directory where to decompress
     */
    public static void unzipStream(InputStream in, Path dir, boolean closeStream) throws IOException {
        // Closing the ZipInputStream also closes the wrapped stream, so the caller's stream is
        // closed even though closeStream is not read here.
        try (ZipInputStream zipIn = new ZipInputStream(in)) {
            ZipEntry zipEntry;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // The shared ZipInputStream must stay open between entries; false here means files
                // already on disk are kept and not overwritten.
                extractEntry(zipEntry, dir, zipIn, false);
            }
        }
        in.close();
    }

    /**
     * The overwrite flag decides whether an existing file is overwritten: true overwrites
     * it, false leaves it untouched.
     */
    private static void extractEntry(ZipEntry zipEntry, Path dir, InputStream in, boolean overwrite) throws IOException {
        // The entry name is resolved against dir, so a name such as "../x" would point outside it
        // until the normalize check below.
        Path newFile = dir.resolve(zipEntry.getName());
        // reject entries that would be written outside of the target directory
        if (!newFile.normalize().startsWith(dir.normalize())) {
            throw new IOException("Invalid zip entry: " + zipEntry.getName());
        }
        if (zipEntry.isDirectory()) {
            newFile.toFile().mkdirs();
            return;
        }
        // When extracting from a stream, an existing file is skipped, so files already present win
        // over the archive contents.
        if (Files.exists(newFile) && !overwrite) {
            return;
        }
        // Zip archives may omit directory entries, so parent folders are created on demand before
        // writing a file.
        if (Files.notExists(newFile.getParent())) {
            Files.createDirectories(newFile.getParent());
        }

        // write file content
        byte[] buffer = new byte[4096];
        int len;
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile.toFile()), buffer.length)) {
            // Reads until end of entry; for a ZipInputStream, -1 marks the end of the current
            // entry, not of the whole archive.
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
        }
    }

    /**
     * Only regular files that pass the filter are stored; directories get no entry of their own,
     * so empty folders are lost.
     */
    public static void zipDirectory(final Path dir, Path zipFile, Predicate<Path> filter) throws IOException {
        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            try (Stream<Path> pathStream = Files.walk(dir)) {
                pathStream.filter(p -> !Files.isDirectory(p) && filter.test(p)).forEach(path -> {
                    String dirPath = dir.toAbsolutePath().toString();
                    String pathInZip = path.toAbsolutePath().toString();
                    // The absolute directory prefix is stripped. For example, dir /a/b and file
                    // /a/b/c/d.png give "/c/d.png".
                    pathInZip = pathInZip.replace(dirPath, "");
                    // Zip entry names use forward slashes, so Windows separators are converted.
                    pathInZip = pathInZip.replace("\\", "/");
                    // This drops the leading separator left after the prefix is stripped, so
                    // "/c/d.png" becomes "c/d.png".
                    pathInZip = pathInZip.substring(1);
                    ZipEntry zipEntry = new ZipEntry(pathInZip);
                    try {
                        zipEntry.setTime(Files.getLastModifiedTime(path).toMillis());
                        zipOut.putNextEntry(zipEntry);
                        // add file content
                        zipOut.write(Files.readAllBytes(path));
                        zipOut.closeEntry();
                    } catch (IOException ex) {
                        // A failing file is logged and skipped, so the archive can be written
                        // without some files and no exception reaches the caller.
                        LogManager.logError(ex);
                    }
                });
            }
        }
    }

    /**
     * Load the properties of the watch maker directory then the properties of the user directory
     *
     * @param libDir watch maker directory
     * @param userDir user directory
     * @param fileName properties file name
     * @return the properties
     * @throws IOException
     */
    public static Properties loadProperties(Path libDir, Path userDir, String fileName) throws IOException {
        // Both files are loaded into one Properties object, so a key in the user file replaces
        // the same key from the library file.
        Properties props = new Properties();
        Path defaultProperties = libDir.resolve(fileName);
        if (Files.exists(defaultProperties)) {
            try (InputStream in = new FileInputStream(defaultProperties.toFile())) {
                props.load(in);
            }
        }
        Path userProperties = userDir.resolve(fileName);
        if (Files.exists(userProperties)) {
            try (InputStream in = new FileInputStream(userProperties.toFile())) {
                props.load(in);
            }
        }
        return props;
    }

    /**
     * Download a watch file to a temporary file
     *
     * @param model the model of the application
     * @param watchUrl the URL to a .watch file
     * @return the downloaded zip file
     */
    public static File downloadWatch(Model model, String watchUrl) throws IOException {
        String tmpName = "desktop-watchmaker";
        // The temp file is named after the last path segment without its extension. For example,
        // ".../clocks/sun.watch" gives "sun".
        if (watchUrl.contains(".watch")) {
            tmpName = watchUrl.substring(watchUrl.lastIndexOf("/") + 1, watchUrl.lastIndexOf(".watch"));
        }
        File zipFile = IOUtils.createTempFile(model, tmpName, "watch");
        Path zipPath = zipFile.toPath();
        String originalWatchUrl = watchUrl;
        
        // A share link from Dropbox ending in "?dl=0" is rewritten below to request the download.
        // Any other URL is checked for known hosts or a .watch suffix.
        if (!watchUrl.contains("dropbox.com") && !watchUrl.contains("dropboxusercontent.com")
                || !watchUrl.endsWith("?dl=0")) {
            if (watchUrl.contains("drive.google.com") && watchUrl.contains("/view")) {
                int index = watchUrl.lastIndexOf("/");
                // This takes the segment before the final "/view". For example,
                // ".../file/d/ID/view" gives "ID".
                String fileId = watchUrl.substring(watchUrl.lastIndexOf("/", index - 1) + 1, index);
                watchUrl = "https://docs.google.com/uc?authuser=0&id=" + fileId + "&export=download";
            } else if (watchUrl.contains("dl.orangedox.com") && !watchUrl.endsWith("?dl=1")) {
                watchUrl = watchUrl + "?dl=1";
            } else if (!watchUrl.endsWith(".watch")) {
                throw new IllegalArgumentException("Not a .watch file. Impossible to download the watch at "
                        + originalWatchUrl);
            }
        } else {
            // The trailing "0" is dropped: "?dl=0" becomes "?dl=1&pv=1".
            watchUrl = watchUrl.substring(0, watchUrl.length() - 1) + "1&pv=1";
        }
        URL url = new URL(watchUrl);
        System.out.println("downloading " + url);
        try (InputStream in = url.openStream();
                ReadableByteChannel rbc = Channels.newChannel(in);
                FileOutputStream fos = new FileOutputStream(zipPath.toFile());) {
            // Long.MAX_VALUE is used as the length limit, so the whole response is copied. A
            // single transferFrom call may still stop before the end of the stream.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
        return zipFile;
    }

    /**
     * Copy a file to a target
     *
     * @param path file to copy
     * @param target where to copy
     */
    public static void copyFile(Path path, Path target, boolean override) throws IOException {
        // When override is false, an existing target is kept. Otherwise it is replaced.
        if (!override && Files.exists(target)) {
            return;
        }
        if (!Files.exists(target.getParent())) {
            Files.createDirectories(target.getParent());
        }
        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Read back to a Java object from an XML input stream
     *
     * @param is input stream of the Objet file
     * @param objectClass the class of the object
     * @return the read object
     * @throws IOException
     */
    public static <T> T readXmlStream(InputStream is, Class<T> objectClass) throws IOException {
        Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        try (final InputStreamReader in = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            // JAXB looks up classes through the thread context loader, so it is pointed at the
            // loader of the target class. The finally block restores the previous loader.
            thread.setContextClassLoader(objectClass.getClassLoader());
            final JAXBContext context = JAXBContext.newInstance(objectClass);
            final Unmarshaller unmarshaller = context.createUnmarshaller();
            // no DTD nor external entities in the parsed XML
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // DTDs and external entities are turned off, so the XML cannot pull in outside files
            // or expand entities.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            return (T) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(in));
        } catch (JAXBException | XMLStreamException e) {
            throw new IOException("Failed to parse input stream.", e);
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Read back to a Java object from an XML file
     *
     * @param objectFile file of the Java object saved in XML format
     * @param objectClass the class of the object
     * @return the read object
     * @throws IOException
     */
    public static <T> T readXml(File objectFile, Class<T> objectClass) throws IOException {
        Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        try (final InputStreamReader in = new InputStreamReader(new FileInputStream(objectFile), StandardCharsets.UTF_8)) {
            thread.setContextClassLoader(objectClass.getClassLoader());
            final JAXBContext context = JAXBContext.newInstance(objectClass);
            final Unmarshaller unmarshaller = context.createUnmarshaller();
            // no DTD nor external entities in the parsed XML
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            return (T) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(in));
        } catch (JAXBException | XMLStreamException e) {
            throw new IOException("Failed to parse " + objectFile.getAbsolutePath(), e);
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Write a Java object to an XML file
     *
     * @param objectFile file of the Java object to save in XML formst
     * @throws IOException
     */
    public static void writeXml(File objectFile, Object object) throws IOException {
        Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(object.getClass().getClassLoader());
            final JAXBContext context = JAXBContext.newInstance(object.getClass());
            final Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // With JAXB_FRAGMENT set, the marshaller writes no XML declaration.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.marshal(object, objectFile);
            // Need to remove extra empty lines
            long previousModifiedDate = objectFile.lastModified();
            // readAllLines uses UTF-8, which matches the JAXB_ENCODING set above.
            List<String> lines = Files.readAllLines(objectFile.toPath());
            try (Writer fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(objectFile), StandardCharsets.UTF_8))) {
                for (String line : lines) {
                    if (!line.trim().isEmpty()) {
                        fileWriter.write(line + "\n");
                    }
                }
            }
            // The saved modification time is put back, so only the marshalling counts as the edit
            // time.
            objectFile.setLastModified(previousModifiedDate);
        } catch (JAXBException e) {
            throw new IOException("Failed to save to " + objectFile.getAbsolutePath(), e);
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Write a Java object to an XML string
     *
     * @param object Java object to save in XML format
     * @throws IOException
     */
    public static String toXml(Object object) throws IOException {
        Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(object.getClass().getClassLoader());
            final JAXBContext context = JAXBContext.newInstance(object.getClass());
            final Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            marshaller.marshal(object, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new IOException("Failed to serialize " + object.getClass().getSimpleName(), e);
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * List the names of all the directories directly inside a directory
     *
     * @param dir directory to read
     * @return the directory names, empty if no directories
     * @throws IOException
     */
    public static List<String> listDirectoryNames(Path dir) throws IOException {
        List<String> files = new ArrayList<>();
        // A missing directory gives an empty list and no exception.
        if (Files.notExists(dir)) {
            return files;
        }
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir, path -> Files.isDirectory(path))) {
            for (Path path : dirStream) {
                files.add(path.getFileName().toString());
            }
        }
        return files;
    }

    /**
     * List the paths of all the directories directly inside a directory
     *
     * @param dir directory to read
     * @return the directories, empty if no directories
     * @throws IOException
     */
    public static List<Path> listDirectories(Path dir) throws IOException {
        List<Path> files = new ArrayList<>();
        if (Files.notExists(dir)) {
            return files;
        }
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir, path -> Files.isDirectory(path))) {
            for (Path path : dirStream) {
                files.add(path);
            }
        }
        return files;
    }

    public static void copyDirectory(Path sourceDir, Path targetDir) throws IOException {
        copyDirectoryEntries(sourceDir, targetDir, false);
    }

    /**
     * Copy all the files inside a directory to a target directory.
     *
     * @param sourceDir directory to copy
     * @param targetDir target directory, created if it does not exist
     * @param includeDirectories should also copy directories
     * @throws IOException
     */
    public static void copyDirectoryEntries(Path sourceDir, Path targetDir, boolean includeDirectories) throws IOException {
        if (Files.notExists(sourceDir)) {
            return;
        }
        if (!Files.exists(targetDir)) {
            targetDir.toFile().mkdirs();
        }
        try (DirectoryStream<Path> dirStream = includeDirectories
                ? Files.newDirectoryStream(sourceDir)
                : Files.newDirectoryStream(sourceDir, path -> Files.isRegularFile(path))) {
            for (Path path : dirStream) {
                if (Files.isDirectory(path)) {
                    Path targetFile = targetDir.resolve(path.getFileName());
                    // Subdirectories are always copied with includeDirectories false, so only the
                    // top level can copy its subfolders. Below that, only files are copied.
                    copyDirectoryEntries(path, targetFile, false);
                } else {
                    // Files that already exist in the target are never overwritten.
                    copyFile(path, targetDir.resolve(path.getFileName()), false);
                }
            }
        }
    }
}
