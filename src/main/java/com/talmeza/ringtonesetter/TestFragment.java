/*
 * Shows one tab's list of media-store audio entries flagged as ringtone, notification or alarm,
 * and acts on a tapped entry. newInstance stores the tab number in the arguments, onCreate reads
 * it, and onCreateView builds the list through refreshList. Tapping an entry opens a menu that
 * sets it as a default on a worker thread, plays it, or deletes it after confirmation. A progress
 * dialog in pDialog is shown for every menu choice and cancelled by whichever path runs. Worker
 * threads report back through handlers created on the main thread, and the delete path also
 * reloads the list.
 */
package com.talmeza.ringtonesetter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talmeza.pojo.CustomRingtoneAdapter;
import com.talmeza.pojo.Ringtone;

import java.io.File;
import java.util.ArrayList;

public class TestFragment extends SherlockFragment {
	private static final String KEY_TAB_NUM = "key.tab.num";
	
	ListView		listView;


	
	private int mTabNumber = 0;
	/**
	 * The tab number travels in the arguments so it is kept if the system recreates the fragment.
	 */
	public static TestFragment newInstance(int position)
	{
		TestFragment fragment = new TestFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_TAB_NUM, position);
		fragment.setArguments(args);
		return fragment;
	
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.activity_view_ringtones, null);
		listView	= v.findViewById(R.id.listMain);
		refreshList(mTabNumber);	
		return v;
	}	
	
	/**
	 * Rebuilds the adapter from scratch: 0 lists IS_RINGTONE entries, 1 IS_NOTIFICATION and 2
	 * IS_ALARM, selecting rows whose column equals 1. External rows come first, then internal
	 * ones. Each entry keeps its title, its row URI (table URI plus "/" plus _id) and its file
	 * path, which the menu actions use.
	 */
	public void refreshList(final int tabNumber)
	{
		String column = null;
		
		switch (tabNumber) {
		case 0:
			column = MediaStore.Audio.Media.IS_RINGTONE;
			break;
		case 1:
			column = MediaStore.Audio.Media.IS_NOTIFICATION;
			break;
		case 2:
			column = MediaStore.Audio.Media.IS_ALARM;		
		}
		
		// Final so the click listener can look up the tapped item by position; the list is in the
		// same order as the adapter.
		final ArrayList<Ringtone>	listRingtone	= new ArrayList<Ringtone>();

		String[] projection = new String[] {
				MediaStore.MediaColumns.TITLE,
	            MediaStore.MediaColumns._ID,
	            MediaStore.MediaColumns.DATA
	        };
		
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		
		Cursor c = getActivity().getContentResolver().query(
				uri,
				 projection , column+ " = 1", null, null);
		// moveToFirst is false on an empty result, so no rows are added.
		if (c.moveToFirst()) {
	        do {	             
	        	listRingtone.add(new Ringtone(c.getString(0), uri.toString()+"/"+c.getString(1),c.getString(2)));
	        } while (c.moveToNext());
		}	
		c.close();
		
		uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

		c = getActivity().getContentResolver().query(
				uri,
				 projection , column+ " = 1", null, null);
		if (c.moveToFirst()) {
	        do {	             
	        	listRingtone.add(new Ringtone(c.getString(0), uri.toString()+"/"+c.getString(1),c.getString(2)));
	        } while (c.moveToNext());
		}		
		c.close();

		listView.setAdapter(new CustomRingtoneAdapter(getActivity(), R.layout.row, listRingtone));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				listClickDialog(listRingtone.get(pos));
			}
		});	
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mTabNumber is set here, before onCreateView reads it.
		mTabNumber = getArguments().getInt(KEY_TAB_NUM, 0);
	}
	
	
	
	/**
	 * Kept so the item listener can dismiss the menu dialog.
	 */
	AlertDialog ad;	
	public void listClickDialog(final Ringtone r)
	{
		// Indexes 0 to 2 map to RingtoneManager types, 3 plays and 4 deletes.
		final CharSequence items[] = new CharSequence[] {"Phone", "Notification", "Alarm", "Play", "Delete"};
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		
		alertDialog.setTitle("Set Ringtone For");
		alertDialog.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						ad.dismiss();
						pDialog = new ProgressDialog(getActivity());
						pDialog.setMessage("Please wait....");
						pDialog.setCancelable(false);
						pDialog.show();

						// The progress dialog is already showing for every choice, so each branch
						// leads to code that cancels it.
						switch (which) {
						case 0:
						{
							// Setting the default runs off the main thread; insertRingtone cancels
							// the progress dialog and posts the toast.
							Thread set = new Thread()
							{
								@Override
								public void run() {
									insertRingtone(r.getUrl(), RingtoneManager.TYPE_RINGTONE);
								}
							};
							set.start();
						}
						break;
						case 1:
						{
							Thread set = new Thread()
							{
								@Override
								public void run() {
									insertRingtone(r.getUrl(), RingtoneManager.TYPE_NOTIFICATION);
								}
							};
							set.start();
						}
						break;
						case 2:
						{
							Thread set = new Thread()
							{
								@Override
								public void run() {
									insertRingtone(r.getUrl(), RingtoneManager.TYPE_ALARM);
								}
							};
							set.start();
						}
						break;
						case 3:
						{
							playRingtone(r);
						}
						break;
						case 4:
						{
							deleteRingtoneDialog(r, mTabNumber);
						}
						default:
							break;
						}
					}
		});
		
		ad = alertDialog.create();
		ad.show();	
	}
	
	ProgressDialog pDialog;
	
	/**
	 * Created with the fragment on the main thread, so posted runnables run there.
	 */
	Handler	toastHandler = new Handler();
	Runnable toastRunnable = new Runnable() {
		
		@Override
		public void run() {
			showToast("Successfully set as Ringtone");			
		}
	};
	
	/**
	 * No file is copied and no entry is inserted: the existing row URI is made the default
	 * directly.
	 */
	public void insertRingtone(String url, int type)
	{
		Uri newUri = Uri.parse(url);
		RingtoneManager.setActualDefaultRingtoneUri(getActivity(),type, newUri);	
		
		pDialog.cancel();
			
		toastHandler.post(toastRunnable);
	}
	
	/**
	 * Runs on the main thread, straight from the menu. The file path is played rather than the row
	 * URI, on the music stream at full volume.
	 */
	public void playRingtone(Ringtone r)
	{		
		pDialog.cancel();
		
		// Playback loops until Cancel stops and releases the player, and the dialog cannot be
		// dismissed any other way.
		final MediaPlayer mp = new MediaPlayer();
		try 
		{
	        mp.setDataSource(r.getData());
	        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mp.prepare();
	        mp.setVolume(1f, 1f);
	        mp.setLooping(true);
	        mp.start();

	    } catch (Exception e) {
	        // If preparing fails, no playing dialog is shown.
	        e.printStackTrace();
	        mp.release();
	        showToast("Can't play ringtone");
	        return;
	    }
		
		
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		
		alertDialog.setTitle("Play");
		alertDialog.setMessage("Playing "+r.getDisplayName());
		
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mp.stop();				
				mp.release();
			}
		});
		alertDialog.setCancelable(false);	
		alertDialog.show();

	}
	
	/**
	 * Yes starts deleteRingtone on a worker thread, which cancels the progress dialog itself; No
	 * cancels it here.
	 */
	public void deleteRingtoneDialog(final Ringtone r, final int tabNumber)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	
		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Are you sure you want to delete?");
	
		alertDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Thread delete = new Thread()
						{
							@Override
							public void run() {
								deleteRingtone(r, tabNumber);
							}
						};
						delete.start();		
					}
				});
	
		alertDialog.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pDialog.cancel();		
					}
				});
	
		// Back cancels the question like "No" does.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pDialog.cancel();
			}
		});
	
		alertDialog.show();
	
	}	
	
	/**
	 * A separate handler and runnable let the delete path refresh the list as well as show its
	 * toast.
	 */
	Handler	toastHandlerDelete = new Handler();
	Runnable toastRunnableDelete = new Runnable() {
		
		@Override
		public void run() {
			showToast("Successfully Deleted");
			// The refresh must run on the main thread because it replaces the ListView's adapter;
			// the tab number comes from the field.
			refreshList(mTabNumber);			
		}
	};
	
	/**
	 * Runs on the worker thread. The media row is removed by its stored URI whether or not the
	 * file is deleted.
	 */
	public void deleteRingtone(Ringtone r, int tabNumber)
	{
		String data = r.getData();		
		
		// The file is removed from disk only under the three folders on external storage that
		// MainActivity copies to; any other file only loses its media entry.
		String media = Environment.getExternalStorageDirectory()+"/media/audio/";
		if(data.contains(media+"ringtones/") || data.contains(media+"notifications/") || data.contains(media+"alarms/"))
		{
			File f = new File(data);
			f.delete();
		}
		Uri oldUri = Uri.parse(r.getUrl());
		getActivity().getContentResolver().delete(oldUri, null, null);
		
		pDialog.cancel();
	
		toastHandlerDelete.post(toastRunnableDelete);
	}
	
	public void showToast(String message)
	{
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
}
