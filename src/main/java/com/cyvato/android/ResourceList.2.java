package com.cyvato.android;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.music.FolderPlayer;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.PlayerService;
import com.cyvato.android.text.TextEditor;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.AudioServlet;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.view.list.CustomListAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity 
{	
	public static ResourceList ma;
	private static String debug_tag = "debug_tag";
	public static boolean reboot_status = true;
	private static boolean safty = false;
	private DomainController domain;
	
	private CustomListAdapter listAdapter = null;
	private ImageButton searchBtn = null;
	private EditText searchBox = null;
	private ProgressDialog progressDialog = null;
	private AudioServlet audioservlet = null;
	
	public ImageButton filesdownloadBtn = null;
	private ImageButton selectAllBtn = null;
	private boolean video_player = true;
	
    private AdapterView.OnItemClickListener resourcelistItemClickListener = new AdapterView.OnItemClickListener() 
    {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{	
			// Any tap in the list clears reboot_status.
			ResourceList.reboot_status = false;
			HashMap<String, Object> selectedRes = (HashMap<String, Object>)parent.getAdapter().getItem(position);
			
			closeKeyboard();
			// A selected download button means multi-select mode. Taps there mark rows instead of
			// opening them, except during a paste.
			if (filesdownloadBtn.isSelected())
			{
				if (currentMode == IN_COPY_PASTE || currentMode == IN_MOVE_PASTE)
					safty = true;
				else
					safty = false;
				
				// While copying or moving, only folders react, so the user can browse to a
				// destination. Files are ignored.
				if (safty)
				{
					if ((Boolean)selectedRes.get("itemType"))
					{
						String aUri = selectedRes.get("itemPath").toString();
						openFolder(aUri);
					}
		    	}
				else
				{
					// The row's "itemListCheckBox" value flips between "selected" and "".
					// notifyDataSetChanged redraws the row so the mark shows.
					if(selectedRes.get("itemListCheckBox").equals("selected"))
					{
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "");
					}
					else
					{
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "selected");
					}
					listAdapter.notifyDataSetChanged();
				}					
			}
			else
			{
				if (!(Boolean)selectedRes.get("itemType"))
				{
					String uri = DomainController.getCurrentURI();
					String[] vElement = uri.split("/");
					
					int shared_item = 0;
					for (int i = 0; i < vElement.length; i++)
					{	
						if (vElement[i].equals("dav") || vElement[i].equals("webdav.php") || vElement[i].equals("Shared"))
						{
							shared_item = shared_item + i;
							continue;
						}
					}
					
					String filetype=FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
					
					// Everything except music and video goes through the download-and-cache path.
					// Media goes to the player branch below.
					if (IconParser.file_Icon(filetype) != R.drawable.music && IconParser.file_Icon(filetype) != R.drawable.video)
					{
						String filePath=DomainController.getLocalRootPath()+selectedRes.get("itemFilePath").toString();
						String itemAbsPath = ""+selectedRes.get("itemAbsPath");
						String extension=FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
						
						//filetype: image
						if (IconParser.file_Icon(filetype) == R.drawable.image)
						{
							// Images are not cached here. The viewer gets the remote absolute
							// path.
							String lastmodified_date = ""+selectedRes.get("itemTime");
							
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("pic_path", selectedRes.get("itemAbsPath").toString());
							intent.putExtras(bundle);
							intent.setClass(ResourceList.this, LazyImageViewer.class);
							startActivity(intent);
							
							return;
						}
						
						"apk".equals(extension);
						
						String name = ""+selectedRes.get("itemText");
						String dir_path = ""+selectedRes.get("itemAbsPath");
						dir_path = dir_path.replace(name, "");
						
						// files in group-shared folders are checked and downloaded by a separate task
						if (dir_path.contains("/dav/webdav.php/GroupShared/"))
						{
							CheckAndDownload checkAndDownload = new CheckAndDownload();
							checkAndDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);
							return;
						}
						
						// The cache path is the local path with the local sync dir swapped for the
						// cache dir. Downloads and existence checks use this path.
						String new_localFolder = filePath.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
						Log.d(debug_tag, "cacheFolder = "+new_localFolder);
						
						File TXT_file= new File(new_localFolder);
				
						// A cached copy already exists, so the remote time decides between reusing
						// it and downloading again.
						if (TXT_file.exists())
						{	// 已下載, 檢查修改時間, 並作動作
							try 
							{
								String property_modified_date = "" + selectedRes.get("itemTime");
								
								// This format has no seconds, so the remote time is cut to the
								// minute before it is compared with the file's millisecond
								// lastModified.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								Date property_date = null;
								Date local_file_date = null;
								
								Long property_long = null;
								Long local_long = null;
								
								property_date = sdf.parse(property_modified_date);
								property_long = property_date.getTime();
								
								local_file_date = new Date( TXT_file.lastModified() );
								local_long = local_file_date.getTime();
								
								// Only a strictly newer remote time triggers a new download. Equal
								// times open the cached copy.
								if (property_long > local_long)
								{	// 遠端檔案比較新, 重新下載 ...
									Log.d(debug_tag, "遠端檔案比較新, 重新下載");

									long iSize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
									String tmp_path = ""+selectedRes.get("itemAbsPath");
									tmp_path = tmp_path.replace(CyvaToEnv.CYVATO_URL, "");
									
									String fileName = ""+selectedRes.get("itemText");
									
									//判斷流量
									if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&
											connectionIs3G() == true
											&&
											(iSize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE))
									{
										openTransmissionAlert(tmp_path, new_localFolder, fileName);
										return;
									}
									else
									{
										DownloadAndOpen downloadAndOpen = new DownloadAndOpen();
										downloadAndOpen.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmp_path, new_localFolder, fileName);
									}
								}
								else
								{
									Log.d(debug_tag, "本地端已有檔案, 直接開啟");
									if ("txt".equals(extension))
									{
										Log.d(debug_tag, "cacheFolder= "+new_localFolder);
										String folder = DomainController.getCurrentURI();
										Bundle bundle = new Bundle();
										bundle.putString("folder_path", folder);
										bundle.putString("file_path", new_localFolder);
										
										Intent intent = new Intent(ResourceList.this, TextEditor.class);
										intent.putExtras(bundle);
										// 991 is the request code that identifies the editor's
										// result when it returns.
										startActivityForResult(intent, 991);
									}
									else
									{
										new OpenFileCommand(ResourceList.this, new_localFolder).execute();
									}
								}
							}
							catch (Exception e) 
							{
								Log.w(debug_tag, "convert date failed, "+ e.getMessage());
							}
						} // TXT_file.exists()
						else
						{	// 本端沒有這個檔案
							long iSize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
							String tmp_path = ""+selectedRes.get("itemAbsPath");
							tmp_path = tmp_path.replace(CyvaToEnv.CYVATO_URL, "");
							
							String fileName = ""+selectedRes.get("itemText");
							
							//判斷流量
							if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&
									connectionIs3G() == true
									&&
									(iSize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE))
							{
								openTransmissionAlert(tmp_path, new_localFolder, fileName);
								return;
							} 
							else
							{
								DownloadAndOpen downloadAndOpen = new DownloadAndOpen();
								downloadAndOpen.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmp_path, new_localFolder, fileName);
							}
						}
					}
					else
					{
						String local = DomainController.getLocalRootPath()+selectedRes.get("itemFilePath").toString();
						if (FileUtils.getFileExists(local))
						{
							new OpenFileCommand(ResourceList.this, local).execute();
						}
						else if (shared_item != 6)
						{
							//內建播放器
							audioservlet = AudioServlet.getInstance();

							Log.v(debug_tag, "folder = "+ PathUtils.dirname(selectedRes.get("itemAbsPath").toString())+"/");
							Log.v(debug_tag, "fileName = "+selectedRes.get("itemText").toString());
							
							try 
							{
								// Stops any current playback before the new item starts. A failure
								// to stop is logged and does not block playing.
								command_sender(PlayerService.PLAYER_STOP);
							} 
							catch (Exception e) 
							{
								Log.w(debug_tag, "關閉音樂失敗, "+ e.getMessage());
							}
							
							String type = "";
							if (IconParser.file_Icon(filetype) == R.drawable.music)
							{
								type = "audio";
							}
							else
							{
								type = "video";
							}
							
							String extension_type=FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
							if("mp3".equals(extension_type))
							{
								String target = ""+selectedRes.get("itemAbsPath");
								String putfolder = PathUtils.dirname(target);
								putfolder = putfolder.replace(CyvaToEnv.PORTAL_URI, "");
								
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("folder_path", putfolder);
								bundle.putBoolean("remote", true);
								bundle.putString("preload", target);
								intent.putExtras(bundle);
								intent.setClass(ResourceList.this, FolderPlayer.class);
								startActivity(intent);
							}
							else if(CyvaToEnv.PORTAL_URI.endsWith("portal.example") || "mp4".equals(extension_type))
							{
								PlayTask task = new PlayTask();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
									type, 
									PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/",
									selectedRes.get("itemText").toString(),
									"" + video_player, 
									selectedRes.get("itemSize").toString());
							}
							else
							{
								//for other client's video, reject
								Toast.makeText(ResourceList.this, getResources().getString(R.string.video_not_support), Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Log.i(debug_tag, "else");
							monopolizeDownload(selectedRes, OPERATIONAFTERDOWNLOADFILE.OPEN);
						}
					}
				}
				else
				{	
					String aUri = selectedRes.get("itemPath").toString();
					Log.d(debug_tag, "aUri= "+aUri);
					// Whitespace becomes %20 and the WebDAV prefix is removed, so the thumbnail
					// request uses a path relative to that prefix.
					String payload = aUri.replaceAll("\\s","%20").replace("/dav/webdav.php/", "");
					Log.d(debug_tag, "payload= " + payload);
					
					char[] bm = payload.toCharArray();
					DownloadThumbs downloadThumbs = new DownloadThumbs();
					// the thumbnail path has to start with a slash
					if (!"/".equals(bm[0]) && payload.indexOf("/") != 0)
					{
						downloadThumbs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/" + payload);
					}
					else
					{
						downloadThumbs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
					}
					
					// Thumbnail loading is started before the folder opens and runs in the
					// background.
					openFolder(aUri);
					Log.w(debug_tag, "uri= "+DomainController.getCurrentURI());
				}
			}
		}
	};
	
    /**
     * Tells the code what to do once a file has finished downloading. The tap path above uses
     * OPEN.
     */
    public enum OPERATIONAFTERDOWNLOADFILE
    {
    	OPEN,
    	SHARE,
    	MYFAVORITE,
    }
    
    private View.OnClickListener homeBtnItemClickListener = new View.OnClickListener() 
    {   
		public void onClick(View v) 
		{
			ViewManager.unRegister(ResourceList.this);
			reboot_status = false;
			
			// CyvaTo is started only if it is not already registered, so a second copy is not put
			// on the stack.
			if (!ViewManager.contains("CyvaTo"))
			{
				Intent intent = new Intent(ResourceList.this, CyvaTo.class);
				startActivity(intent);
			}
			
			dismissAllDialog();
			
			finish();
		}
	};
    
	private View.OnClickListener refreshBtnItemClickListener = new View.OnClickListener()
	{	
		public void onClick(View v) 
		{
			if (!detectNetworkFailed())
			{
				showLoadingDialog();
				createLoadingListThread();
			}
		}
	};
	
	private View.OnClickListener searchBtnClickListener = new View.OnClickListener()
	{	
		public void onClick(View v) 
		{
			// Filtering happens as the user types in the watcher. This button only hides the
			// keyboard, and only when there is text.
			if (searchBox.getText().length() != 0)
			{
				closeKeyboard();
			}
		}
	};
	
	private View.OnFocusChangeListener searchTextOnFocusListener = new View.OnFocusChangeListener() 
	{
		public void onFocusChange(View v, boolean hasFocus) 
		{
			if (!hasFocus)
			{
				//關閉與 searchText 文字框相關鍵盤
				AppUtils.closeKeyboard(ResourceList.this, v);
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener resourcelistItemLongClickListener = new AdapterView.OnItemLongClickListener() 
	{
		@SuppressWarnings("unchecked")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			HashMap<String, Object> selectedRes = (HashMap<String, Object>)parent.getAdapter().getItem(position);
			
			showLongPressMenu(selectedRes);
			
			// Returning true consumes the long press, so the same touch does not also fire
			// onItemClick.
			return true;
		}
	};
	
	private TextWatcher searchBoxWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s) 
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// With an empty box the button shows the search icon, otherwise the cancel icon. The
			// list is filtered on every change.
			if (searchBox.getText().length() == 0)
				searchBtn.setImageResource(R.drawable.ic_search);
			else
				searchBtn.setImageResource(R.drawable.cancel);
			
			listAdapter.getFilter().filter(s);
		}
	};
	
	private HashMap<String, Object> udrive = null;
	
	private boolean is_udrive_exist = false;
	
	boolean isGroupSharedTop = false;
	int current_task_num = 0;
	
	ArrayList<HashMap<String,Object>> backupList = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Handlers made as fields run on the main thread. Background tasks send the toast text under
	 * the key "msg".
	 */
	Handler toast_handler = new Handler() 
	{   
		@Override   
		public void handleMessage(Message msg) 
		{   
			Bundle data = new Bundle();   
		    data = msg.getData();   
		    String text = data.getString("msg");   
			Toast toast = Toast.makeText(ResourceList.this, text, Toast.LENGTH_SHORT);
			toast.show();   
		}  
	};
	
	Handler upload_handler = new Handler()
	{   
		@Override   
		public void handleMessage(Message msg) 
		{  
			String file_path = "";
			Bundle data = new Bundle();   
		    data = msg.getData();   
		    file_path = data.getString("file_path");   
	    
			asyncUploadFile(file_path, true);
		}  
	};
	
	private Handler myThreadHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			progressDialog.dismiss();
		}
	};
	
	Handler new_dir_handler = new Handler() 
	{   
		@Override   
		public void handleMessage(Message msg) 
		{   
			String folderName = "";
			int mkdirResult = 0;
			Bundle data = new Bundle();   
		    data = msg.getData();   
		    folderName = data.getString("folderName");   
		    mkdirResult = data.getInt("mkdirResult");
			Log.v(debug_tag, "mkdir result = "+mkdirResult);
			
			refreshDataSetChanged();

			// From the toasts: 0 means created, 1 means an empty name, 2 means the name exists,
			// and any other value is a failed create. The list is refreshed in every case.
			if (mkdirResult == 0)
			{
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_create_1, folderName, R.string.toast_folder_create_2);
			}
			else if (mkdirResult == 1)
			{
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_empty_name);
			}
			else if (mkdirResult == 2)
			{
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_existed_name);
			}
			else
			{
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_create_1, folderName, R.string.toast_folder_create_3);
			}
		}  
	};
	
	private DialogInterface.OnCancelListener cancelLoadingDialogListener = new DialogInterface.OnCancelListener() 
	{
		public void onCancel(DialogInterface dialog) 
		{
			// Cancelling while loading at the top closes the screen. Deeper down, it goes up one
			// folder and reloads.
			if (domain.isLocatTop())
			{	
				ViewManager.unRegister(ResourceList.this);
				dismissAllDialog();
				
				finish();
			}
			else
			{	
				domain.doUpperDir();
				refreshListTitle();
				refreshDataSetChanged();	
			}			
		}
	};
	
	Handler rename_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{  
			int renameFlag = -1;
			
			Bundle data = new Bundle();   
		    data = msg.getData();   
		    renameFlag = data.getInt("renameFlag");   
		   
		    // 0 means renamed, and only then is the list refreshed. 1 means the rename failed, 2
		    // means the name is taken, and any other value is ignored.
		    if (renameFlag == 0)
		    {
		    	refreshDataSetChanged();
		    	AppUtils.showToastLong(ResourceList.this, getResources().getString(R.string.alert_dialog_rename_success));
		    }
		    else if (renameFlag == 1)
		    {
		    	AppUtils.showToastLong(ResourceList.this, getResources().getString(R.string.alert_dialog_rename_failure));
		    }
		    else if (renameFlag == 2)
		    {
		    	AppUtils.showToastLong(ResourceList.this, getResources().getString(R.string.alert_dialog_name_exist));
		    }
		}  
	};
	
	Handler multifile_add_favorite = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Bundle data = new Bundle();   
		    data = msg.getData();
		    
		    // When "result" is true, the transmission alert is shown for the pending list.
		    // Otherwise the list is downloaded and AddFavoritesTask starts with 1.
		    Boolean status = data.getBoolean("result");
		    if (status)
		    {
		    	multifavoriteTransmissionAlert(need_download_list);
		    }
		    else
		    {
		    	multiFileProcessDownload(need_download_list);
				
		    	AddFavoritesTask task = new AddFavoritesTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
		    }
		}
	};
	
	//判斷目前有沒有在複製與坐的狀態
	public static int IN_NORMAL = -1;
	public static int IN_COPY_PASTE = 1;
	public static int IN_MOVE_PASTE = 2;
	
	public int currentMode = IN_NORMAL;
	
	private Handler myCopyPasteHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			progressDialog.dismiss();
			
			refreshDataSetChanged();
			resetMultiMode();
			if (currentMode == IN_MOVE_PASTE)
				AppUtils.showToastLong(ma, R.string.move_complete);
			else if (currentMode == IN_COPY_PASTE)
				AppUtils.showToastLong(ma, R.string.copy_complete);
		}
	};
	
	/**
	 * Rows still waiting to be downloaded. The handlers above and below read them in a batch.
	 */
	private ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String,Object>>();
	
	private Handler multi_download_handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			Bundle data = new Bundle();   
		    data = msg.getData();
		   
		    multiFileProcessDownload(need_download_list);
		}  
	};
	
	private View.OnClickListener selectAllBtnItemClickListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			// Toggles the button state. CB_modified gets 0 when deselecting and 1 when selecting.
			if (selectAllBtn.isSelected())
			{
				selectAllBtn.setSelected(false);
				CB_modified cb_modified = new CB_modified();
				cb_modified.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			}
			else
			{
				selectAllBtn.setSelected(true);
				CB_modified cb_modified = new CB_modified();
				cb_modified.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
			}

		}
	};
}
