package com.cyvato.android;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.MimeTypeParser;
import com.cyvato.android.util.MimeTypes;

/** The rules of the utility classes that the file and music jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest extends AppTest {

	@Test
	public void extensionAndNameRules() {
		assertEquals("mp3", FileUtils.getExtension("/dav/webdav.php/Music/a.b.mp3"));
		assertEquals("", FileUtils.getExtension("/dav/webdav.php/v1.0/README"));
		assertEquals("a.b.mp3", FileUtils.getName("/dav/webdav.php/Music/a.b.mp3"));
	}

	/** The file list's sort by type (Settings' "By type"), on rows listed out of order. */
	@Test
	public void sortByTypeOrdersExtensions() {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (String name : new String[] { "b.doc", "a.bmp" }) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("itemType", false);
			row.put("itemText", name);
			rows.add(row);
		}
		Collections.sort(rows, new FileInfoListComparator.SortByExtension());
		assertEquals("a.bmp", rows.get(0).get("itemText"));
	}

	@Test
	public void mimeTypeFromTheParsedResource() throws Exception {
		MimeTypes types = new MimeTypeParser().load(RuntimeEnvironment.getApplication().getResources().getXml(R.xml.mimetypes));
		assertEquals("application/pdf", types.getMimeType("/x/Report.PDF"));
		assertEquals("audio/mpeg", types.getMimeType("song.mp3"));
	}

	@Test
	public void playlistInPlayNowsFormatReadsBack() throws Exception {
		File m3u = File.createTempFile("list", ".m3u");
		FileOutputStream out = new FileOutputStream(m3u);
		out.write("#EXTM3U\n#EXTINF:-1, Hello, World\n/mnt/sdcard/a.mp3\n#EXTINF:-1, b\nhttps://portal.example/b.mp3\n".getBytes("UTF-8"));
		out.close();
		M3Uparser.M3UHolder list = new M3Uparser().parseFile(m3u);
		assertEquals(2, list.getSize());
		assertEquals("Hello, World", list.getName(0));
		assertEquals("https://portal.example/b.mp3", list.getUrl(1));
	}

	@Test
	public void noAnswerIsMinusOne() {
		HttpToolkit tk = new HttpToolkit();
		assertEquals("", tk.httpGet("https://localhost:1/ok.html"));
		assertEquals(-1, tk.statusCode);
	}
}
