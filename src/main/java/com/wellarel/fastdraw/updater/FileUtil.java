/*
 * Copies and moves files, and unpacks a zip archive over an install folder with rollback.
 * Unpacking writes each entry under the root, first moving any file it would overwrite into a
 * backup folder with the path-based move. On the first failing entry it stops and moves the
 * backed-up files recorded so far back into place. The File-based move tries a rename and falls
 * back to per-child moves for directories or a byte copy for files. Failures are logged through
 * FastLogger and reported as false rather than thrown.
 */
package com.wellarel.fastdraw.updater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class does utility operations on files.
 */
public class FileUtil {

	/**
	 * Size of the copy buffers in move and unpack.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Service method to copy a file.
	 * 
	 * @param strSrc
	 * @param strDest
	 */
	public void CopyFile(String strSrc, String strDest) {
		File inputFile = new File(strSrc);
		File outputFile = new File(strDest);

		try {
			FileInputStream in = new FileInputStream(inputFile);
			FileOutputStream out = new FileOutputStream(outputFile);
			int c;

			// Copies one byte per read call until read returns -1 at end of stream.
			while ((c = in.read()) != -1)
				out.write(c);

			in.close();
			out.close();
			System.out.println("File Copied Successfully");
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Move file from source location to destination location.
	 */
	public static boolean move(String strSrc, String strDest) {

		try {
			// open input
			FileInputStream inputFile = new FileInputStream(strSrc);
			BufferedInputStream in = new BufferedInputStream(inputFile);
			// open output file
			File dest = new File(strDest);
			// Creates missing parent folders; a bare file name has no parent, and the resulting
			// exception ends in the catch with false.
			dest.getParentFile().mkdirs();
			// An existing destination is removed first so the copy replaces it.
			if (dest.exists()) {
				// Platform independent deletion of the output file
				dest.delete();
			}
			FileOutputStream fos = new FileOutputStream(dest);
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
			// Transfer the data
			byte[] buf = new byte[BUFFER_SIZE];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1) {
				bout.write(buf, 0, bytesRead);
			}
			// close files before deleting the source, an open file can't be removed on every platform
			bout.close();
			in.close();
			// Platform independent delete of the input file
			if (!new File(strSrc).delete()) {
				FastLogger.getLogger().warning(MessageFormat.format("FileUtil.move: couldn''t remove {0}", strSrc));
			}
		} catch (Exception ex) {
			FastLogger.logStackTrace(ex);
			return false;
		}

		return true;
	}

	/**
	 * Move file/directory from a source to a destination location.
	 */
	public static boolean move(File srcFile, File destFile) {
		// When the rename fails, the content is moved by hand instead.
		if (!srcFile.renameTo(destFile)) {
			if (srcFile.isDirectory()) {
				// move the children out one by one
				for (File f : srcFile.listFiles()) {
					// Recurses per child; the first failing child returns false and leaves the
					// children already moved at the destination.
					if (!move(f, new File(destFile, f.getName()))) {
						return false;
					}
				}
				// all children (if any) have been moved out, so the source can be removed
				if (!srcFile.delete()) {
					FastLogger.getLogger().warning(MessageFormat.format("FileUtil.move: couldn''t remove {0}", srcFile.getAbsolutePath()));
				}
			} else {
				if (!destFile.mkdirs()) {
					FastLogger.getLogger().warning(MessageFormat.format("FileUtil.move: couldn''t create destination directory for {0}", destFile.getAbsolutePath()));
				}
				// Byte copy through the path-based move, which deletes the source afterwards.
				if (!move(srcFile.getAbsolutePath(), destFile.getAbsolutePath())) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns true only if every entry was written; backup receives the replaced files under their
	 * entry names, and logger gets the progress messages.
	 */
	public static boolean unpack(String archive, String root, String backup, Logger logger) {
		ZipFile zipfile = null;
		InputStream is = null;
		BufferedOutputStream dest = null;
		boolean failure = false;
		// Names of the file entries that reached the backup step, which is the list a rollback
		// walks.
		List<String> files = new ArrayList<String>();
		try {
			(new File(backup)).mkdirs();
			
			zipfile = new ZipFile(archive);
			logger.fine(MessageFormat.format("Unpacking archive ''{0}'' to ''{1}''", archive, root));
			Enumeration<? extends ZipEntry> enumeration = zipfile.entries();
			// Stops after the first failed entry; the inner finally still closes that entry's
			// streams.
			while (!failure && enumeration.hasMoreElements()) {
				ZipEntry zipentry = enumeration.nextElement();

				try {
					logger.fine(MessageFormat.format("  Unpacking {0}...", zipentry.getName()));
					// an entry may not reach outside the root folder
					if (!new File(root, zipentry.getName()).getCanonicalFile().toPath().startsWith(new File(root).getCanonicalFile().toPath())) {
						throw new IOException(MessageFormat.format("Entry {0} lies outside {1}", zipentry.getName(), root));
					}

					if (zipentry.isDirectory()) {
						(new File(root, zipentry.getName())).mkdirs();
						continue;
					} else {
						byte[] buf = new byte[BUFFER_SIZE];

						// Recorded before the backup, so the failing entry's name is also restored
						// if its backup copy exists.
						files.add(zipentry.getName());

						File file = new File(root, zipentry.getName());
						file.getParentFile().mkdirs();

						//backup before we overwrite the existing file.
						if (file.exists() && !move(file.getAbsolutePath(), String.format("%s%s%s", backup, File.separator, zipentry.getName()))) {
							throw new IOException(MessageFormat.format("Could not back up {0}", file.getAbsolutePath()));
						}

						is = new BufferedInputStream(zipfile
								.getInputStream(zipentry));

						dest = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
						int n;
						while ((n = is.read(buf)) != -1)
							dest.write(buf, 0, n);
					}
				} catch (IOException ioe) {
					FastLogger.logStackTrace(ioe);
					failure = true;
				} finally {
					// Closing here releases the file even when copying failed, and nulling keeps
					// the next entry from closing it again.
					if (dest != null) {
						dest.flush();
						dest.close();
						dest = null;
					}
					if (is != null) {
						is.close();
						is = null;
					}
				}
			}
		} catch (IOException e) {
			// Reached when the archive cannot be opened, or when a close in the per-entry finally
			// throws.
			logger.severe(MessageFormat.format("Error occurred accessing archive {0}", archive));
			FastLogger.logStackTrace(e);
			failure = true;
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					FastLogger.logStackTrace(e);
				}
			}
		}

		if (failure) {
			logger.warning("Begin restore:");
			// Rollback runs only after the archive has been closed.
			restoreFiles(files, backup, root, logger);
		}

		return !failure;
	}

	/**
	 * Moves each backed-up file back under root, over what the unpack wrote; a failed move is only
	 * logged inside move.
	 */
	private static void restoreFiles(List<String> files, String backup, String root, Logger logger) {
		for (String filename : files) {
			File src = new File(backup, filename);
			File dest = new File(root, filename);
			// Files that did not exist before unpacking have no backup copy and stay as unpacked.
			if (!src.exists()) {
				continue;
			}
			logger.fine(MessageFormat.format("Restoring {0}", filename));
			move(src.getAbsolutePath(), dest.getAbsolutePath());
		}
	}
}
