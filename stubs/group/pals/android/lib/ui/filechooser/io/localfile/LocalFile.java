/*
 * Stand-in for the file chooser library's LocalFile, which no registry serves: a java.io.File,
 * as the app reads each chosen file as one.
 */
package group.pals.android.lib.ui.filechooser.io.localfile;

import java.io.File;

public class LocalFile extends File {

	public LocalFile(File file) {
		super(file.getPath());
	}
}
