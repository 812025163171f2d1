/*
 * Runs Main once against a folder given on the command line and reports what it shows. It points
 * external storage there, grants the storage permissions and builds the activity. It prints the
 * title of any dialog showing, the current folder and each listed name, then draws the window into
 * target/screen.png. Native graphics mode lets the canvas draw real pixels.
 */
package com.ralvefen.sdfileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Starts the app under Robolectric, its host here: mvn -q test -Dtest=Start -Dsdcard=DIR.
 * Not a test: surefire's default names leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Defaults to target/sdcard under the working directory; the folder is created when
		// missing.
		File sdcard = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		// The storage permissions, granted as a user answers Android's prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// On a fresh database the policy dialog is the one expected here.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog shown: " + shadowOf(dialog).getTitle());
		}
		// pathCurrent is read by reflection, by its field name in Main.
		System.out.println("Folder: " + ReflectionHelpers.getField(main, "pathCurrent"));
		ListView lstFolder = main.findViewById(R.id.lstFolder);
		for (int i = 0; i < lstFolder.getCount(); i++) {
			System.out.println("  " + ((HashMap<?, ?>) lstFolder.getItemAtPosition(i)).get("name"));
		}

		View root = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Only the activity's window is drawn; a dialog has its own window and stays out of the
		// picture.
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// The quality 100 is ignored for PNG, which is lossless.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
