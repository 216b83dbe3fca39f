package com.sollario.golfermagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.droid.englishclubgolfer.R;
import com.sollario.stubs.MagazineServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would under Robolectric: the stand-in server of stubs/ answers for the
 * magazine's hosts, the launcher opens, and what the screen shows is printed and saved to
 * target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MagazineServer server = new MagazineServer(new File("stubs/server"));
		server.useAsProxy();
		try {
			// setup() takes the host through create, start and resume, so the first tab's activity
			// exists when getCurrentActivity is read.
			PS_TabHostActivity host = Robolectric.buildActivity(PS_TabHostActivity.class).setup().get();
			Activity archive = host.getCurrentActivity();
			ListView feed = (ListView) archive.findViewById(R.id.feed_list);
			// Waits at most 100 rounds of 100 ms, about 10 s, idling the main looper each round so
			// posted results run; if no row arrives, the test goes on with an empty feed.
			for (int i = 0; i < 100 && feed.getAdapter().getCount() == 0; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			TabHost tabs = host.getTabHost();
			System.out.println("Tab: " + ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText()
					+ " (" + archive.getClass().getSimpleName() + ")");
			// getNextStartedActivity gives the intent of an activity the host asked to start and
			// removes it from the queue, so null prints when none was started.
			System.out.println("Registration form started: " + shadowOf((Activity) host).getNextStartedActivity());
			ViewGroup headers = (ViewGroup) ((ViewGroup) archive.findViewById(R.id.header_list)).getChildAt(0);
			for (int i = 0; i < headers.getChildCount(); i++) {
				TextView title = (TextView) headers.getChildAt(i);
				System.out.println("Header: " + title.getText() + (title.isActivated() ? " (checked)" : ""));
			}
			for (int i = 0; i < feed.getAdapter().getCount(); i++) {
				// Asking the adapter for each row with no recycled view reads titles even for rows
				// the list has not laid out.
				View row = feed.getAdapter().getView(i, null, feed);
				System.out.println("Feed item: " + ((TextView) row.findViewById(R.id.feed_title)).getText());
			}
			ViewGroup covers = (ViewGroup) ((ViewGroup) archive.findViewById(R.id.edition_list)).getChildAt(0);
			System.out.println("Covers: " + covers.getChildCount());

			View decor = host.getWindow().getDecorView();
			// The decor size comes from the layout that setup ran; a zero width or height makes
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen: target/screen.png");
		} finally {
			server.stop();
		}
	}
}
