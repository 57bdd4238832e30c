/*
 * Shows a bookcase list of e-book sites and opens a tapped entry in eBookWebView. The list merges
 * a system list fetched over HTTP with a user list stored as a JSON file in the save directory.
 * onCreate starts GrabList, which reads both sources on a worker thread. On the main thread it
 * then swaps in sys_list and user_list, starts icon downloads for system entries and rebuilds the
 * adapter over ch_list, with system entries first. A long press opens edit or delete dialogs, and
 * the edit dialog can attach an icon that is picked and cropped through onActivityResult. onPause
 * writes user_list back with SaveTask unless the flag loading shows that a GrabList is still
 * running.
 */
package com.cyvato.android.ebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.cyvato.android.HttpToolkit;
import com.cyvato.android.R;
import com.cyvato.android.SendFileDialog;
import com.cyvato.android.CyvaTo;
import com.cyvato.android.ViewManager;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.avatar.CropperActivity;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.PlayerService;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.view.list.IconListViewAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class eBookActivity extends SherlockActivity {
	
	private final static String tag = "eBookActivity";
	/**
	 * File holding the user entries as a JSON array: GrabList reads it, SaveTask rewrites it, and
	 * a restore in onActivityResult replaces it.
	 */
	private final static String mListPath    = CyvaToEnv.SaveUBooksDir + "/.ubooks";
	private final static String mSavePath    = CyvaToEnv.SaveUBooksDir;
	/**
	 * Output path handed to CropperActivity for a cropped icon; when an entry is saved the file is
	 * moved to a per-name path, so it exists only between a crop and the next save.
	 */
	private final static String tempImagePath = CyvaToEnv.SaveUBooksDir+"/.eBook.jpg";
	/**
	 * Source of the system list; its body must be a JSON array in the shape str2List expects,
	 * otherwise the system list is empty.
	 */
	private final static String remote_path = "http://m.bookcase.example/version/update_book_case.txt";
	
	ActionBar bar = null;
	ListView lv = null;
    /**
     * ch_list backs the adapter and is rebuilt by setAdapter from sys_list and user_list. GrabList
     * replaces those two references outright instead of filling them. contains, indexOf and remove
     * compare the maps by content, following HashMap.equals.
     */
    ArrayList<HashMap<String, Object>> ch_list = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> sys_list = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> user_list = new ArrayList<HashMap<String, Object>>();
    IconListViewAdapter iconAdapter;
	ProgressDialog waitDialog;
	/**
	 * True from GrabList.onPreExecute until its onPostExecute; onPause reads it to skip saving
	 * while user_list still holds the previous contents.
	 */
	boolean loading = false;
	
	@Override
    protected void onStart () {
    	super.onStart();
        // Starts the analytics session that onStop ends.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent ("UChannel");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_activity);
		findviews();
		
		// mkdir creates only the last directory level, so the parent of the save directory must
		// already exist for this to succeed.
		if (!new File(mSavePath).exists())
			new File(mSavePath).mkdir();
        
		getSupportActionBar().setDisplayHomeAsUpEnabled (true);
		bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled (true);
        bar.setTitle(getResources().getString(R.string.eBook));

        bar.setIcon(R.drawable.ic_menu_home);

        // The first load runs here with the local file as arg 0 and the remote URL as arg 1.
        // setlistener is only called when it finishes, so taps do nothing until the list is shown.
        GrabList task = new GrabList();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mListPath, remote_path);
        
    	// Registers this activity so the back handling in onKeyDown can check for and unregister
    	// open screens.
    	ViewManager.register(this);
	}
	
	private void findviews () {
		lv = (ListView) findViewById(R.id.listview);
	}
	
    /**
     * Rebuilds the visible list as system entries followed by user entries, so positions follow
     * that order. For example, 3 system and 2 user entries give positions 0 to 2 for system and 3
     * to 4 for user. Position 0 is treated specially by itemClickListener.
     */
    private void setAdapter() {
    	ch_list.clear();
    	ch_list.addAll(sys_list);
    	ch_list.addAll(user_list);
    	iconAdapter = new IconListViewAdapter(this, ch_list, mSavePath);
        lv.setAdapter(iconAdapter);
    }
    
    private void setlistener () {
    	lv.setOnItemClickListener(itemClickListener);
    	lv.setOnItemLongClickListener(itemlongClickListener);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Offers the option menu for a long-pressed entry. The chosen item is identified by comparing
	 * its text with the edit and delete strings rather than by index, so the order of the array
	 * does not matter. Only entries found in user_list can be edited; deleting works for both
	 * lists.
	 */
	private void showOptions (final HashMap<String, Object> res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		
		int menu = R.array.channel_selector_option_menu;
		final String[] items = getResources().getStringArray(menu);
	    
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (items[which].equals(getString(R.string.channel_selector_menu_edit))) {
					if (user_list.contains(res)) {
						showEditDialog(res);
					}
					else {
						Toast.makeText(getApplicationContext(), "系統預設清單無法被編輯", Toast.LENGTH_SHORT).show();
					}
				}
				else if (items[which].equals(getString(R.string.channel_selector_menu_delete))) {
					showDeleteDialog(res);
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Confirms and then removes the entry from whichever list holds it, checking user_list first,
	 * then rebuilds the adapter. Only user_list is saved, so a system entry removed here comes
	 * back on the next GrabList.
	 */
	private void showDeleteDialog (final HashMap<String, Object> res) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle("");
		alert.setCancelable(true);
		String name = "" + res.get("name");
		alert.setMessage(getResources().getString(R.string.ch_remove_msg) + name);
		
		alert.setPositiveButton(
				getResources().getString(R.string.ch_remove_ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (user_list.contains(res))
					user_list.remove(res);
				else if (sys_list.contains(res))
					sys_list.remove(res);
				setAdapter();
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.ch_remove_cancel), null);
		alert.show();
	}

    @Override
    protected void onPause() {
    	
    	// While the list loads, user_list is not the saved list yet, and the load's dialog is up.
    	if (!loading) {
    		// The empty command means SaveTask only saves; it chains to backup only for the
    		// command online_backup.
    		SaveTask task = new SaveTask();
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    	}
    	
    	super.onPause();
    }
    
    @Override
    protected void onStop () {
    	super.onStop ();
        FlurryAgent.onEndSession (this);
    }

    /**
     * Reads a whole text file and joins its lines without line breaks, which is harmless for JSON.
     * Any failure, such as a missing file on first run, is logged and returns an empty string,
     * which str2List turns into an empty list.
     */
    private String request_local (String local_path) {
		String payload = "";
		
		try {
			FileInputStream fis = new FileInputStream(local_path);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String str = "";
			
			while (true) {
				String line = br.readLine();
				if (line == null) {
					br.close();
					break;
				}
				str += line;
			}
			payload = str;
		} catch (Exception e) {
			Log.w(tag, "讀取本地清單失敗, " + e.getMessage());
		}
		return payload;
	}
	
	/**
	 * Downloads the whole response body one byte at a time into a growing buffer and decodes it
	 * with the platform default charset. It does network I/O, so it is only called from GrabList's
	 * background step. Any failure is logged and yields an empty string, which leaves the system
	 * list empty.
	 */
	private String request (String sv_path) {
		
		String payload = "";
		
		try {
			URL list_url = new URL(sv_path);
			URLConnection conn = list_url.openConnection();
			InputStream is = conn.getInputStream();
			
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(4096);
			
			while (true) {
				
				int current = bis.read();
				if (current == -1)
					break;
				baf.append( (byte) current);
			}
			payload = new String(baf.toByteArray());
		} catch (Exception e) {
			Log.w(tag, "取得遠端清單失敗, " + e.getMessage());
		} 
		
		return payload;
	}
	
    /**
     * Parses a JSON array into maps that always carry name and url and carry dsc and icon only
     * when present. An element without name or url throws, ending parsing while keeping the
     * entries before it. For example, [{name A, url a}, {url b}, {name C, url c}] gives only A.
     * Unparseable input gives an empty list.
     */
    private ArrayList<HashMap<String, Object>> str2List (String payload) {

    	ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String,Object>>();
    	
    	try {
			
			JSONArray array = new JSONArray(payload);
			for (int i=0; i< array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String name = object.getString("name");
				String url = object.getString("url");
				
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("name", name);
				res.put("url", url);
				
				if (object.has("dsc"))
					res.put("dsc", object.getString("dsc"));
                if (object.has("icon"))
                    res.put("icon", object.get("icon"));
				
				temp.add(res);
			}
		} catch (Exception e) {
			Log.w(tag, "拆解 json 失敗, " + e.getMessage());
		}
    	
    	return temp;
    }
    
    /**
     * Request codes that onActivityResult uses to tell the image picker and the cropper apart.
     */
    private static final int IMAGE_PICK = 7239;
    private static final int IMAGE_CROP = 7241;
    /**
     * Image view of the most recently built edit dialog; the crop result is shown here when it
     * returns.
     */
    private ImageView uploadImageView;
    
	/**
	 * Builds the add or edit dialog: a null argument means adding a new user entry, anything else
	 * edits that entry.
	 */
	private void showEditDialog (final HashMap<String, Object> res) {
		
		// If this is an edited item
        boolean isEdit = true;
		if(res == null) isEdit = false;
		
		LayoutInflater inflater = getLayoutInflater();
	    final View dialogLayout = inflater.inflate(R.layout.image_data_dialog,
	    		(ViewGroup) findViewById(R.id.image_dialog_linearLayout));
	    
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		if(isEdit) alert.setTitle(R.string.bookcase_edit_book);
		else alert.setTitle(R.string.bookcase_add_book);
		
		alert.setView(dialogLayout);
		
		TextView name_hint = (TextView) dialogLayout.findViewById(R.id.editNameLabel);
		name_hint.setText(getResources().getString(R.string.channel_name));
		final EditText name_edit = (EditText) dialogLayout.findViewById(R.id.editNameEditText);
		name_edit.setHint("ex.口袋碟");
		
		TextView dsc_hint = (TextView) dialogLayout.findViewById(R.id.editDscLabel);
		dsc_hint.setText(getResources().getString(R.string.description));
		final EditText dsc_edit = (EditText) dialogLayout.findViewById(R.id.editDscEditText);
		dsc_edit.setHint("ex.好用的雲端硬碟");
		
		TextView url_hint = (TextView) dialogLayout.findViewById(R.id.editUrlLabel);
		url_hint.setText(getResources().getString(R.string.bookcase_book_url));
		final EditText url_edit = (EditText) dialogLayout.findViewById(R.id.editUrlEditText);
		url_edit.setHint("ex.bookcase.example");
		
		uploadImageView = (ImageView)dialogLayout.findViewById(R.id.editImageView);
		// Tapping the image starts the pick, crop and display chain: a content picker for images,
		// then cropImage in onActivityResult, then decoding into uploadImageView. It only starts
		// when SystemAPI reports a connection.
		uploadImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean connected = SystemAPI.getInstance().isConnected(eBookActivity.this);
				if(connected) {
					Intent imagePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
					imagePickIntent.setType("image/*");
					imagePickIntent.addCategory(Intent.CATEGORY_OPENABLE);
			        startActivityForResult(imagePickIntent, IMAGE_PICK);
				} else {
					Toast.makeText(eBookActivity.this, "no connection", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Final copy of isEdit so the button listener below can read it.
		final boolean editing = isEdit;
        alert.setPositiveButton(getResources().getString(R.string.ch_dialog_ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
                closeKB(name_edit);
                closeKB(url_edit);
                closeKB(dsc_edit);

                // The "" + prefix turns the editable text into a String. Only the URL is trimmed,
                // so a URL of spaces counts as empty and is rejected, while a name of spaces is
                // accepted.
                String name = "" + name_edit.getText();
				String url = "" + url_edit.getText();
                url = url.trim();
                String dsc = "" + dsc_edit.getText();
				
				if ("".equals(name) || "".equals(url)) {
					Toast.makeText(eBookActivity.this, getResources().getString(R.string.eBook_empty_msg), Toast.LENGTH_LONG).show();
					Log.w(tag, "欄位空白, n=" + name + ", u=" + url);
				}
				else {
					if(editing) {
                        // Edits the entry in place: the map is located by content equality, its
                        // fields are overwritten, and the adapter is only notified rather than
                        // rebuilt, because the same map objects are in ch_list.
                        int index = user_list.indexOf(res);
                        HashMap<String, Object> target = user_list.get(index);
                        target.remove("name");
                        target.put("name", name);
                        target.remove("url");
                        target.put("url", url);
                        target.remove("dsc");
                        target.put("dsc", dsc);

                        // A freshly cropped icon is moved to a hidden per-name file, for example
                        // name Books becomes mSavePath/.Books.jpg. After a successful rename the
                        // temporary file is gone, so a later save without a new crop does not pick
                        // it up again.
                        File imageFile = new File(tempImagePath);
                        if (imageFile.exists()) {
                            String renamePath = mSavePath+"/."+name+".jpg";
                            imageFile.renameTo(new File(renamePath));
                            res.put("icon", renamePath);
                        }

                        iconAdapter.notifyDataSetChanged();
					}
					else {
						// A new entry is appended to user_list, and setAdapter rebuilds the list
						// so it shows after every system entry.
						HashMap<String, Object> res = new HashMap<String, Object>();
						res.put("name", name);
						res.put("url", url);
                        res.put("dsc", dsc);
                        File imageFile = new File(tempImagePath);
                        if (imageFile.exists()) {
                            String renamePath = mSavePath+"/."+name+".jpg";
                            imageFile.renameTo(new File(renamePath));
                            res.put("icon", renamePath);
                        }

						user_list.add(res);
						setAdapter();
					}
				}
			}
		});
        
        // In edit mode the fields are filled from the entry; the icon value is treated as a local
        // file path and decoded into the image view.
        if(res != null) {
            if(res.containsKey("name")) {
                name_edit.setText(res.get("name").toString());
            }
            if(res.containsKey("dsc")) {
                dsc_edit.setText(res.get("dsc").toString());
            }
            if(res.containsKey("url")) {
                url_edit.setText(res.get("url").toString());
            }
            if(res.containsKey("icon")) {
                Bitmap image = BitmapFactory.decodeFile(res.get("icon").toString());
                uploadImageView.setImageBitmap(image);
            }
        }
        
        // Cancel only hides the keyboard; nothing in the lists changes.
        alert.setNegativeButton(getResources().getString(R.string.ch_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                closeKB(name_edit);
                closeKB(url_edit);
			}
        });
        
		alert.show();
    }
	
	/**
	 * Hides the soft keyboard through the window token of the given view, so any view in the
	 * dialog's window works.
	 */
	private void closeKB (View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Request codes for the send-file screen started by backup and for a restore result handled in
	 * onActivityResult.
	 */
	private static final int ID = 3950;
	private static final int restoreID = 3952;
	
	/**
	 * Asks for a backup name, copies the list file into the local cache as that name plus .upl,
	 * then opens SendFileDialog with the copy's path under the extra channel. For example, the
	 * name mine gives CYVATO_LOCAL_CACHE/mine.upl. An empty name abandons the backup. SaveTask
	 * calls this for the command online_backup, after the list file has been rewritten.
	 */
	private void backup () {

		AlertDialog.Builder alert = new AlertDialog.Builder (this);
		
		alert.setTitle(getResources().getString(R.string.ch_backup));
		
		TextView name_hint = new TextView(this);
		name_hint.setText(getResources().getString(R.string.ch_backup_name));
		final EditText name_edit = new EditText (this);
		name_edit.setSingleLine();
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		name_hint.setPadding(5,5,5,5);
		name_edit.setPadding(5,5,5,5);
				
		layout.addView(name_hint);
		layout.addView(name_edit);
		alert.setView(layout);
		alert.setPositiveButton(getResources().getString(R.string.ch_backup_ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				closeKB(name_edit);
				final String filename = "" + name_edit.getText();
				if (!"".equals(filename)) {

					// The file copy runs on a separate thread, and the send screen is started from
					// that same thread once the copy returns.
					new Thread(new Runnable() {
						public void run() {
							String origin_path = mListPath;

							String new_name = filename + ".upl";
							String new_path = CyvaToEnv.CYVATO_LOCAL_CACHE + "/" + new_name;
							FileUtils.copyFile(origin_path, new_path);
							
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							Bundle bundle = new Bundle();
							bundle.putString("channel", new_path);
							intent.putExtras(bundle);
							intent.setClass(eBookActivity.this, SendFileDialog.class);
							startActivityForResult(intent, ID);

						}
					}).start();
				}
				else {
					Log.v(tag, "檔案名稱空白, 放棄操作");
				}
			}
		});
		
		alert.setNegativeButton(getResources().getString(R.string.ch_backup_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				closeKB(name_edit);
			}
		});
		
		alert.show();
	}
	
	/**
	 * Dispatches results by request code: a picked image goes on to the cropper, a cropped image
	 * is shown in the dialog, and a restore replaces the list file and reloads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if(requestCode == IMAGE_PICK) {
			if(resultCode == RESULT_OK && intent != null) {
				Uri data = intent.getData();
				Log.i(tag, "Uri = "+data.toString());
                cropImage(data);
			}
		} else if (requestCode == IMAGE_CROP) {
            if(resultCode == RESULT_OK && intent != null) {
                Uri data = intent.getData();
                Log.i(tag, "Uri = "+data.toString());
                try {
                    if(uploadImageView != null) {
                        // The cropped image is read from the file path of the returned Uri, so the
                        // cropper is expected to return a file Uri.
                        Bitmap bm = BitmapFactory.decodeFile(data.getPath());
                        uploadImageView.setImageBitmap(bm);
                    }
                } catch (Exception e) {
                    Log.w(tag, "failed at receiving crop image bitmap, "+e.getMessage());
                }
            }
        } else if (requestCode == ID) {
			if (resultCode == RESULT_OK) {
                Log.d(tag, "ok");
			}
            else if (resultCode == RESULT_CANCELED) {
                Log.d(tag, "canceled");
            }
		} else if (requestCode == restoreID) {
			if (resultCode == RESULT_OK) {
				Log.d(tag, "restore ok");
				try {
					// A missing extras bundle throws here and is caught below, which leaves the
					// current list file in place.
					int type = intent.getExtras().getInt("type");
					if (type == 978) {
						String path = intent.getExtras().getString("list_path");
						// The old list file is deleted before the copy, then GrabList reloads both
						// lists so the screen shows the restored entries.
						File file = new File (mListPath);
						file.delete();
						FileUtils.copyFile(path, mListPath);
						
						GrabList task = new GrabList();
				        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mListPath, remote_path);
					}
				} catch (Exception e) {
					Log.w(tag, "取得備份檔失敗, " + e.getMessage());
				}
			}
		}
		
	}
	
	@Override
    public boolean onOptionsItemSelected (MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
	        	// The action bar home button is routed through onKeyDown as a back press, which
	        	// closes this screen the same way.
	        	KeyEvent event = new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
	        	onKeyDown (KeyEvent.KEYCODE_BACK, event);
				break;
			case R.id.AddItem:
				showEditDialog (null);
				break;
			default:
				Log.v(tag, "default");
				break;
		}
        return super.onOptionsItemSelected (item);
    }
	
	@Override
    public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.channel_manager, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and ebook_menu inflated every time it is prepared, so the
		// channel_manager menu inflated in onCreateOptionsMenu is replaced before it is shown.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.ebook_menu, menu);
		return super.onPrepareOptionsMenu (menu);
	}
	
	/**
	 * Home opens the launcher. Back starts the CyvaTo screen if ViewManager has no record of it,
	 * then unregisters and finishes this one, so leaving never ends on an empty task.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// return to the main screen if it is not open yet
			if (!ViewManager.contains("CyvaTo"))
				startActivity(new Intent(this, CyvaTo.class));
			ViewManager.unRegister(this);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * On a tap, playback in PlayerService is stopped first; a failure there is only logged and
	 * does not block opening the entry.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			try {
                command_sender (PlayerService.PLAYER_STOP);
            }
            catch (Exception e) {
                Log.w(tag, "send cmd failed, " + e.getMessage());
            }
            HashMap<String, Object> res = (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);
            // The first item asks the server for its URL, which the main thread may not do.
            new Thread(new Runnable() {
                public void run() {
                    String url = "" + res.get("url");
                    Log.d(tag, "url = "+url);
                    // For position 0 the stored URL is only a fallback: the server is asked with
                    // the current user name, and its JSON field URL replaces it. If the request or
                    // parsing fails, the stored URL is opened.
                    if(position == 0) {
                        // the first item's URL is requested from the server
                        String eBook_API = "https://bookcase.example/api/bookcase_request.php?userId="+ CyvaToSiteInfo.USERNAME;
                        try {
                            HttpToolkit tk = new HttpToolkit();
                            String result = tk.httpGet(eBook_API);
                            int status = tk.statusCode;
                            Log.d(tag, "response : "+result);
                            Log.d(tag, "status Code " + status);
                            JSONObject object = new JSONObject(result);
                            url = object.getString("URL");
                            Log.d(tag, "url = "+url);
                        } catch (Exception e) {
                            Log.i(tag, "eBook 取得URL失敗, "+e.getMessage());
                        }
                        Log.d(tag, "url = "+url);
                    } else {
                        if(!url.contains("http://") && !url.contains("https://")) {
                            url = "http://"+url;
                            Log.d(tag, "url = "+url);
                        }
                    }

					// The web view is started from this worker thread with type remote and the
					// resolved URL in dest.
					Intent intent = new Intent(eBookActivity.this, eBookWebView.class);
					intent.putExtra("type", "remote");
					intent.putExtra("dest", url);
					
					startActivity(intent);
                }
            }).start();
		}
	};
	
	private AdapterView.OnItemLongClickListener itemlongClickListener = new AdapterView.OnItemLongClickListener() {

		// Returning true consumes the long press, so the tap listener does not also fire.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> res = (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);
			showOptions(res);
			return true;
		}
	};
	
	/**
	 * Loads both lists off the main thread into its own fields and only publishes them in
	 * onPostExecute on the main thread, so the adapter never sees half-built lists.
	 */
	class GrabList extends AsyncTask<String, String, String> {
		
		ArrayList<HashMap<String, Object>> remote = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> local = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			// Set before the background work starts so an onPause during the load does not
			// overwrite the file with the previous user_list.
			loading = true;
			// 產生 Progress Dialog
			waitDialog = ProgressDialog.show(eBookActivity.this
					, ""
					, eBookActivity.this.getResources().getString(R.string.dialog_in_progress));
		}
		
		@Override
		protected String doInBackground(String... arg) {
			String local_path = arg[0];
			String sv_path = arg[1];
			
			// The remote list is fetched first and the local file read second; either one failing
			// yields an empty list without affecting the other.
			String resp = request (sv_path);
			remote = str2List (resp);
			
			resp = request_local (local_path);
			local = str2List (resp);
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
            // 移除 Progress Dialog
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			// The lists are replaced rather than merged, so in-memory changes not yet saved to the
			// file are dropped by a reload.
			sys_list = remote;
			user_list = local;
			loading = false;

            // The icon download reads the new sys_list, so it must start after the swap above; its
            // completion refreshes the adapter created by setAdapter.
            startDownloadIcon();
			setAdapter();
			setlistener();
		}
		
	}
	
	/**
	 * Serialises a given list to store_path, taken from the first argument. Each field is written
	 * as a string, so a missing key is written as the text null. Nothing is written if the file
	 * already exists.
	 */
	class SaveList extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		String store_path = mListPath.replace(".upl", "test.upl");
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
			temp_list = arg[0];
			
			try {
				
				JSONArray array = new JSONArray();
				for (HashMap<String, Object> res : temp_list) {
					JSONObject object = new JSONObject();
					
					String name = "" + res.get("name");
					String url = "" + res.get("url");
					String dsc = ""+res.get("dsc");
                    String icon = ""+res.get("icon");
					object.put("name", name);
					object.put("url", url);
                    object.put("dsc", dsc);
                    object.put("icon", icon);
					array.put(object);
				}

				String charset = "UTF-8";
				int buffer_size = 8192;
				
				File file = new File (store_path);
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream (store_path);
					OutputStreamWriter osw = new OutputStreamWriter (out, charset);
					BufferedWriter bw = new BufferedWriter (osw, buffer_size);
					
					String rawData = array.toString();
					// The JSON text is written directly to the file stream as bytes in the
					// platform default charset.
					out.write(rawData.getBytes());
					
					out.close();
					bw.close();
				}
				else {
					Log.w(tag, "檔案沒被刪除");
				}
				
			} catch (Exception e) {
				Log.w(tag, "寫入失敗, " + e.getMessage());
			} 
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
		}
		
	}
	
	/**
	 * Rewrites the list file from user_list on a background thread while a progress dialog is
	 * shown. The file is deleted first and only written if it is then absent, so if the delete
	 * fails the old file stays and a warning is logged. dsc and icon are written only when the
	 * entry has them, matching what str2List reads back.
	 */
	class SaveTask extends AsyncTask<String, String, String> {

		String cmd = "";
		
		@Override
		protected void onPreExecute() {
			// 產生 Progress Dialog
			waitDialog = ProgressDialog.show(eBookActivity.this
					, ""
					, eBookActivity.this.getResources().getString(R.string.ch_store_msg));
		}

		@Override
		protected String doInBackground(String... arg) {
			cmd = arg[0];

			try {
				File f = new File (mListPath);
				if (f.exists()) {
					f.delete();
				}
				
				JSONArray array = new JSONArray();
				for (HashMap<String, Object> res : user_list) {
					JSONObject object = new JSONObject();
					
					String name = "" + res.get("name");
					String url = "" + res.get("url");
					object.put("name", name);
					object.put("url", url);

					if (res.containsKey("dsc"))
						object.put("dsc", res.get("dsc"));
					if (res.containsKey("icon"))
						object.put("icon", res.get("icon"));
					
					array.put(object);
				}

				String charset = "UTF-8";
				int buffer_size = 8192;
				
				File file = new File (mListPath);
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream (mListPath);
					OutputStreamWriter osw = new OutputStreamWriter (out, charset);
					BufferedWriter bw = new BufferedWriter (osw, buffer_size);
					
					String rawData = array.toString();
					out.write(rawData.getBytes());
					
					out.close();
					bw.close();
				}
				else {
					Log.w(tag, "檔案沒被刪除");
				}
				
			} catch (Exception e) {
				Log.w(tag, "寫入清單失敗, " + e.getMessage());
			} 
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// 移除 Progress Dialog
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			// The online_backup command chains to backup so the copy it sends reflects the list
			// just saved.
			if ("online_backup".equals(cmd)) {
				backup();
			}
		}
		
	}
	
	/**
	 * Reads a JSON array file at the given path and takes file_path and fileName from its first
	 * object. It replaces the list file with a copy of file_path and deletes the descriptor file.
	 * On success it reloads through GrabList; an empty array or any other failure leaves ex_status
	 * false and skips the reload.
	 */
	class ReadnLoad extends AsyncTask<String, String, String> {
		
		ArrayList<HashMap<String, Object>> target = new ArrayList<HashMap<String, Object>>();
		String path = "", dir_path = "";
		int amount = 0;
		boolean ex_status = false;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... arg) {
			
			path = arg[0];
			
			try {
				FileInputStream fis = new FileInputStream(path);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				String str = "";
				
				while (true) {
					String line = br.readLine();
					if (line == null) {
						br.close();
						break;
					}
					str += line;
				}
				
				JSONArray array = new JSONArray(str);
				amount = array.length();
				JSONObject object = array.getJSONObject(0);
				
				String file_path = object.getString("file_path");
				String name = object.getString("fileName");
				
				Log.v(tag, "file_path = " + file_path);
				Log.v(tag, "name = " + name);
				
				File old = new File (mListPath);
				old.delete();
				FileUtils.copyFile(file_path, mListPath);
				
				File file = new File (path);
				if(file.exists()) file.delete();
				
				ex_status = true;
				
			} catch (Exception e) {
				Log.w(tag, "讀取清單失敗, " + e.getMessage());
			} 
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			
			if (ex_status) {
				GrabList task = new GrabList();
		        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mListPath, remote_path);
			}
		}
	}

    /**
     * Sends a player command to PlayerService through startService, with fixed playlist extras and
     * song index 0.
     */
    private void command_sender (int cmd) {

        Intent intent = new Intent();
        intent.putExtra ("cmd", cmd);
        intent.putExtra ("playlist_name", "dummy");
        intent.putExtra ("playlist_path", "dummy");
        intent.putExtra ("song_index", 0);
        intent.setClass (this, PlayerService.class);
        startService (intent);
    }

    private void startDownloadIcon () {
        DownloadImageAndSet downloadIconTask = new DownloadImageAndSet();
        downloadIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the icon of every system entry that has one. Each icon URL is saved to a file in
     * the save directory named after the entry's name, and the adapter is refreshed once all
     * downloads are done. One HttpGet is reused with a new URI per entry. Failures are per entry,
     * so one bad URL or name does not stop the rest.
     */
    class DownloadImageAndSet extends AsyncTask<String, String, String> {

        protected void onPreExecute() {

            File file = new File (mSavePath);
            if (!file.exists()) {
                file.mkdirs ();
            }

            super.onPreExecute();
        }

        protected String doInBackground(String... params) {

            // Names and URLs are collected into parallel lists first, so index i of each belongs
            // to the same entry.
            ArrayList<String> arrNameList = new ArrayList<String>();
            ArrayList<String> arrIconList = new ArrayList<String>();

            for (HashMap<String, Object> res : sys_list) {
                if (!res.containsKey("icon"))
                    continue;
                arrNameList.add(res.get("name").toString());
                arrIconList.add(res.get("icon").toString());
            }

            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();

            for (int i = 0; i < arrNameList.size(); i++) {
                try {
                    // Names that would resolve outside the save directory are skipped before any
                    // request is made.
                    File target = fileInSaveDir(arrNameList.get(i));
                    if (target == null) {
                        Log.w(tag, "skip icon, invalid name: " + arrNameList.get(i));
                        continue;
                    }
                    request.setURI(new URI(arrIconList.get(i)));
                    HttpResponse response = client.execute(request);
                    HttpEntity entity = response.getEntity();
                    BufferedOutputStream bufferStream = new BufferedOutputStream(
                            new FileOutputStream(target));
                    entity.writeTo(bufferStream);
                    bufferStream.flush();
                    bufferStream.close();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (Exception e) {}
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Refreshes the list so the downloaded icons can be shown; any exception from the
                // refresh is ignored.
                iconAdapter.notifyDataSetChanged();
            } catch (Exception e) {}
        }

    }

    /**
     * Resolves a name against the canonical save directory and accepts it only if the canonical
     * result lies strictly inside it; otherwise it returns null. For example, ../x resolves
     * outside and gives null, and the name . resolves to the directory itself and also gives null,
     * since the directory plus a separator is not a prefix of it. A name with subfolders, such as
     * a/b, passes.
     */
    private static File fileInSaveDir(String name) throws IOException {
        File dir = new File(mSavePath).getCanonicalFile();
        File target = new File(dir, name).getCanonicalFile();
        if (!target.getPath().startsWith(dir.getPath() + File.separator)) {
            return null;
        }
        return target;
    }

    /**
     * Hands the picked image Uri and the temporary output path under the extra temp to
     * CropperActivity; the result comes back under IMAGE_CROP.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        intent.putExtra("temp", tempImagePath);
        intent.setClass(this, CropperActivity.class);
        startActivityForResult(intent, IMAGE_CROP);
    }
}
