package app.image;

import java.io.File;

import app.db.MediaFiles;
import utils.file.FileHandle;

public abstract class FileImageSource extends ImageSourceBase {
	private final String name;
	private final FileHandle source;

	public FileImageSource(String name, FileHandle source) {
		this.name = name;
		this.source = source;
	}

	/**
	 * str is resolved against the app's internal files directory.
	 */
	public static String getFilePath(String str) {
		return new File(MediaFiles.getInternalFilesDir(), str).getAbsolutePath();
	}

	/**
	 * The cache key of the thumbnail of the file at path; the "THUMB_" prefix keeps it apart from
	 * the key of the full image, which is the path itself.
	 */
	public static String keyForPath(String path) {
		return "THUMB_" + path;
	}

	@Override
	public String getPath() {
		// Returns null when there is no source.
		return getSource() != null ? getSource().toString() : null;
	}

	@Override
	public String getTitle() {
		// Title and name are the same value.
		return this.name;
	}

	public FileHandle getSource() {
		return this.source;
	}

	public String getName() {
		return this.name;
	}
}
