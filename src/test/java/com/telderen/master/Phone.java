package com.telderen.master;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the phone's part only. It launches the app against the server replacement,
 * prints the texts of the home screen and writes its screenshot to target/home.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone extends AppTestCase {

	@Test
	public void start() throws Exception {
		View screen = launch().getWindow().getDecorView();
		System.out.println("--- home screen ---\n" + texts(screen));
		// Sized from the decor view as laid out after launch.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(shot));
		// Relative to the working directory; the target directory must already exist.
		File file = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
