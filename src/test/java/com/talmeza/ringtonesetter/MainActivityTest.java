/*
 * Drives the main screen through Robolectric as a user would. Each test launches the app, finds
 * buttons by their visible text and works the dialogs the app opens. It then checks toasts, media
 * store rows and the system's default sound settings. The helpers share the launched activity and,
 * once View is pressed, one viewer activity. Toast checks go through toastAfter, which polls the
 * main looper, because the app posts its toasts from its own threads.
 */
package com.talmeza.ringtonesetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job from the main screen, with the host stand-ins registered as the start registers them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set anew by launch before each test, and every helper reads views, dialogs and started
	 * intents through it.
	 */
	MainActivity activity;
	File external = Environment.getExternalStorageDirectory();
	/**
	 * External audio table, whose rows carry the is_ringtone and is_alarm flags that the tests
	 * query.
	 */
	Uri store = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	@Before
	public void launch() {
		activity = Start.launch();
	}

	/**
	 * Searches the whole window for the text. It fails with the text as its message when zero or
	 * several views match, so a label shared by two views breaks the lookup.
	 */
	View view(String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		return found.get(0);
	}

	/** Runs the action, then waits for the toast that the app's own threads post, and returns it. */
	String toastAfter(Runnable action) throws InterruptedException {
		// Taking the count before the action makes the loop wait for a new toast, not return an
		// older one.
		int shown = ShadowToast.shownToastCount();
		action.run();
		// At most 500 rounds of 10 ms, about 5 seconds. If no toast comes, the previous latest
		// text is returned and the caller's assertion fails.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(10);
			// Idling runs what the app's threads posted to the main looper, which is where the
			// toast gets shown.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses this button of the latest dialog, and lets the main looper run its click. */
	void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the file at this path under external storage in the chooser that Choose starts; no path presses back. */
	void choose(String... path) {
		view("Choose").performClick();
		// Choose must have started exactly this request with code 1, and the result is delivered
		// back against the same intent.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		assertEquals(FileChooserActivity.class.getName(), request.intent.getComponent().getClassName());
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup().get();
		// A folder click reloads the list, so each next name is looked up in that folder. A name
		// that isn't found is skipped.
		for (String name : path) {
			ListView list = chooser.getListView();
			for (int i = 0; i < list.getCount(); i++)
				if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
					shadowOf(list).performItemClick(i);
					break;
				}
		}
		if (path.length == 0)
			chooser.onBackPressed();
		// Hands the chooser's result code and intent to the app as if the chooser had returned to
		// it.
		shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/**
	 * Writes 3 bytes, which the ringtone test later compares with the length of the copy.
	 */
	File song() throws Exception {
		File song = new File(external, "Music/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[] {1, 2, 3});
		return song;
	}

	/**
	 * Only the row is inserted, and no file is written at its _data path. The returned URI ends
	 * with the new row's id.
	 */
	Uri entry(Uri volume, String title, String flag) {
		ContentValues values = new ContentValues();
		values.put("_data", new File(external, title + ".mp3").getPath());
		values.put("mime_type", "audio/mpeg");
		values.put("title", title);
		values.put(flag, true);
		return activity.getContentResolver().insert(volume, values);
	}

	/**
	 * Built on the first tab call and then reused, so later tabs in the same test switch within
	 * one screen.
	 */
	ViewRingtoneActivity viewer;

	/** Selects this tab of the screen that View opens, and returns its list. */
	ListView tab(int tab) {
		if (viewer == null) {
			view("View").performClick();
			viewer = Robolectric.buildActivity(ViewRingtoneActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		}
		// Selecting runs onTabSelected. Idling lets the fragment swap and its list loading finish
		// before the list is read.
		viewer.getSupportActionBar().setSelectedNavigationItem(tab);
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up again on every call, because each selection puts in a new fragment with its
		// own list.
		return (ListView) viewer.findViewById(R.id.listMain);
	}

	List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return titles;
	}

	@Test
	public void startShowsActionBarWithRateAndBothButtons() {
		assertTrue(activity.getSupportActionBar().isShowing());
		assertTrue(view("Rate").isShown());
		assertTrue(view("Choose").isShown());
		assertTrue(view("View").isShown());
	}

	@Test
	public void rateOpensMarketOrToastsWithoutOne() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_rate);
		assertEquals("Do you want to rate this app?", shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.menu_rate);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.talmeza.ringtonesetter"), shadowOf(activity).getNextStartedActivity().getData());

		// Makes starting an intent that nothing resolves fail, as on a device without a market
		// app, which leads to the toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.menu_rate);
		assertEquals("Couldn't launch market", toastAfter(() -> press(AlertDialog.BUTTON_POSITIVE)));
	}

	@Test
	public void cancelledOrNonAudioChoiceAsksForAudio() throws Exception {
		assertEquals("Choose a Audio File", toastAfter(() -> choose()));
		Files.write(new File(external, "notes.txt").toPath(), new byte[] {1});
		assertEquals("Choose a Audio File", toastAfter(() -> choose("notes.txt")));
	}

	@Test
	public void chosenAudioBecomesTheOnlyDefaultRingtoneOfItsName() throws Exception {
		song();
		// Setting the same file twice must still leave one copy and one ringtone row.
		for (int pass = 0; pass < 2; pass++) {
			choose("Music", "song.mp3");
			assertEquals("Set Ringtone for", shadowOf(dialog()).getTitle());
			// Item 0 of the target list is ringtone.
			assertEquals("Successfully set as Ringtone", toastAfter(() -> shadowOf(dialog()).clickOnItem(0)));
		}
		File copy = new File(external, "media/audio/ringtones/song.mp3");
		// 3 is the byte count song wrote, so the copy holds the whole file.
		assertEquals(3, copy.length());
		Cursor c = activity.getContentResolver().query(store, new String[] {"_id", "_data"}, "is_ringtone=1", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(copy.getPath(), c.getString(1));
		// The default ringtone must be that row's URI, built from store and its _id.
		assertEquals(ContentUris.withAppendedId(store, c.getLong(0)), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		c.close();
	}

	@Test
	public void failedCopyToastsAndClosesProgress() throws Exception {
		File song = song();
		choose("Music", "song.mp3");
		// Removing the source after choosing, but before picking a target, makes the copy fail.
		song.delete();
		assertEquals("Can't set as ringtone", toastAfter(() -> shadowOf(dialog()).clickOnItem(0)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void viewListsEachKindFromBothStores() {
		entry(store, "Bell", "is_ringtone");
		// Rows from the internal table also show on tab 0, after the external ones.
		entry(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Chime", "is_ringtone");
		entry(store, "Wake", "is_alarm");
		assertEquals(Arrays.asList("Bell", "Chime"), titles(tab(0)));
		// No row has is_notification set, so tab 1 is empty.
		assertEquals(Arrays.asList(), titles(tab(1)));
		assertEquals(Arrays.asList("Wake"), titles(tab(2)));
	}

	@Test
	public void listEntryBecomesDefaultAlarm() throws Exception {
		Uri bell = entry(store, "Bell", "is_ringtone");
		shadowOf(tab(0)).performItemClick(0);
		// Item 2 of the entry's actions picks alarm, and it toasts the same text as ringtone.
		assertEquals("Successfully set as Ringtone", toastAfter(() -> shadowOf(dialog()).clickOnItem(2)));
		assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void playLoopsUntilCancel() {
		entry(store, "Bell", "is_ringtone");
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records each player the app creates so its playing and looping state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		shadowOf(tab(0)).performItemClick(0);
		// Item 3 plays the entry.
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("Playing Bell", shadowOf(dialog()).getMessage());
		assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(players.get(0).isPlaying());
	}

	@Test
	public void deleteRemovesTheEntryOnlyOnYes() throws Exception {
		Uri bell = entry(store, "Bell", "is_ringtone");
		ListView list = tab(0);
		shadowOf(list).performItemClick(0);
		shadowOf(dialog()).clickOnItem(4);
		assertEquals("Are you sure you want to delete?", shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, list.getCount());

		shadowOf(list).performItemClick(0);
		shadowOf(dialog()).clickOnItem(4);
		// Backing out of the confirmation must close every dialog and leave the row in place.
		dialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
		assertEquals(1, list.getCount());

		shadowOf(list).performItemClick(0);
		shadowOf(dialog()).clickOnItem(4);
		assertEquals("Successfully Deleted", toastAfter(() -> press(AlertDialog.BUTTON_POSITIVE)));
		// The list shows the deletion without being reselected.
		assertEquals(0, list.getCount());
		assertEquals(0, activity.getContentResolver().query(bell, null, null, null, null).getCount());
	}
}
