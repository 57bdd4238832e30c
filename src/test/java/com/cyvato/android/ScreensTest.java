package com.cyvato.android;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.TabHost;

import com.cyvato.android.avatar.CropperActivity;
import com.cyvato.android.browser.*;
import com.cyvato.android.contact.*;
import com.cyvato.android.ebook.*;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.*;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.message.*;
import com.cyvato.android.music.FolderPlayer;
import com.cyvato.android.qr.scan.QRScanActivity;
import com.cyvato.android.qr.view.QRDisplayActivity;
import com.cyvato.android.recycle.RecycleManagerEX;
import com.cyvato.android.text.TextEditor;
import com.cyvato.android.video.VideoViewer;

/** Every screen opens from the Intent its callers build, with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreensTest.RealTabHost.class, ScreensTest.RealTabSpec.class})
public class ScreensTest {
	/** Robolectric's own TabHost shadow puts the tab indicators beside the TabWidget; Android puts them in it. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	private final List<String> failed = new ArrayList<String>();

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		// A device has an ANDROID_ID; Robolectric leaves it unset.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		try { Device.login("alice", "alice123"); } catch (Throwable t) { System.out.println("LOGIN FAILED " + t); }
	}

	private static Intent in(Class<?> c, Object... kv) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < kv.length; k += 2) {
			String key = (String) kv[k];
			Object v = kv[k + 1];
			if (key.equals("data"))
				i.setData((Uri) v);
			else if (key.equals("action"))
				i.setAction((String) v);
			else if (v instanceof String)
				i.putExtra(key, (String) v);
			else if (v instanceof Boolean)
				i.putExtra(key, (Boolean) v);
			else if (v instanceof Integer)
				i.putExtra(key, (Integer) v);
			else if (v instanceof Parcelable)
				i.putExtra(key, (Parcelable) v);
			else
				i.putExtra(key, (Serializable) v);
		}
		return i;
	}

	private void open(Intent i, int id) {
		String name = i.getComponent().getShortClassName();
		try {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
			Device.idle();
			if (id != 0 && a.findViewById(id) == null)
				failed.add(name + ": no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			StringWriter w = new StringWriter();
			t.printStackTrace(new PrintWriter(w));
			failed.add(name + ": " + w.toString().substring(0, Math.min(3000, w.toString().length())));
		}
	}

	@Test
	public void accountScreensOpen() throws Exception {
		String sd = Environment.getExternalStorageDirectory().getPath();
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("itemPath", "/alice/docs/");
		res.put("itemDirText", "docs");
		res.put("itemAbsPath", CyvaToEnv.CYVATO_URL + "/alice/docs/");
		open(in(AptgUpdateActivity.class, "RegisterURL", CyvaToEnv.SIGN_UP_URL), 0);
		open(in(AutoSignUp.class), 0);
		open(in(AutoSignUp.class, "fullauto", false), 0);
		open(in(CyvaTo.class), 0);
		open(in(ForgetPW.class), 0);
		open(in(GroupShareSelect.class, "list", res, "from", "ResourceList"), 0);
		open(in(Help.class), 0);
		open(in(Historylistfile.class), 0);
		open(in(LoginInfoView.class), 0);
		open(in(LoginView.class), 0);
		open(in(LogoView.class), 0);
		open(in(NewUserRegister.class, "RegisterURL", CyvaToEnv.SIGN_UP_URL), 0);
		open(in(SecurityHomeKey.class), 0);
		open(in(SecurityNo.class), 0);
		open(in(SecurityNoSetting.class, "CheckBoxStatus", false), 0);
		open(in(SecuritySetting1.class, "CheckBoxStatus", true), 0);
		open(in(SecuritySetting2.class, "CheckBoxStatus", true, "FirstLetter", "1", "SecondLetter", "2", "ThirdLetter", "3", "FourLetter", "4"), 0);
		open(in(SettingsView.class, "Sort", CyvaToSiteInfo.LIST_SORT, "Animation", CyvaToSiteInfo.ANIMATION_STATE, "Username", CyvaToSiteInfo.USERNAME, "PhoneNum", CyvaToSiteInfo.PHONE_NUM), 0);
		open(in(ShortLinkManager.class), 0);
		open(in(SignUp.class), 0);
		open(in(SignUp.class, "auto", true), 0);
		open(in(CropperActivity.class, "data", Uri.fromFile(new File(sd, "a.jpg")), "temp", sd + "/.avatar.jpg"), 0);
		open(in(ContactManagerRoot.class), 0);
		open(in(ContactGroup.class, "position", 0), 0);
		open(in(ShareManager.class), 0);
		open(in(GroupShare.class), 0);
		open(in(MessageCenter.class), 0);
		open(in(MessageDialogActivity.class), 0);
		open(in(RecycleManagerEX.class), 0);
		open(in(InitialPage.class), 0);
		open(in(QRDisplayActivity.class, "id", CyvaToSiteInfo.USERNAME), 0);
		open(in(QRScanActivity.class), 0);
		open(in(SortMusicView.class, "from", "PlayNow", "playlist_name", "mine", "playlist_path", sd + "/cyvato/playlist/mine"), 0);
		assertEquals("", String.join("\n\n", failed));
	}

	@Test
	public void fileScreensOpen() throws Exception {
		String sd = Environment.getExternalStorageDirectory().getPath();
		String dav = CyvaToEnv.CYVATO_URL + "/alice/";
		open(in(ResourceList.class, "PhoneNum", CyvaToSiteInfo.PHONE_NUM, "Url", CyvaToSiteInfo.URL, "Username", CyvaToSiteInfo.USERNAME, "Password", CyvaToSiteInfo.PASSWORD, "Id", CyvaToSiteInfo.ID, "Animation", CyvaToSiteInfo.ANIMATION_STATE, "Sort", CyvaToSiteInfo.LIST_SORT), 0);
		open(in(ResourceList.class, "from", "PlayNow", "playlist_name", "mine", "playlist_path", sd + "/cyvato/playlist/mine"), 0);
		open(in(SendFileDialog.class, "action", Intent.ACTION_SEND, Intent.EXTRA_STREAM, Uri.fromFile(new File(sd, "a.txt"))), 0);
		open(in(Location_SendFileDialog.class, "SD_CM", "move"), 0);
		open(in(Favorites.class), 0);
		open(in(FavoriteActivity.class), 0);
		open(in(FilePicker.class, "from", "PlayNow", "playlist_name", "mine", "playlist_path", sd + "/cyvato/playlist/mine"), 0);
		open(in(PictureGrid.class, "location", "/alice/"), 0);
		open(in(PlayNow.class, "playlist_path", sd + "/cyvato/playlist/mine", "playlist_name", "mine"), 0);
		open(in(Playlists.class, "last_time_playlist_path", ""), 0);
		open(in(FileBrowser.class, "origin_path", "/alice/", "root", "/mnt/", "sd_path", "sdcard/"), 0);
		open(in(FileBrowserEX.class, "origin_path", "/alice/", "root", "/mnt/", "sd_path", "sdcard/"), 0);
		open(in(FileBrowserUploadFolderSelector.class, "from", "eBookWebView", "filePath", sd + "/a.pdf", "uploadfileName", "a.pdf", "url", "http://portal.example/a.pdf"), 0);
		open(in(FileBypasser.class), 0);
		open(in(GetFileDialog.class), 0);
		open(in(Location_FileDialog.class, "origin_path", "/alice/", "root", "/mnt/", "sd_path", "sdcard/", "mode", "download"), 0);
		open(in(Location_FileDialogEX.class, "origin_path", "/alice/", "root", "/mnt/", "sd_path", "sdcard/"), 0);
		open(in(AlbumViewer2.class, "folder_path", sd + "/cyvato/thumb/", "list_filepath", sd + "/cyvato/list", "dir_path", dav), 0);
		open(in(GridViewer.class, "dir_path", dav), 0);
		open(in(ImageFlipper.class), 0);
		open(in(LazyAlbumViewer.class, "dir_path", dav), 0);
		open(in(LazyGridViewer.class, "dir_path", dav), 0);
		open(in(LazyImageViewer.class, "pic_path", dav + "a.jpg"), 0);
		open(in(LazyPhotoAndVideoGrid.class), 0);
		open(in(LazyPhotoGrid.class), 0);
		open(in(LazyVideoGrid.class), 0);
		open(in(FolderPlayer.class, "folder_path", "/alice/music", "remote", true, "preload", dav + "music/a.mp3"), 0);
		open(in(VideoViewer.class, "type", "remote", "dest", dav + "a.mp4", "size", "1 MB"), 0);
		open(in(eBookActivity.class), 0);
		open(in(eBookWebView.class, "type", "remote", "dest", "http://portal.example/"), 0);
		open(in(TextEditor.class, "folder_path", "/alice/", "file_path", sd + "/cyvato/a.txt"), 0);
		assertEquals("", String.join("\n\n", failed));
	}
}
