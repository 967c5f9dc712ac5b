/*
 * Prepares the jar folder named by the wcr.approvalclient system property and returns its path.
 * The first call checks that the folder exists, empties it, and copies the /dependencies tree
 * packed with this class into it; later calls return the cached path without touching the disk.
 */
package com.dorviza.webcenter.classloaders;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

public class ResourcesUtil {
	private static String JARLOCATION = null;
	
	public static synchronized String initJARDirectory() {
		// Because the method is synchronized and checks for null, only one caller ever does the
		// wipe and copy.
		if (JARLOCATION == null) {
			JARLOCATION = System.getProperty("wcr.approvalclient");
			if (JARLOCATION == null) {
				throw new RuntimeException("The wcr.approvalclient vm argument has to be specified");
			}
			// One trailing backslash is dropped, so "dir\" becomes "dir" and later joins with a
			// separator do not double it.
			if (JARLOCATION.endsWith("\\")) {
				JARLOCATION = JARLOCATION.substring(0, JARLOCATION.length() - 1);
			}
			File jarDir = new File(JARLOCATION);
			if (!jarDir.exists()) {
				throw new RuntimeException("The wcr.approvalclient vm argument has to point to a valid directory");
			}
			if (!jarDir.isDirectory()) {
				throw new RuntimeException("The wcr.approvalclient vm argument has to point to a valid directory");
			}
			try {
				// Every file already in the folder is deleted before the copy.
				FileUtils.cleanDirectory(jarDir);
				copyFromJAR("/dependencies", jarDir.toPath());
			} catch (IOException | URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		return JARLOCATION;
	}
	
	private static void copyFromJAR(final String source, final Path target) throws URISyntaxException, IOException {
		// The URI of this class's package resource is opened as a file system, so the walk reads
		// from the archive holding this class.
		URI resource = ResourcesUtil.class.getResource("").toURI();
		try (FileSystem fileSystem = FileSystems.newFileSystem(resource,
				Collections.<String, String>emptyMap())) {
			final Path jarPath = fileSystem.getPath(source);
			Files.walkFileTree(jarPath, new SimpleFileVisitor<Path>() {
				private Path currentTarget;

				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
						throws IOException {
					String dirPath = dir.toString();
					// Removing the source prefix maps an archive directory onto the target, e.g.
					// /dependencies/jboss becomes the target plus /jboss.
					currentTarget = Paths.get(target + dirPath.replace(source, ""));
					Files.createDirectories(currentTarget);
					return FileVisitResult.CONTINUE;
				}
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
						throws IOException {
					// The parent directory already exists because the walk visits each directory
					// before its entries, and existing files are overwritten.
					Files.copy(file, target.resolve(jarPath.relativize(file).toString()),
							StandardCopyOption.REPLACE_EXISTING);
					return FileVisitResult.CONTINUE;
				}
			});
		}
	}
	
}
