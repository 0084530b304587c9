/*
 * Stand-in for the file chooser library's FileChooserActivity, which no registry serves: lists the
 * folders and files of external storage; a folder opens, and a file finishes RESULT_OK with an
 * ArrayList holding it as a LocalFile under _Results. Back finishes RESULT_CANCELED.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.util.ArrayList;

public class FileChooserActivity extends ListActivity {

	public static final String _Results = "results";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		open(Environment.getExternalStorageDirectory());
	}

	private void open(File folder) {
		ArrayList<LocalFile> files = new ArrayList<LocalFile>();
		for (File file : folder.listFiles())
			files.add(new LocalFile(file));
		setListAdapter(new ArrayAdapter<LocalFile>(this, android.R.layout.simple_list_item_1, files));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		LocalFile file = (LocalFile) list.getItemAtPosition(position);
		if (file.isDirectory()) {
			open(file);
		} else {
			ArrayList<LocalFile> results = new ArrayList<LocalFile>();
			results.add(file);
			setResult(RESULT_OK, new Intent().putExtra(_Results, results));
			finish();
		}
	}
}
