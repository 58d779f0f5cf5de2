/*
 * Start of the app on its host, Robolectric (not a test): starts the VHS stand-in server, builds the
 * launcher, AccountListActivity, and writes what its screen shows under target/start/: screen.txt
 * (texts and menu) and screen.png.
 */
package com.lanvirel.stanley;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		VhsServer server = VhsServer.start("2.20");
		AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).setup().visible().get();
		View decor = activity.getWindow().getDecorView();

		File out = new File("target/start");
		out.mkdirs();
		try (PrintWriter texts = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
			texts.println("Title: " + activity.getTitle());
			writeTexts(decor, texts);
			Menu menu = new RoboMenu(activity);
			activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			for (int i = 0; i < menu.size(); i++) {
				texts.println("Menu: " + menu.getItem(i).getTitle());
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen written to " + out.getAbsolutePath());
		server.stop();
	}

	private static void writeTexts(View view, PrintWriter texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				writeTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
