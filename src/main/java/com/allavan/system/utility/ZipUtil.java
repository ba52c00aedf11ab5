/*
 * Writes a new zip to a sibling ".tmp" file. It first copies every entry of the existing zip, then
 * walks srcDir recursively adding the files that are not excluded, and finally swaps the temp file
 * in for the old zip. One name set is shared by both steps, so a file whose entry name already
 * exists is skipped and the old content is kept.
 */
package com.allavan.system.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers.
 */
public class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * Adds the files under srcDir to the zip file, appending to it when it exists already. Entries
	 * are named "&lt;name of srcDir&gt;/&lt;path below srcDir&gt;". Every file is taken (callers pass
	 * no includes); excludes are comma-separated wildcard patterns (* and ?) matched against the
	 * path below srcDir or the file name, null or empty excluding nothing; an excluded folder is
	 * skipped whole.
	 */
	public static void addFilesToZip(String zipFile, String srcDir, String includes, String excludes)
			throws FileNotFoundException {
		File src = new File(srcDir);
		if (!src.isDirectory()) {
			throw new FileNotFoundException(srcDir);
		}
		Pattern[] excludePatterns = toPatterns(excludes);
		File target = new File(zipFile);
		// The temp file sits beside the target, so the final rename stays within one directory.
		File tmp = new File(target.getAbsolutePath() + ".tmp");
		Set<String> names = new HashSet<String>();
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
			try {
				if (target.isFile()) {
					ZipFile old = new ZipFile(target);
					try {
						// Each copied entry gets a fresh ZipEntry holding only its name, so its
						// stored time becomes the time of this run.
						for (ZipEntry entry : java.util.Collections.list(old.entries())) {
							names.add(entry.getName());
							out.putNextEntry(new ZipEntry(entry.getName()));
							copy(old.getInputStream(entry), out);
							out.closeEntry();
						}
					} finally {
						old.close();
					}
				}
				// Entries start with the folder's own name; e.g. srcDir "/data/conf" holding a.xml
				// gives the entry "conf/a.xml".
				addDir(out, src, src.getName() + "/", "", excludePatterns, names);
			} finally {
				out.close();
			}
			// The old zip is deleted before the rename because renameTo can fail over an existing
			// file on some platforms.
			if (target.exists() && !target.delete()) {
				throw new IOException("Cannot replace " + zipFile);
			}
			if (!tmp.renameTo(target)) {
				throw new IOException("Cannot write " + zipFile);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException, including one raised when the temp file cannot be opened,
			// passes out as declared; any other I/O error becomes an UncheckedIOException.
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void addDir(ZipOutputStream out, File dir, String prefix, String relative, Pattern[] excludes,
			Set<String> names) throws IOException {
		File[] files = dir.listFiles();
		// listFiles returns null when the folder cannot be read, and such a folder is skipped
		// without error.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String path = relative + file.getName();
			// A pattern may hit the relative path or the bare name; e.g. "*.bak" drops x.bak in
			// any folder, and "logs" drops a "logs" folder with all its contents.
			if (matches(excludes, path, file.getName())) {
				continue;
			}
			if (file.isDirectory()) {
				addDir(out, file, prefix, path + "/", excludes, names);
			} else if (names.add(prefix + path)) {
				out.putNextEntry(new ZipEntry(prefix + path));
				copy(new FileInputStream(file), out);
				out.closeEntry();
			}
		}
	}

	private static boolean matches(Pattern[] patterns, String path, String name) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(path).matches() || pattern.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	private static Pattern[] toPatterns(String wildcards) {
		if (wildcards == null || wildcards.trim().length() == 0) {
			return new Pattern[0];
		}
		String[] parts = wildcards.split(",");
		Pattern[] patterns = new Pattern[parts.length];
		for (int i = 0; i < parts.length; i++) {
			StringBuilder regex = new StringBuilder();
			// Backslashes become slashes, so patterns written with Windows separators match the
			// "/" paths built here. Because "*" becomes ".*", it also matches across "/".
			for (char c : parts[i].trim().replace('\\', '/').toCharArray()) {
				if (c == '*') {
					regex.append(".*");
				} else if (c == '?') {
					regex.append('.');
				} else {
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			patterns[i] = Pattern.compile(regex.toString());
		}
		return patterns;
	}

	private static void copy(InputStream in, ZipOutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream; it returns 0 only for an empty buffer, so
			// testing for > 0 ends the loop correctly.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The input is always closed here, including for the streams opened inline by the
			// callers.
			in.close();
		}
	}
}
