package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.ws.integration.profserv.commons.ZipUtils;
import com.peltetec.wssdk.WSContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is multi-purpose utility class that would handle Zip file operations
 */
public class WSZipUtils extends ZipUtils {
    /**
     * This method would add an InputStream with specified file name to ZIP File in tmp
     *
     * @param context WS Context to get the TMP Directory from
     * @param zipFile ZIP File to add Input Stream to
     * @param fileName File Name of the resulting file
     * @param is Input Stream to add to ZIP File
     * @throws java.io.IOException Thrown if an I/O error occurs
     */
    public static void addToZipFile(WSContext context, File zipFile, String fileName, InputStream is) throws IOException {
        // Every overload only adds the temporary directory taken from the context and passes the
        // other arguments on in the same order. Handling of missing files or duplicate entry names
        // is therefore that of ZipUtils.
        ZipUtils.addToZipFile(zipFile, fileName, is, WSUtils.getTempDirectory(context));
    }

    /**
     * This method would add an array of bytes with specified file name to ZIP File in tmp
     *
     * @param context WS Context to get the TMP Directory from
     * @param zipFile ZIP File to add bytes to
     * @param fileName File Name of the resulting file
     * @param bytes Bytes to add to ZIP File
     * @throws java.io.IOException Thrown if an I/O error occurs
     */
    public static void addToZipFile(WSContext context, File zipFile, String fileName, byte[] bytes) throws IOException {
        ZipUtils.addToZipFile(zipFile, fileName, bytes, WSUtils.getTempDirectory(context));
    }

    /**
     * This method would add an array of files to ZIP File in tmp
     *
     * @param context WS Context to get the TMP Directory from
     * @param zipFile ZIP File to add files to
     * @param filesToAdd Array of files to add
     * @throws java.io.IOException Thrown if an I/O error occurs
     */
    public static void addToZipFile(WSContext context, File zipFile, File[] filesToAdd) throws IOException {
        // The array is passed on as given, one entry per file.
        ZipUtils.addToZipFile(zipFile, filesToAdd, WSUtils.getTempDirectory(context));
    }

    /**
     * This method would add a file to ZIP File in tmp
     *
     * @param context WS Context to get the TMP Directory from
     * @param zipFile ZIP File to add file to
     * @param fileToAdd File to add
     * @throws java.io.IOException Thrown if an I/O error occurs
     */
    public static void addToZipFile(WSContext context, File zipFile, File fileToAdd) throws IOException {
        // The entry name comes from ZipUtils for the file itself; use the overload with fileName
        // to store it under another name.
        ZipUtils.addToZipFile(zipFile, fileToAdd, WSUtils.getTempDirectory(context));
    }

    /**
     * This method would add a file with specified name to ZIP File in tmp
     *
     * @param context WS Context to get the TMP Directory from
     * @param zipFile ZIP File to add file to
     * @param fileName File name of the result
     * @param fileToAdd File to add
     * @throws java.io.IOException Thrown if an I/O error occurs
     */
    public static void addToZipFile(WSContext context, File zipFile, String fileName, File fileToAdd) throws IOException {
        // The file is stored under fileName rather than its own name.
        ZipUtils.addToZipFile(zipFile, fileName, fileToAdd, WSUtils.getTempDirectory(context));
    }
}
