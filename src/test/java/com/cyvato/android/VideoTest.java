package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.cyvato.android.video.VideoViewer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	static File clip(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[4096]);
		out.close();
		return f;
	}

	/** A vertical swipe from (x, y0) to (x, y1) on the screen. */
	static void swipe(VideoViewer v, float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
	}

	/** The device's player for url, prepared. */
	static MediaPlayer player(String url) throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(url);
		mp.prepare();
		return mp;
	}

	@Test
	public void remoteVideoPlaysWithGestures() throws Exception {
		PhotoTest.upload("alice", "/", clip("trip.mp4"));
		ResourceList list = TransferTest.files("alice", "alice123");
		FilesTest.tap(list, "trip.mp4");
		VideoViewer v = Device.next(VideoViewer.class);
		VideoView view = (VideoView) v.findViewById(R.id.surface_view);
		String url = shadowOf(view).getVideoPath();
		assertTrue(url, url.startsWith("https://portal.example/stream/") && url.endsWith("/trip.mp4"));
		shadowOf(view).getOnPreparedListener().onPrepared(player(url));
		assertTrue(view.isPlaying());

		AudioManager audio = (AudioManager) v.getSystemService(Context.AUDIO_SERVICE);
		int w = v.getWindowManager().getDefaultDisplay().getWidth(), h = v.getWindowManager().getDefaultDisplay().getHeight();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		swipe(v, w - 5, h, 0);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		swipe(v, 5, 0, h);
		assertEquals(0.01f, v.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void favoriteVideoPlaysLocalFile() throws Exception {
		File movies = PhotoTest.sdcard("VideoTest");
		Files.copy(clip("clip.mp4").toPath(), new File(movies, "clip.mp4").toPath());
		Device.home("alice", "alice123").findViewById(R.id.CYVATO_My_Favorite_Btn).performClick();
		FavoriteActivity favorites = Device.next(FavoriteActivity.class);
		ListView files = (ListView) favorites.findViewById(R.id.file_listview);
		FilesTest.tap(files, "VideoTest");
		FilesTest.tap(files, "clip.mp4");
		VideoView view = (VideoView) Device.next(VideoViewer.class).findViewById(R.id.surface_view);
		assertEquals("/mnt/sdcard/cyvato/VideoTest/clip.mp4", shadowOf(view).getVideoPath());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(view).getOnPreparedListener().onPrepared(player(shadowOf(view).getVideoPath()));
		assertTrue(view.isPlaying());
		Device.deleteTree(movies);
	}
}
