package com.syratec.emailproxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static whitelist that judges files by name only; matching is case-insensitive because the
 * extension is upper-cased before lookup.
 */
public class FileExtensionsManager {

	/** Accepted file extensions. */
	private static final String[] acceptedExtensions = { "3GA","3GP", "AMR", "AVI", "BMP", "BZ2", "CAD", "CSV", "DIB", "DOC", "DOCX",
			"DWG", "EML", "EMZ", "FLAC", "FLV", "GIF", "GZ", "HEIC", "HEIF", "HTM", "HTML", "ICO", "JFIF",
			"JPE", "JPG", "JPEG", "JSON", "M1A", "M1V", "M2A", "M4A", "M4B", "M4P", "M4R", "M4V", "MOV",
			"MP1", "MP2", "MP3", "MP4", "MPA", "MPEG", "MPG", "MPV", "MSG", "ODT", "OGA", "OGG", "OGM",
			"OGV", "OGX", "PDF", "PJPEG", "PNG", "PPT", "PPTX", "PRC", "QT", "RTF", "SMIL", "SPX", "SVG",
			"TAR", "TIF", "TIFF", "TXT", "VCARD", "VCF", "WAV", "WEBM", "WEBP", "WMV",
			"XLS", "XLSB", "XLSM", "XLSX", "XML", "ZIP" };

	/** Accepted RFC822 message file extensions */
	private static final String[] acceptedMessageExtensions = { "EML", "MSG" };

	/** acceptedExtensionSet instance as a Set. */
	private static Set<String> acceptedExtensionSet = Collections.unmodifiableSet(Arrays.stream(acceptedExtensions).collect(Collectors.toSet()));

	/** acceptedMessageExtensionsSet instance as a Set. */
	private static Set<String> acceptedMessageExtensionSet = Collections.unmodifiableSet(Arrays.stream(acceptedMessageExtensions)
			.collect(Collectors.toSet()));

	/**
	 * Private constructor to disable instantiating.
	 */
	private FileExtensionsManager() {
		// Do nothing
	}

	/**
	 * Function to get file extension by filename
	 * 
	 * @param fileName
	 * @return
	 */
	private static String getFileExtension(String fileName) {
		// A null name yields a null extension, which neither set contains, so validation returns
		// false.
		if (fileName == null) {
			return null;
		}
		int position = fileName.lastIndexOf('.');
		// No dot at all, or a single leading dot as in ".pdf", means there is no extension.
		if (position <= 0) {
			return null;
		}
		// Takes the text after the last dot: "a.tar.gz" gives "GZ", and "report." gives "", which
		// is rejected.
		return fileName.substring(position + 1).toUpperCase();
	}

	/**
	 * This function check extension of given in parameter file name is in set
	 * of accepted extensions or not
	 * 
	 * @params fileName
	 * @return boolean
	 */
	private static boolean validateFileExtension(String fileName, Set<String> extensionSet) {
		return extensionSet.contains(getFileExtension(fileName));
	}

	/**
	 * This function checks if the given in parameter file extension is in the accepted extension list
	 * true (valid) otherwise false (invalid)
	 *
	 * @params fileName
	 * @return boolean
	 */
	public static boolean isFileExtensionValid(String fileName) {
		return validateFileExtension(fileName, acceptedExtensionSet);
	}

	/**
	 * This function checks if the given in parameter file extension is in the accepted extension list for RFC822
	 * true (valid) otherwise false (invalid)
	 *
	 * @params fileName
	 * @return boolean
	 */
	public static boolean isFileExtensionValidForRFC822(String fileName) {
		// EML and MSG are also in the general list, so any name accepted here is accepted by
		// isFileExtensionValid too.
		return validateFileExtension(fileName, acceptedMessageExtensionSet);
	}
}
