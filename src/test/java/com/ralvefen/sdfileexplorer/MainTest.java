/*
 * Drives Main through Robolectric as a user would. Each test builds a fresh fake SD card holding
 * Music, Docs and a.txt, starts the activity, and answers the policy dialog and the permission
 * prompt. It then taps rows, menus, context items and dialog buttons and checks the files on disk,
 * the listed names, toasts and dialogs. Copy, compress and extract run as AsyncTasks whose work is
 * held in the tasks list until runTasks, so a test can look at the progress dialog first. Every
 * helper idles the main looper after acting.
 */
package com.ralvefen.sdfileexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	// One SD card for all tests, as on a phone: FileProvider keeps the root it first saw.
	File sdcard = new File("target/test-sdcard").getAbsoluteFile();
	ActivityController<Main> controller;
	Main main;
	ListView list;
	/**
	 * Bodies of AsyncTasks handed to the executor set in setUp, kept until runTasks runs them in
	 * order.
	 */
	List<Runnable> tasks = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		// Clears the previous test's tree; reverse order deletes children before their folders,
		// since File.delete removes only empty folders.
		if (sdcard.exists()) {
			Files.walk(sdcard.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		sdcard.mkdirs();
		// Points external storage at this folder, so Main takes it as the SD card.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		new File(sdcard, "Music").mkdir();
		new File(sdcard, "Docs").mkdir();
		Files.writeString(new File(sdcard, "a.txt").toPath(), "hello");
		// Copy and zip tasks run when the test says so.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	/**
	 * setup takes Main through create, start and resume, so the policy dialog is already showing
	 * when it returns.
	 */
	void launch() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		list = main.findViewById(R.id.lstFolder);
	}

	/** Starts Main, accepts the policy and grants the storage permissions as a user does. */
	void start() {
		launch();
		// Accepting the policy is what makes Main ask for the permissions.
		click(AlertDialog.BUTTON_POSITIVE);
		// Reuses exactly the permissions Main requested, so the grant matches the request.
		String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		// The system prompt for the permissions, answered with a grant.
		shadowOf(main).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		// Main is called back by hand with one grant per permission; the array assumes Main asked
		// for two.
		main.onRequestPermissionsResult(main.REQUESTCODE_STORAGE_PERMISSION, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks and task results are posted to the main looper, so nothing is checked until this has
	 * run them.
	 */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Runs the queued bodies on this thread, then idles so the results they post to the main
	 * thread are delivered.
	 */
	void runTasks() {
		for (Runnable task : tasks) {
			task.run();
		}
		tasks.clear();
		idle();
	}

	/**
	 * Reads each row's name key from the adapter, so folders carry their trailing slash.
	 */
	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((HashMap<?, ?>) list.getItemAtPosition(i)).get("name").toString());
		}
		return names;
	}

	void open(String name) {
		list.performItemClick(null, names().indexOf(name), 0);
		idle();
	}

	void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		idle();
	}

	void paste() {
		main.findViewById(R.id.btnPaste).performClick();
		idle();
	}

	/** Long-presses the row and picks the context-menu entry of that title. */
	void contextItem(String name, String title) {
		idle();
		// getChildAt counts only rows on screen, so the first visible position is taken off the
		// adapter index.
		list.getChildAt(names().indexOf(name) - list.getFirstVisiblePosition()).performLongClick();
		idle();
		// The long press opens the context menu as a dialog listing MenuItems; the entry with the
		// given title is clicked.
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(title)) {
				shadowOf(dialog()).clickOnItem(i);
			}
		}
		idle();
	}

	String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	/**
	 * Each entry holds its own name as content, so inner/x.txt contains the text inner/x.txt;
	 * names ending in / are folder entries.
	 */
	void zip(File file, String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes());
			}
		}
	}

	@Test
	public void startAsksPolicyThenPermissionsThenListsFoldersFirst() {
		launch();
		assertEquals("Privacy Policy", shadowOf(dialog()).getTitle());
		assertNull(shadowOf(main).getLastRequestedPermission());
		start();
		assertEquals(Arrays.asList("Docs/", "Music/", "a.txt"), names());
		// Opens the database through DBApp under the name Main uses, to read the stored flag.
		Cursor c = new DBApp(main, "sdfileexplorer", null, 1).getReadableDatabase().rawQuery("SELECT policy FROM config WHERE idconfig='1'", null);
		c.moveToFirst();
		assertEquals("true", c.getString(0));
		// Accepted once: a later start goes straight to the permissions.
		ShadowAlertDialog.reset();
		launch();
		assertNull(dialog());
	}

	@Test
	public void policyCancelClosesTheApp() {
		launch();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void unreadableFolderShowsNoAccessAndRefusesNewFolder() {
		start();
		// Docs is removed after the list was built, so opening its row finds a folder that can't
		// be listed.
		new File(sdcard, "Docs").delete();
		open("Docs/");
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearMessage).getVisibility());
		assertEquals("Error: No access", ((TextView) main.findViewById(R.id.txtMessage)).getText().toString());
		menu(R.id.action_newfolder);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You don't have write permissions"));
		assertFalse(new File(sdcard, "Docs").exists());
	}

	@Test
	public void openListsFolderAndViewsFile() throws IOException {
		Files.writeString(new File(sdcard, "Docs/b.txt").toPath(), "b");
		start();
		open("a.txt");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The URI maps the SD card through the provider root named external; the type follows the
		// .txt extension.
		assertEquals("content://com.ralvefen.sdfileexplorer.provider/external/a.txt", view.getData().toString());
		assertEquals("text/plain", view.getType());
		open("Docs/");
		assertEquals(Arrays.asList("b.txt"), names());
	}

	@Test
	public void breadcrumbDisablesCrumbsAboveSdcardWhilePasting() {
		start();
		LinearLayout crumbs = main.findViewById(R.id.layoutButtons);
		// One crumb per path piece: splitting the absolute path on / gives an empty first piece,
		// so /x/target/test-sdcard gives four pieces and three crumbs.
		int segments = sdcard.getPath().split("/").length - 1;
		assertEquals(segments, crumbs.getChildCount());
		assertTrue(crumbs.getChildAt(0).isEnabled());
		// The last crumb is the current folder and isn't a Button.
		assertFalse(crumbs.getChildAt(segments - 1) instanceof android.widget.Button);
		open("Docs/");
		// Still the SD card's crumb after opening Docs, so clicking it goes back up.
		crumbs.getChildAt(segments - 1).performClick();
		assertEquals(Arrays.asList("Docs/", "Music/", "a.txt"), names());
		contextItem("a.txt", "Cut");
		// With a cut pending, crumbs above the SD card and Home can't be clicked.
		assertFalse(crumbs.getChildAt(0).isEnabled());
		assertFalse(main.findViewById(R.id.btnHome).isEnabled());
	}

	@Test
	public void backGoesUpCancelsPasteThenExitsOnSecondPress() {
		start();
		open("Docs/");
		main.onBackPressed();
		assertEquals(Arrays.asList("Docs/", "Music/", "a.txt"), names());
		contextItem("a.txt", "Cut");
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.linearPaste).getVisibility());
		// Home returns to the SD card, so the next back press is at the top.
		main.findViewById(R.id.btnHome).performClick();
		main.onBackPressed();
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void cutAndPasteAsksBeforeReplacing() throws IOException {
		// Other content in the target lets the test see that it was replaced.
		Files.writeString(new File(sdcard, "Music/a.txt").toPath(), "old");
		start();
		contextItem("a.txt", "Cut");
		open("Music/");
		paste();
		// The file name comes first, then the exits.youwantreplace text.
		assertEquals("a.txt exists. Do you want to replace it?", shadowOf(dialog()).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("hello", read(new File(sdcard, "Music/a.txt")));
		assertFalse(new File(sdcard, "a.txt").exists());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File moved"));
	}

	@Test
	public void moveIntoItselfFailsAndKeepsPasteMode() {
		start();
		contextItem("Docs/", "Cut");
		open("Docs/");
		paste();
		assertTrue(new File(sdcard, "Docs").exists());
		assertEquals("The folder could not be moved", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearPaste).getVisibility());
	}

	@Test
	public void copyAndPasteCopiesWithProgress() throws IOException {
		start();
		contextItem("a.txt", "Copy");
		open("Music/");
		paste();
		// The progress dialog shows before any copying, since the task only sits in the queue.
		assertEquals("Copying ...", shadowOf(dialog()).getTitle().toString());
		runTasks();
		assertEquals("hello", read(new File(sdcard, "Music/a.txt")));
		assertEquals("hello", read(new File(sdcard, "a.txt")));
		assertEquals(Arrays.asList("a.txt"), names());
	}

	@Test
	public void copyOntoItselfOrOntoAFolderKeepsDataAndSaysSo() throws IOException {
		// A folder named a.txt in Music makes the second paste target a folder.
		new File(sdcard, "Music/a.txt").mkdir();
		start();
		contextItem("a.txt", "Copy");
		// Pasted where it was cut from, so source and target are the same file; the replace prompt
		// is then accepted.
		paste();
		click(AlertDialog.BUTTON_POSITIVE);
		runTasks();
		assertEquals("hello", read(new File(sdcard, "a.txt")));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
		contextItem("a.txt", "Copy");
		open("Music/");
		paste();
		click(AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = dialog();
		runTasks();
		// The progress dialog is closed even though the copy failed.
		assertFalse(progress.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
	}

	@Test
	public void cancelledCopyRemovesPartialFile() {
		start();
		contextItem("a.txt", "Copy");
		open("Music/");
		paste();
		// With no a.txt in Music there is no replace prompt, so this presses the progress dialog's
		// positive button, cancelling before the queued task runs.
		click(AlertDialog.BUTTON_POSITIVE);
		runTasks();
		assertFalse(new File(sdcard, "Music/a.txt").exists());
	}

	@Test
	public void cleanPathCollapsesDoubleSlashes() {
		// Main is made with new, outside Robolectric's lifecycle, just to call cleanPath.
		assertEquals("/sdcard/a.txt", new Main().cleanPath("/sdcard//a.txt"));
	}

	@Test
	public void deleteRemovesWholeFolderAfterConfirmation() throws IOException {
		// A file inside Docs makes it a non-empty folder.
		Files.writeString(new File(sdcard, "Docs/b.txt").toPath(), "b");
		start();
		contextItem("Docs/", "Delete");
		assertEquals("Are you sure you want to delete Docs/?", shadowOf(dialog()).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(sdcard, "Docs").exists());
		assertEquals("The folder was deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Music/", "a.txt"), names());
	}

	@Test
	public void renameRenamesFile() {
		start();
		// The rename dialog's view is the EditText itself; the next line types the new name into
		// it.
		contextItem("a.txt", "Rename");
		((EditText) shadowOf(dialog()).getView()).setText("b.txt");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(sdcard, "b.txt").exists());
		assertEquals(Arrays.asList("Docs/", "Music/", "b.txt"), names());
	}

	@Test
	public void favoritesAddShowOpenRemove() {
		start();
		contextItem("Docs/", "Add to favorites");
		menu(R.id.action_favorites);
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearFavorites).getVisibility());
		assertEquals(Arrays.asList("Docs/"), names());
		// Opening a favorite switches to the normal location view of that folder, empty here.
		open("Docs/");
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearLocation).getVisibility());
		assertEquals(Arrays.asList(), names());
		menu(R.id.action_favorites);
		contextItem("Docs/", "Delete from favorites");
		assertEquals(Arrays.asList(), names());
	}

	@Test
	public void detailsCountsFolderContent() throws IOException {
		new File(sdcard, "Docs/x").mkdir();
		Files.writeString(new File(sdcard, "Docs/b.txt").toPath(), "b");
		start();
		contextItem("Docs/", "Details");
		// Path is the parent of Docs, the SD card; only the start is compared, since the modified
		// date depends on the clock and locale.
		String details = shadowOf(dialog()).getMessage().toString();
		assertTrue(details, details.startsWith("- Content: 1 file , 1 folder\n- Path: " + sdcard.getPath() + "\n- Permissions: RW-\n- Modified: "));
	}

	@Test
	public void sendOffersChooserWithUriAndType() {
		start();
		contextItem("a.txt", "Send");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("content://com.ralvefen.sdfileexplorer.provider/external/a.txt", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void compressFolderWritesZipBesideIt() throws IOException {
		Files.writeString(new File(sdcard, "Docs/b.txt").toPath(), "b");
		start();
		contextItem("Docs/", "Compress");
		assertEquals("Compressing ...", shadowOf(dialog()).getTitle().toString());
		runTasks();
		// Entry names keep the folder name, so b.txt is stored as Docs/b.txt.
		try (ZipFile zip = new ZipFile(new File(sdcard, "Docs.zip"))) {
			assertNotNull(zip.getEntry("Docs/b.txt"));
		}
		assertTrue(names().contains("Docs.zip"));
	}

	@Test
	public void extractUnpacksIntoChosenFolderAndBrokenZipSaysSo() throws IOException {
		zip(new File(sdcard, "z.zip"), "inner/", "inner/x.txt");
		// The folder entry stands there already, as after an earlier extraction.
		new File(sdcard, "Music/inner").mkdir();
		Files.writeString(new File(sdcard, "Docs/bad.zip").toPath(), "not a zip");
		start();
		// Extract picks the archive; the later paste chooses where it unpacks.
		contextItem("z.zip", "Extract");
		open("Music/");
		paste();
		runTasks();
		assertEquals("inner/x.txt", read(new File(sdcard, "Music/inner/x.txt")));
		assertEquals(View.GONE, main.findViewById(R.id.linearPaste).getVisibility());
		// Back goes up from Music to the SD card before Docs is opened.
		main.onBackPressed();
		open("Docs/");
		contextItem("bad.zip", "Extract");
		// bad.zip is extracted in Docs, fails to read as a zip and ends in an Error toast.
		paste();
		runTasks();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
	}

	@Test
	public void unzipStopsAtEntryOutsideTarget() throws IOException {
		File zip = new File(sdcard, "evil.zip");
		// The first entry climbs out of Music into a sibling Music2; ok.txt comes after it.
		zip(zip, "../Music2/x.txt", "ok.txt");
		try {
			// unzip is called directly and must throw before writing anything, as the checks below
			// show.
			new Main().unzip(zip, new File(sdcard, "Music"));
			fail();
		} catch (IOException e) {
		}
		assertFalse(new File(sdcard, "Music2").exists());
		assertFalse(new File(sdcard, "Music/ok.txt").exists());
	}

	@Test
	public void newFolderAsksAgainForEmptyName() {
		start();
		menu(R.id.action_newfolder);
		// Positive with the field empty toasts and shows the dialog again; dialog() then returns
		// the new one, whose field gets the name.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enter a folder name", ShadowToast.getTextOfLatestToast());
		((EditText) shadowOf(dialog()).getView()).setText("New");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(sdcard, "New").isDirectory());
		assertTrue(names().contains("New/"));
	}

	@Test
	public void optionsChangesApplyOnReturn() throws IOException {
		// A dot-name file, hidden while the default setting stands.
		Files.writeString(new File(sdcard, ".hidden").toPath(), "");
		start();
		assertFalse(names().contains(".hidden"));
		menu(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Main is paused while Options changes the settings and resumed after, as when coming back
		// from the settings screen.
		controller.pause();
		Options options = Robolectric.buildActivity(Options.class, intent).setup().get();
		((ListPreference) options.findPreference("opt_order")).setValue("descending");
		((CheckBoxPreference) options.findPreference("opt_showhiddenfiles")).setChecked(true);
		controller.resume();
		// Descending puts Music before Docs, folders still first, and a.txt before .hidden, since
		// a comes after the dot in character order.
		assertEquals(Arrays.asList("Music/", "Docs/", "a.txt", ".hidden"), names());
	}

	@Test
	public void aboutPrivacyAndExit() {
		start();
		menu(R.id.action_info);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Version: 1.0"));
		menu(R.id.action_privacy);
		assertEquals("Privacy Policy", shadowOf(dialog()).getTitle());
		menu(R.id.action_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void adAreaShowsOnceAdLoads() {
		start();
		LinearLayout ads = main.findViewById(R.id.linearAds);
		// The stub AdView posts its load report, which setup's idling has delivered, and the area
		// holding it is then visible.
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}
}
