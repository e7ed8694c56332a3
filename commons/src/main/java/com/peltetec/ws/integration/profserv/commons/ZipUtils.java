package com.peltetec.ws.integration.profserv.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Category;

/**
 * Utilities for reading from and writing to zip files
 * 
 */
public class ZipUtils {

	/** Buffer size for reading/writing */
	private static final int BUFFER_SIZE = 512;
	
	/**
	 * log4j Logger
	 */
	private static final Category log = Category.getInstance(ZipUtils.class);

	/**
	 * Add a file to an existing zip file from a stream
	 * 
	 * @param zipFile
	 *            the zip file to add the new file to
	 * @param fileName
	 *            the name of the file to add to the zip file
	 * @param is
	 *            the input stream containing the file
	 */
	public static void addToZipFile(File zipFile, String fileName,
			InputStream is, File tmpDir) throws IOException {

		// ZipInputStream finds no entries in an empty file, so a new archive ends up holding only
		// the added file.
		if (!zipFile.exists()) {
			zipFile.createNewFile();
		}

		// The archive is rebuilt in a temp file under tmpDir and copied back only once it is
		// complete. The time suffix keeps names from repeated calls apart.
		File tmpFile = File.createTempFile(zipFile.getName(), ""
				+ System.currentTimeMillis() + "", tmpDir);

		FileOutputStream fos = new FileOutputStream(tmpFile);
		ZipOutputStream zos = new ZipOutputStream(fos);
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));

			ZipEntry entry = null;
			// Copies every existing entry by name only; timestamps and other metadata are not kept.
			while((entry = zis.getNextEntry()) != null){
				//replace the old version of the file
				if (fileName.equals(entry.getName())){
					log.debug("replacing entry " + entry.getName());
					// getNextEntry closes the skipped entry itself, so no closeEntry call is needed
					// before continue.
					continue;
				}
				insertIntoZip(zos, entry.getName(), zis);
				zis.closeEntry();
			}
			zis.close();

			// The new content goes last, after the old entry of the same name has been dropped.
			insertIntoZip(zos, fileName, is);
		
			// Closing zos writes the central directory. The copy back must come after this, or the
			// archive is incomplete.
			zos.close();
			FileUtils.copyFile(tmpFile, zipFile);
		} finally {
			// On failure too, the streams are closed and the temp file is removed.
			if (zis != null)
				zis.close();
			fos.close();
			tmpFile.delete();
		}
	}
	

	/**
	 * Add a file to an existing zip file from a byte array
	 * 
	 * @param zipFile
	 *            the zip file to add the new file to
	 * @param fileName
	 *            the name of the file to add to the zip file
	 * @param bytes
	 *            the byte array containing the file
	 */
	public static void addToZipFile(File zipFile, String fileName, byte[] bytes, File tmpDir) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		addToZipFile(zipFile, fileName, is, tmpDir);
		is.close();
	}
	
	/**
	 * Add files from disk to an existing zip file
	 * 
	 * @param zipFile
	 *            the zip file to add the new files to
	 * @param filesToAdd
	 *            the files to add to the zip file
	 */
	public static void addToZipFile(File zipFile, File[] filesToAdd, File tmpDir) throws IOException {
		// Each file rewrites the whole archive. Files with the same simple name replace each
		// other, and the last one wins.
		for(int x=0; x<filesToAdd.length; x++){
			ZipUtils.addToZipFile(zipFile, filesToAdd[x], tmpDir);
		}
	}	

	/**
	 * Add a file to an existing zip file from a file on a disk
	 * 
	 * @param zipFile
	 *            the zip file to add the new file to
	 * @param fileToAdd
	 *            the file on disk to add, stored under its own name
	 */	
	public static void addToZipFile(File zipFile, File fileToAdd, File tmpDir) throws IOException {
		FileInputStream is = new FileInputStream(fileToAdd);
		// Stored at the archive root under the file's simple name, without its directory.
		addToZipFile(zipFile, fileToAdd.getName(), is, tmpDir);
		is.close();
	}	
	

	/**
	 * Add a file to an existing zip file from a file on a disk
	 * 
	 * @param zipFile
	 *            the zip file to add the new file to
	 * @param fileName
	 *            the name of the file to add in the zip file
	 * @param fileToAdd
	 *            the file on disk to add
	 */	
	public static void addToZipFile(File zipFile, String fileName, File fileToAdd, File tmpDir) throws IOException {
		FileInputStream is = new FileInputStream(fileToAdd);
		addToZipFile(zipFile, fileName, is, tmpDir);
		is.close();
	}		

	/**
	 * Read a file from a zip file
	 * 
	 * @param zipFile
	 *            the zip file to read from
	 * @param fileName
	 *            the file to read from the zip file
	 * @return the contents of the file as a byte array
	 */
	public static byte[] readFromZip(ZipFile zipFile, String fileName)
			throws IOException {
		// Returns null both for a missing entry and for a read error; a read error is logged, not
		// thrown.
		ZipEntry entry = zipFile.getEntry(fileName);
		if (entry == null) {
			return null;
		}
		ByteArrayOutputStream bos = null;
		InputStream is = null;
		try{
			bos = new ByteArrayOutputStream();
			is = zipFile.getInputStream(entry);
			
			byte[] data = new byte[BUFFER_SIZE];
			// read may return fewer bytes than asked for; only charsRead bytes are copied.
			int charsRead = is.read(data, 0, BUFFER_SIZE);
			while (charsRead != -1) {
				bos.write(data, 0, charsRead);
				charsRead = is.read(data, 0, BUFFER_SIZE);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			log.error("Zip IO Error: ", e);
			return null;	
		} finally {
			if (bos != null)
				bos.close();
			if (is != null)
				is.close();
		}

	}
	
	/**
	 * Read a file from a zip file
	 * 
	 * @param zipFile
	 *            the zip file to read from
	 * @param fileName
	 *            the file to read from the zip file
	 * @return the contents of the file as a byte array
	 */
	public static byte[] readFromZip(File zipFile, String fileName)
			throws IOException {
		try (ZipFile zf = new ZipFile(zipFile)) {
			return readFromZip(zf, fileName);
		}
	}
	
	/**
	 * Read all the files from a zip file, keeping its directories
	 * 
	 * @param zipFile
	 *            the zip file to read from
	 * @param tmpDir
	 *            the directory to extract into
	 * @return the extracted files
	 */
	public static File[] readAllFromZip(File zipFile, File tmpDir)
			throws IOException {
		return readAllFromZip(zipFile, tmpDir, true);
	}	
		
	/**
	 * Read all the files from a zip file
	 * 
	 * @param zipFile
	 *            the zip file to read from
	 * @param tmpDir
	 *            the directory to extract into
	 * @param createDirectory
	 *            whether to keep the zip's directories or extract flat
	 * @return the extracted files
	 */
	public static File[] readAllFromZip(File zipFile, File tmpDir, boolean createDirectory)
			throws IOException {
		File zipEntryFile = null;
		
		// A missing archive gives null, not an empty array.
		if (!zipFile.exists())
			return null;
		
		ZipFile zf = new ZipFile(zipFile);
		
		List tmpFiles = new ArrayList();
		
		// This pass creates the directory entries first, before any file entries are written.
		Enumeration entries = zf.entries();
		while(entries.hasMoreElements()){
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.isDirectory()){
				if (createDirectory) {
					zipEntryFile = resolveEntryFile(tmpDir, entry.getName());
					zipEntryFile.mkdir();
					tmpFiles.add(zipEntryFile);
				}
			}
		}
		
		Enumeration entries2 = zf.entries();
		while(entries2.hasMoreElements()){
			ZipEntry entry = (ZipEntry) entries2.nextElement();
			if (!entry.isDirectory()){
				InputStream is = null;
				
				try{
					is = zf.getInputStream(entry);
					String filename = entry.getName();

					if (!createDirectory) {
						// Flat mode keeps only the part after the last slash. Example: a/x.txt and
						// b/x.txt both map to tmpDir/x.txt.
						filename = filename.substring(filename.lastIndexOf("/")+1);
					}
					// The entry name is checked against tmpDir, so names such as ../x cannot land
					// outside it.
					zipEntryFile = resolveEntryFile(tmpDir, filename);
					// Zip archives need not list parent directories, so the parents are created
					// here.
					zipEntryFile.getParentFile().mkdirs();
					zipEntryFile.createNewFile();
					FileUtils.streamToFile(is, zipEntryFile);
					
				} catch (IOException e) {
					log.error("Zip IO Error: ", e);
					// One failed entry ends the whole extraction with null; files already written
					// stay on disk.
					zf.close();
					return null;				
				} finally {
					if(is != null)
						is.close();
				}
					tmpFiles.add(zipEntryFile);
			} 
		}
		
		zf.close();
		
		return (File[])tmpFiles.toArray(
							new File[tmpFiles.size()]);
	}		
	
	/**
	 * Canonical paths resolve .. and symbolic links before the prefix test. The trailing separator
	 * keeps /tmp/out from accepting /tmp/outside. Returns the non-canonical target.
	 */
	private static File resolveEntryFile(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir.getAbsolutePath(), entryName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside the target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Throws NullPointerException when no entry has that name.
	 */
	public String getFilePath(ZipFile zipFile, String fileName){
		return zipFile.getEntry(fileName).getName();
	}
	
	public String getFilePath(File zipFile, String fileName){
		try (ZipFile zf = new ZipFile(zipFile)) {
			return getFilePath(zf, fileName);
		} catch (IOException e) {
			log.error("Zip IO Error: ", e);
			return null;				
		}
	}

	/**
	 * Low level method to add a file to a zip file
	 * 
	 * @param zos
	 *            the ZipOutput stream
	 * @param fileName
	 *            the name to put in the zip file
	 * @param is
	 *            the input stream containing the file
	 */
	public static void insertIntoZip(ZipOutputStream zos, String fileName,
			InputStream is) throws IOException {
		// Reads is to its end and closes only the zip entry; closing is stays with the caller.
		byte[] data = new byte[BUFFER_SIZE];

		zos.putNextEntry(new ZipEntry(fileName));

		// read may return fewer bytes than the buffer size; only charsRead bytes are written.
		int charsRead = is.read(data, 0, BUFFER_SIZE);
		while (charsRead != -1) {
			zos.write(data, 0, charsRead);
			charsRead = is.read(data, 0, BUFFER_SIZE);
		}
		zos.closeEntry();

	}

}
