/*
 * Edits a plain-text file on local storage. onCreate reads folder_path and an optional file_path
 * from the intent extras; when file_path is present, a background task loads that file into the
 * editor. Saving goes through showFilenameDialog and then either writes at once or, for a
 * GroupShared WebDAV folder, first fetches that folder's permission in the background and lets
 * only an owner save. A successful write hands the saved path back with RESULT_OK and closes the
 * activity, while leaving without saving returns RESULT_CANCELED. The update_file flag, set once
 * in onCreate, decides between overwriting the opened file and naming a new one.
 */
package com.cyvato.android.text;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.android.R;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextEditor extends SherlockActivity 
{
	private String tag = "TextEditor";
	
	EditText text_edit = null;
	
	private ActionBar bar = null;
	
	/**
	 * New files go straight into the external storage root, not into folder_path; folder_path only
	 * decides whether the group permission route is taken.
	 */
	private String default_path = Environment.getExternalStorageDirectory().toString() + "/";
	private String sd_path = "";
	private String folder_path = "";
	
	/**
	 * True when the intent carried file_path; saves then overwrite update_file_path and the name
	 * dialog is skipped.
	 */
	private boolean update_file = false;
	private String update_file_path = "";
	private String update_file_name = "";
	/**
	 * Set by writeFile and read right afterwards by processSave, standing in for a return value.
	 */
	private boolean write_ok = false;
	
	// 非同步
	//
	LoadTask load_task = new LoadTask();
	
	// 圖形元件
	//
	ProgressDialog waitDialog = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_editor_layout);
        
        Bundle bundle = this.getIntent().getExtras();
        // The intent must carry extras that include folder_path; with no extras bundle at all this
        // line throws.
        folder_path = bundle.getString("folder_path");
        
        Log.d(tag, "folder_path = " + folder_path);
        
        if (bundle.containsKey("file_path")) {
        	update_file = true;
        	update_file_path = bundle.getString("file_path");
        	update_file_name = FileUtils.getName(update_file_path);
        } else {
        	update_file = false;
        	update_file_path = "";
        }
        
        // 物件初始化
        //
        bar = getSupportActionBar();
  		bar.setDisplayHomeAsUpEnabled(true);
  		bar.setTitle("文字編輯器");
  		bar.setDisplayShowTitleEnabled(true);
		bar.setIcon(R.drawable.ic_menu_home);
        
		
		// 元件建置
		//
		findviews();
		setlistener();
		if (update_file) {
			// Reads off the UI thread on the thread pool executor; the text reaches the editor in
			// LoadTask.onPostExecute.
			load_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { update_file_path });
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void findviews() {
		text_edit = (EditText)findViewById(R.id.text_edit);
	}
	
	private void setlistener() {
	}
	
	private void showFilenameDialog() {
		// An opened file is saved under its own name without asking; only new text gets the name
		// dialog.
		if (update_file) {
			saveToFile(update_file_name);
		} else {		
			showFileNameInputDialog(false);		
		}
	}
	
	private void showFileNameInputDialog(final boolean force_save) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	View alertView = getLayoutInflater().inflate(R.layout.new_text, null);
    	final EditText name_edit = (EditText)alertView.findViewById(R.id.new_text_name);  	
    	
    	if (update_file) {
    		name_edit.setText(update_file_name);
    	}
    	
    	builder.setCancelable(true);
    	builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 收鍵盤
				closeKB(name_edit);
				
				String filename = checkFileName("" + name_edit.getText());
				
				// force_save, set only from the group overwrite warning, writes the new name
				// straight to the storage root and skips the permission lookup in saveToFile.
				if (force_save) {
					String filePath = default_path + "/" + filename;
					processSave(filePath);
				} else {
					saveToFile(filename);
				}
				
				// The toast shows even when the write later fails or the save waits on the
				// permission check.
				Toast.makeText(TextEditor.this, "存檔: " + filename, Toast.LENGTH_SHORT).show();
			}
		});
    	
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 收鍵盤
				closeKB(name_edit);
			}
		});
    	
    	builder.setView(alertView);
		
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
	private void saveToFile(String fileName) {
		String filePath = "";
		// Group folder paths take the permission route; the WebDAV prefix is stripped before
		// lookup, e.g. /dav/webdav.php/GroupShared/team becomes /GroupShared/team.
		if (folder_path.contains("/dav/webdav.php/GroupShared")) {
			// 1. 先取出對應的資料夾路徑
			// 2. 判斷該路徑的權限 (OWNER = 3, NONE = -1)
			String dir_path = folder_path.replace("/dav/webdav.php", "");

			// 檢查權限
			CheckAndSave task = new CheckAndSave();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { dir_path, fileName });
			return;
		} else {
			// 個人雲端空間
			if (!update_file) {
				filePath = default_path + "/" + fileName;
				processSave(filePath);
			} else {
				filePath = update_file_path;
				processSave(filePath);
			}
		}
		
	}
	
	private void processSave(String filePath) {
		// 檔案儲存
		//
		writeFile(filePath, text_edit.getText().toString());
		
		// writeFile catches IOException itself, so this flag is the only sign of failure; the
		// editor then stays open with the text kept.
		if (!write_ok) {
			Toast.makeText(this, "存檔失敗", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The result is RESULT_OK only when writeFile succeeded.
		Intent intent = new Intent();
		intent.putExtra(CyvaToEnv.TEXT_FILE_PATH, filePath);
		
		// The result must be set before finish so the caller receives the saved path.
		setResult(RESULT_OK, intent);
		
		finish();
	}
	
	private void writeFile(String filePath, String content) {
		// 寫入新檔
		write_ok = false;
		File file = new File(filePath);
    	
        try {
			// Opening with append false empties any existing file first, so saving an opened file
			// replaces its whole content.
			FileWriter fw = new FileWriter(file, false);          
            BufferedWriter bw = new BufferedWriter(fw);            
          
    		// Line breaks are stored as CRLF, e.g. a\nb is written as a\r\nb.
    		String emitSpace = content.replace("\n", "\r\n");
     		try {
     			bw.write(emitSpace);
     		} finally {
     			bw.close();
     		}
     		// Reached only when both the write and the close succeeded.
     		write_ok = true;
            
        } catch (IOException e) {
        	Log.e(tag, e.getMessage()); 
        }	
	}
	
	/**
	 * 判斷副檔名是否為 .txt, 不是的話加上 .txt
	 * @param fileName
	 */
	private String checkFileName(String fileName) {
		String correctFileName = "";
		
		// An empty name falls back to the new_text_hint string, used as it is without the .txt
		// check.
		if (fileName.equals("")) {
			correctFileName = getResources().getString(R.string.new_text_hint);
		} else {
			correctFileName = fileName;
			// endsWith is case-sensitive, so notes becomes notes.txt but note.TXT becomes
			// note.TXT.txt.
			if (!correctFileName.endsWith(".txt")) {
				correctFileName += ".txt";
			}
		}
		
		return correctFileName;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Android 手機的 BACK KEY event code = 4
		if (keyCode == 4) {
			showSaveHintDialog();
			// Back is consumed here and never reaches the default handler, so leaving goes through
			// the save hint dialog.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.text_editor_menu, menu);
		return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save_note:
			// 儲存文字檔案
			closeKB(text_edit);
			showFilenameDialog();		
			break;
		case android.R.id.home:
			closeKB(text_edit);
			showSaveHintDialog();
			break;
		default:
		}			
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns the permission string of the first matching target, or -1 when no target matches or
	 * the list cannot be read; CheckAndSave treats only 3 as owner.
	 */
	private String GetCurrentPermission(String dir_path) {
		String permission = "-1";
		
		// 取得權限列表
		JSONArray fileList = new JSONArray();
		CM4allAPI cm4all = CM4allAPI.getInstance();
		fileList = cm4all.getSharedFolderPermissions();
		

		JSONObject object = null;
		// 取出指定之分享目錄
		try {
			// A null list throws inside the try and falls through to the default -1.
			for (int i = 0; i < fileList.length(); i++) {
				object = fileList.getJSONObject(i);
				
				String path = "";
				path = "" + object.getString("target");
				// The first entry whose target matches whole folder names within dir_path wins, so
				// list order decides between nested folders.
				int idx = dir_path.indexOf(path);
				int end = idx + path.length();
				// E.g. dir_path /GroupShared/team/docs matches target /GroupShared/team, since the
				// next character is a slash, but not target /GroupShared/te; a target may occur
				// anywhere in dir_path, not only at its start.
				if (idx >= 0 && (end == dir_path.length() || path.endsWith("/") || dir_path.charAt(end) == '/')) {
					permission = "" + object.getString("permission");
					break;
				}								
			}
		} catch (Exception e) {
			Log.w(tag, "取得 JSON Object 物件失敗, " + e.getMessage());
		}
		
		return permission;
	}
	
	/**
	 * 讀取本地端檔案, 回傳字串檔案內容
	 */
	private String request_local(String local_path) {
		String content = "";
        try {
        	FileInputStream fis = new FileInputStream(local_path);
         	// Decodes with the platform default charset, which is also what writeFile's FileWriter
         	// encodes with.
         	InputStreamReader isr = new InputStreamReader(fis);
         	BufferedReader br = new BufferedReader(isr); 	
         	StringBuilder sb = new StringBuilder();
         	String inputLine;
         	
         	try {
         		while ((inputLine = br.readLine()) != null) {
         			// readLine drops CR and LF, so CRLF files load back with plain LF; every line,
         			// the last included, gets a newline, so a file loaded and saved again ends
         			// with a CRLF.
         			sb.append(inputLine + "\n");
         		}
         	} finally {
         		br.close();
         	}
         	content = sb.toString();
        } catch (Exception e) {
        	Log.w(tag, "loading content failed, " + e.getMessage());
        }
		
		// An empty string comes back when the file cannot be opened or read, so a failed load
		// shows an empty editor.
		return content;
	}
	
	/**
	 * 離開
	 */
	private void exit() {
		// Tells the caller nothing was saved; it has to be set before finish to reach the caller.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Looks up the group folder permission off the UI thread, then saves on the UI thread only for
	 * permission 3; an owner who opened an existing file is asked to save under a new name instead
	 * of overwriting.
	 */
	class CheckAndSave extends AsyncTask<String, String, String> {		
		String fileName = "";
		String dir_path = "";
		String permission = "-1";
		
		@Override
		protected void onPreExecute() {
			// Both tasks keep their progress dialog in the shared waitDialog field, which their
			// onPostExecute dismisses.
			waitDialog = ProgressDialog.show(TextEditor.this, "", "處理中...");
		}

		@Override
		protected String doInBackground(String... arg) {
			// 取得目錄與要儲存的檔案名稱
			dir_path = arg[0];
			fileName = arg[1];
			
			// 判斷該路徑的權限
			permission = GetCurrentPermission(dir_path);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			// 存檔
			if ("3".equals(permission)) {				
				// 群組 owner
				if (!update_file) {
					// 執行存檔
					String filePath = default_path + "/" + fileName;
					// A new file in a group folder is still written to the local storage root
					// under fileName.
					processSave(filePath);					
				} else {
					// 加強警告, 提醒不可覆寫指定檔案
					showWarning();
				}
				
				
			} else {
				// 權限不足
				showPermissionWarning();
			}
		}
	}
	
	class LoadTask extends AsyncTask<String, String, String> {
		String content = "";
		String path = "";
		
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(TextEditor.this, "", "loading...");
		}

		@Override
		protected String doInBackground(String... arg) {
			path = arg[0];
			
			// 從本地端讀取檔案
			content = request_local(path);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			// A failed load leaves content empty, so the editor simply starts blank.
			text_edit.setText(content);
		}
	}
	
	/**
	 * 警告使用者, 群組資料夾中的檔案無法被覆寫
	 */
	private void showWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage("群組分享內的檔案無法被覆寫 !!\n是否要重新命名後上傳 ?");
		builder.setCancelable(true);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showFileNameInputDialog(true);
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 警告使用者, 權限不足無法儲存
	 */
	private void showPermissionWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage("很抱歉\n你的權限不足, 無法儲存");
		builder.setCancelable(true);
		builder.setPositiveButton("確定", null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showSaveHintDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "";
		builder.setTitle(title);
		builder.setCancelable(true);
		String msg = "離開前是否要儲存文件?";
		
		builder.setMessage(msg);
		builder.setPositiveButton("儲存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saving here can finish the activity through processSave; a failed save or a
				// cancelled name dialog leaves the editor open.
				showFilenameDialog();
			}
		});
		builder.setNegativeButton("不儲存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exit();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
     * 收鍵盤動作
     * @param v
     */
    private void closeKB(View v) {
		// A null view is skipped, since hiding the keyboard needs the view's window token.
		if (v != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
