/*
 * Lets the user pick an audio file and make it the phone ringtone, notification sound or alarm,
 * and also offers a rate prompt and a button that opens ViewRingtoneActivity. chooseRingtone opens
 * a file chooser. onActivityResult checks each returned file's content type, and for an audio file
 * showDialog asks which use it is for. The chosen use starts a worker thread in setRingtone, which
 * copies the file into a per-use folder on external storage; insertRingtone then replaces the
 * matching media entry and sets the system default. The fields ad and pDialog are shared between
 * the dialogs and that thread, and results reach the UI through toastHandler.
 */
package com.talmeza.ringtonesetter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Created while the activity is constructed on the main thread, so runnables that worker
	 * threads post to it run on the main thread, where toasts and dialogs may be touched.
	 */
	Handler	toastHandler = new Handler();
	/**
	 * Posted by insertRingtone once the default has been set.
	 */
	Runnable toastRunnable = new Runnable() {
		
		@Override
		public void run() {
			showToast("Successfully set as Ringtone");			
		}
	};
	
	/**
	 * Posted from the worker thread in setRingtone when the copy fails: closes the progress dialog
	 * and shows the failure toast on the main thread.
	 */
	Runnable failRunnable = new Runnable() {
		
		@Override
		public void run() {
			pDialog.cancel();
			showToast("Can't set as ringtone");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;			
		
		// Only the rate item is handled; returning false for any other item leaves it to the
		// default menu handling.
		if(item.getItemId() == R.id.menu_rate)
		{				
			handled = true;		
			showRateDialog();
		}

		return handled;
	}
	
	public void showRateDialog()
	{		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
		alertDialog.setTitle("Rate");
		alertDialog.setMessage("Do you want to rate this app?");
		
		alertDialog.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A market: URI opens the app's store page; when no installed app can
						// handle the intent, startActivity throws and a toast is shown instead.
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
						try {
						    startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
						   Toast.makeText(MainActivity.this, "Couldn't launch market", Toast.LENGTH_LONG).show();
						}
					}
				});
		
		alertDialog.setNegativeButton("Cancel", null);
		alertDialog.show();	

	}
	
	
	public void chooseRingtone(View view)
	{
		Intent	intent	= new Intent(this, FileChooserActivity.class);	
		// Request code 1 is the one onActivityResult checks for.
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1)
		{
			String type = null;
			if(resultCode == RESULT_OK)
			{
				@SuppressWarnings("unchecked") 
				List<LocalFile> files = (List<LocalFile>)data.getSerializableExtra(FileChooserActivity._Results);

				// The chooser can return several files; each is checked on its own, and each audio
				// file gets its own choice dialog.
				for(File file:files)
				{
					try {
						// The content type comes from a file URL connection; a type containing
						// "audio", or equal to application/ogg ignoring case, is accepted. A null
						// type makes the check throw, which falls to the catch below and shows the
						// failure toast.
						type = file.toURL().openConnection().getContentType();
						if(!type.contains("audio") && !type.equalsIgnoreCase("application/ogg"))					
							showToast("Choose a Audio File");	
						else
						{
							showDialog(file.getAbsolutePath(), file.getName());
						}
					} catch (Exception e) {
						showToast("Can't set as ringtone");
					}
				}				
			}
			else
				showToast("Choose a Audio File");	
		}		
	}
	
	public void showToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Kept in a field so the item listener inside the dialog can dismiss the dialog that holds it.
	 */
	AlertDialog ad;
	public void showDialog(final String path,final String name)
    {
		// The index of the chosen item (0 Phone, 1 Notification, 2 Alarm) is passed to setRingtone
		// as pos.
		final CharSequence items[] = new CharSequence[] {"Phone", "Notification", "Alarm"};
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
		alertDialog.setTitle("Set Ringtone for");
		alertDialog.setNegativeButton("Cancel", null);
		alertDialog.setCancelable(false);
		alertDialog.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						ad.dismiss();
						// Not cancelable, so it stays up until insertRingtone or failRunnable cancels it.
						pDialog = new ProgressDialog(MainActivity.this);
						pDialog.setMessage("Please wait....");
						pDialog.setCancelable(false);
						pDialog.show();

						// Copying and media-store work run off the main thread; that thread
						// finishes by posting to toastHandler.
						Thread set = new Thread()
						{
							@Override
							public void run() {
								setRingtone(path, which, name);
							}
						};
						set.start();						
					}
		});
		
		ad = alertDialog.create();
		ad.show();	
    }
	
	/**
	 * Created in showDialog's item listener and cancelled by insertRingtone or failRunnable, so it
	 * must exist before setRingtone runs.
	 */
	ProgressDialog pDialog;
	/**
	 * Runs on the worker thread. Each pos picks a folder under external storage, plus the flags
	 * and default type for insertRingtone. For example, pos 1 with name bell.ogg gives
	 * <external>/media/audio/notifications/bell.ogg and TYPE_NOTIFICATION. A file already at that
	 * path is used as is; otherwise it is copied first, and a failed copy posts failRunnable.
	 */
	public void setRingtone(String path, int pos, String name)
	{
        String	dstPath	= "";
		switch (pos) {
		case 0:
		{					
			dstPath	= Environment.getExternalStorageDirectory()+"/media/audio/ringtones/"+name;
			if(path.equals(dstPath))
			{
				insertRingtone(dstPath, name, true, false, false, RingtoneManager.TYPE_RINGTONE, "is_ringtone", "Phone Ringtone");
			}
			else
			{
				if(copyFile(path, dstPath))
				{
					insertRingtone(dstPath, name, true, false, false, RingtoneManager.TYPE_RINGTONE, "is_ringtone", "Phone Ringtone");
				}
				else
					toastHandler.post(failRunnable);
			}
		}
		break;
		case 1:
		{				
			dstPath	= Environment.getExternalStorageDirectory()+"/media/audio/notifications/"+name;
			if(path.equals(dstPath))
			{
				insertRingtone(dstPath, name, false, true, false, RingtoneManager.TYPE_NOTIFICATION, "is_notification", "Notification Ringtone");
			}
			else
			{
				if(copyFile(path, dstPath))
				{
					insertRingtone(dstPath, name, false, true, false, RingtoneManager.TYPE_NOTIFICATION, "is_notification", "Notification Ringtone");
				}
				else
					toastHandler.post(failRunnable);
			}						
		}
		break;	
		case 2:
		{					
			dstPath	= Environment.getExternalStorageDirectory()+"/media/audio/alarms/"+name;
			if(path.equals(dstPath))
			{
				insertRingtone(dstPath, name, false, false, true, RingtoneManager.TYPE_ALARM, "is_alarm", "Alarm Ringtone");
			}
			else
			{
				if(copyFile(path, dstPath))
				{
					insertRingtone(dstPath, name, false, false, true, RingtoneManager.TYPE_ALARM, "is_alarm", "Alarm Ringtone");
				}
				else
					toastHandler.post(failRunnable);
			}						

			}
		break;
		default:
			break;
		}
	}
	
	 /**
	  * Any exception during setup or copying returns false, so callers see only success or
	  * failure. An existing target is deleted and recreated, so the copy overwrites it; a missing
	  * target first gets its parent folders made.
	  */
	 public boolean copyFile(String src,String des) {
			try {
				File fsrc = new File(src);
				File fdes = new File(des);

				if (!fdes.exists()) {
					fdes.getParentFile().mkdirs();
					fdes.createNewFile();
				} else {
					fdes.delete();
					fdes.createNewFile();
				}
				copy(fsrc,fdes);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * Copies in 1024-byte chunks until read signals the end of the stream. Both streams are
		 * closed in finally; if opening the output throws, out is still null and only the input is
		 * closed.
		 */
		public void copy(File src, File dst) throws IOException {
		    InputStream in = new FileInputStream(src);
		    OutputStream out = null;
		    try {
		        out = new FileOutputStream(dst);

		        // Transfer bytes from in to out
		        byte[] buf = new byte[1024];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }
		    } finally {
		        in.close();
		        if (out != null) out.close();
		    }
		}
		
		/**
		 * Runs on the worker thread once the file is in place. It first removes entries in both
		 * the external and internal media tables that share the display name and have the flag
		 * column colName set, e.g. "_display_name=? AND is_ringtone=1", so setting the same file
		 * again does not pile up duplicates. It then inserts a new external entry for data and
		 * makes it the default for type.
		 */
		public void insertRingtone(String data, String name, boolean isRingtone, boolean isNotification, boolean isAlarm, int type, String colName, String title)
		{
			//Deleting pre set ringtone
			Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Cursor c = getContentResolver().query(baseUri, new String[]{"_id"}, "_display_name=? AND "+colName+"=1", new String[]{name}, null);
		    if ((c.getCount() > 0) && c.moveToFirst())  {
		    	do {
		    		// A row URI is the table URI plus "/" plus the _id, e.g. base/42.
		    		Uri oldUri = Uri.parse(baseUri+"/"+c.getString(0));
					getContentResolver().delete(oldUri, null, null);
		    	} while (c.moveToNext());
		    } 
			c.close();
			
			baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
			c = getContentResolver().query(baseUri, new String[]{"_id"}, "_display_name=? AND "+colName+"=1", new String[]{name}, null);
		    if ((c.getCount() > 0) && c.moveToFirst())  {
		    	do {
		    		Uri oldUri = Uri.parse(baseUri+"/"+c.getString(0));
					getContentResolver().delete(oldUri, null, null);
		    	} while (c.moveToNext());
		    } 
			c.close();
			
			ContentValues content = new ContentValues();
			content.put(MediaStore.MediaColumns.DATA, data);   
		    content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			// Only the flag for the chosen use is true.
			content.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
			content.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
			content.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
			content.put(MediaStore.MediaColumns.TITLE, name);
			content.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
			Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
			RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),type, newUri);
			
			
			pDialog.cancel();
			
			// The toast goes through the handler because this method runs off the main thread.
			toastHandler.post(toastRunnable);
			
		}

	public void viewRingtone(View v)
	{
		Intent	intent	= new Intent(this, ViewRingtoneActivity.class);	
		startActivity(intent);
	}
	
}
