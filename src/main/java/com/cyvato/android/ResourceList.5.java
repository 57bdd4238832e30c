package com.cyvato.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.SettingsInfo;
import com.cyvato.android.util.AudioServlet;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.MimeTypeParser;
import com.cyvato.android.util.MimeTypes;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.video.VideoViewer;
import com.cyvato.android.view.list.CustomListAdapter;
import com.cyvato.android.widget.IconGridAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the resources of the current working URI.
 */
public class ResourceList extends AbstractListActivity {

    /**
     * Static handle to this activity; showPlayIconGrid loads the mime type table through it rather
     * than through this.
     */
    public static ResourceList ma;
    private static TransferController transfer = null;

    /**
     * Default state
     */
    public static int IN_NORMAL = -1;
    /**
     * Showing paste button after copy.
     */
    public static int IN_COPY_PASTE = 1;
    /**
     * Showing paste button after move.
     */
    public static int IN_MOVE_PASTE = 2;
    /**
     * Checked all checkboxes
     */
    public static int IN_SELECTALL = 3;
    public static int IN_PICKFILE = 4;
    private static String debug_tag = "debug_tag";
    private DomainController domain;
    private SettingsInfo settings;
    private ListView resourceListView = null;
    private CustomListAdapter listAdapter = null;
    private ImageButton homeBtn = null;
    private CyvaToHandler h = null;
    private AudioServlet audioservlet = null;
    /**
     * Name of the selected file, used for the file history
     */
    private String selectedFileName = "";
    /**
     * Store the date modified of server files
     */
    private long tempModificationDate = 0;
    /**
     * Store the precise size of the server file
     */
    private long serverFileSize = 0;
    /**
     * Local path of the file being opened
     */
    private String openUploadFilePath = "";
    public ImageButton filesdownloadBtn = null;
    private LinearLayout extra_menu_layout = null;
    private LinearLayout extra_menu_select_layout = null;
    private boolean video_player = true;
    private Handler focus_alternate_handler = new Handler();
    boolean isGroupSharedTop = false;
    ArrayList<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();

    public enum OPERATIONAFTERDOWNLOADFILE {
        OPEN, SHARE, MYFAVORITE
    }

    public enum RefreshState {
        Next, Back
    }

    public int currentMode = IN_NORMAL;

    /**
     * domain must already be set, because this registers the activity as its listener. transfer is
     * replaced with a new controller each time this runs.
     */
    private void initAndLogin() {
        domain.addEventListener(this);
        settings = new SettingsInfo(CyvaToSiteInfo.ID);
        settings.setSortType(CyvaToSiteInfo.LIST_SORT);
        settings.setAnimationState(CyvaToSiteInfo.ANIMATION_STATE);
        h = new CyvaToHandler(this);
        transfer = TransferController.newInstance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final Uri folderURI = intent.getData();
        // An intent without data opens the root URI.
        openFolder(folderURI != null ? folderURI.toString() : domain.getRootURI());
    }

    @Override
    public void setResourceListClickListener() {
        resourceListView.setOnItemClickListener(resourcelistItemClickListener);
        resourceListView.setOnItemLongClickListener(resourcelistItemLongClickListener);
        homeBtn.setOnClickListener(homeBtnItemClickListener);
        filesdownloadBtn.setOnClickListener(filesdownloadBtnItemClickListener);
        // select the first row whenever the list gains focus
        resourceListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posted at the front of the queue so the reset to row 0 runs before other
                    // messages already waiting on this handler.
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            resourceListView.setSelection(0);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare. Group 1 holds the multi-select
        // actions and group 0 the normal ones. Ids: 1 new, 2 upload, 3 refresh, 4 help, 5
        // settings, 7 copy, 8 paste, 9 move, 10 delete, 11 favorite, 12 select all, 13 unselect
        // all or cancel.
        menu.clear();
        if (filesdownloadBtn.isSelected()) {
            menu.removeItem(0);
            menu.setGroupCheckable(1, true, true);
            menu.setGroupEnabled(1, true);
            menu.setGroupVisible(1, true);
            if (currentMode == IN_SELECTALL) {
                menu.add(1, 7, 6, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
                menu.add(1, 9, 7, R.string.files_move).setIcon(R.drawable.mutidata_move);
                menu.add(1, 10, 8, R.string.files_delete).setIcon(R.drawable.mutidata_delete);
                menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(R.drawable.mutidata_favorite);
                menu.add(1, 13, 12, R.string.files_unselectedall).setIcon(R.drawable.mutidata_close);
            } else if (currentMode != IN_COPY_PASTE && currentMode != IN_MOVE_PASTE) {
                if (Self_check_all()) {
                    menu.add(1, 7, 6, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
                    menu.add(1, 9, 7, R.string.files_move).setIcon(R.drawable.mutidata_move);
                    menu.add(1, 10, 8, R.string.files_delete).setIcon(R.drawable.mutidata_delete);
                    menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(R.drawable.mutidata_favorite);
                    menu.add(1, 13, 12, R.string.files_unselectedall).setIcon(R.drawable.mutidata_close);
                } else {
                    menu.add(1, 7, 6, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
                    menu.add(1, 9, 7, R.string.files_move).setIcon(R.drawable.mutidata_move);
                    menu.add(1, 10, 8, R.string.files_delete).setIcon(R.drawable.mutidata_delete);
                    menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(R.drawable.mutidata_favorite);
                    menu.add(1, 12, 10, R.string.files_selectedall).setIcon(R.drawable.mutidata_choose);
                }
            } else {
                menu.add(1, 8, 11, R.string.files_paste).setIcon(R.drawable.mutidata_paste);
                menu.add(1, 13, 12, R.string.dialog_cancel).setIcon(R.drawable.mutidata_close);
            }
        } else {
            menu.removeItem(1);
            menu.setGroupCheckable(0, true, true);
            menu.setGroupEnabled(0, true);
            menu.setGroupVisible(0, true);
            if (currentMode != IN_COPY_PASTE && currentMode != IN_MOVE_PASTE) {
                if (currentMode != IN_PICKFILE) {
                    // Preparing the menu outside paste and pick modes also resets the mode to
                    // IN_NORMAL. In IN_PICKFILE with the download button unselected, the menu
                    // stays empty.
                    currentMode = IN_NORMAL;
                    String path = DomainController.getCurrentURI().replace("/dav/webdav.php", "");
                    // no new folder or upload at the top of GroupShared
                    if (!"/GroupShared".equals(path)) {
                        menu.add(0, 1, 0, R.string.menu_new).setIcon(R.drawable.ic_menu_add_big);
                        menu.add(0, 2, 1, R.string.menu_upload).setIcon(R.drawable.ic_menu_upload);
                    }
                    path.lastIndexOf("/GroupShared/");
                    menu.add(0, 3, 2, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_72_white);
                    menu.add(0, 4, 3, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
                    menu.add(0, 5, 4, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
                }
            } else {
                menu.add(1, 8, 11, R.string.files_paste).setIcon(R.drawable.mutidata_paste);
                menu.add(1, 13, 12, R.string.dialog_cancel).setIcon(R.drawable.mutidata_close);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Whether the number of checked items equals the number of files in the list.
     */
    private boolean Self_check_all() {
        int Self_check_item = 0;
        int file_type = 0;
        for (int i = 0; i < DomainController.getCurrentListItem().size(); i++) {
            if (DomainController.getCurrentListItem().get(i).get("itemListCheckBox").equals("selected")) {
                Self_check_item++;
            }
            if (!(Boolean) DomainController.getCurrentListItem().get(i).get("itemType")) {
                file_type++;
            }
        }
        return Self_check_item == file_type;
    }

    public void setResourceListAdapters() {
        ArrayList<HashMap<String, Object>> temp_list = DomainController.getCurrentListItem();
        // Both names refer to the list held by DomainController, so removing U-Drive here also
        // removes it from the shared current list.
        ArrayList<HashMap<String, Object>> temp_list2 = temp_list;
        DomainController.getCurrentURI().replace("/dav/webdav.php", "").trim();
        if (!isGroupSharedTop) {
            // hide U-Drive unless pasting
            for (int i = 0; i < temp_list2.size(); i++) {
                HashMap<String, Object> res = temp_list2.get(i);
                // U-Drive stays in the list while a copy or move paste is pending, so it can still
                // be chosen as a target.
                if (("" + res.get("itemText")).equals("U-Drive") && currentMode != IN_COPY_PASTE
                        && currentMode != IN_MOVE_PASTE) {
                    temp_list.remove(res);
                    Log.d(debug_tag, "remove ud at " + i);
                }
            }
        }
        if (isGroupSharedTop) {
            // The GroupShared top level shows backupList in its own layout. The id array is bound
            // in order to the FILESS keys, so the two must keep the same length and order.
            listAdapter = new CustomListAdapter(this, backupList, R.layout.gs_file_listitem, Item.FileList.FILESS,
                    new int[]{R.id.GS_ResourceTextView, R.id.GS_FileSizeTextView, R.id.GS_LastModifiedTimeTextView,
                    R.id.GS_ResImageView, R.id.GS_SyncStateImageView, R.id.GS_OwnerNameTextView, R.id.GS_CheckBox1,
                    R.id.GS_Permission});
        } else {
            listAdapter = new CustomListAdapter(this, temp_list, R.layout.file_listitem, Item.FileList.FILES,
                    new int[]{R.id.ResourceTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView,
                    R.id.ResImageView, R.id.SyncStateImageView, R.id.CheckBox1});
        }
        resourceListView.setAdapter(listAdapter);
    }

    private void setLayoutAnimation(RefreshState state) {
    }

    public void updateSelectedFileHistory() {
        domain.updateFileHistory(DomainController.getCurrentURI(), selectedFileName);
    }

    private void clearCurrentListItem() {
        DomainController.getCurrentListItem().clear();
        // The adapter is reset to the now empty shared list before notifying, so the view does not
        // keep showing stale rows.
        listAdapter.reset(DomainController.getCurrentListItem());
        resourceListView.setVisibility(View.GONE);
        listAdapter.notifyDataSetChanged();
        resourceListView.setVisibility(View.VISIBLE);
        extra_menu_layout.setVisibility(View.GONE);
        extra_menu_select_layout.setVisibility(View.GONE);
    }

    private void openFile(final HashMap<String, Object> selectedRes) {
        // Only entries whose itemType is false are opened; any other entry does nothing here.
        if (!((Boolean) selectedRes.get("itemType"))) {
            // sum the positions of the dav, webdav.php and Shared segments of the current path
            String currentBranch = DomainController.getCurrentURI();
            String[] vElement = currentBranch.split("/");
            int segmentIndexSum = 0;
            for (int temp = 0; temp < vElement.length; temp++) {
                if (vElement[temp].equals("dav") || vElement[temp].equals("webdav.php") || vElement[temp].equals("Shared"))
                    segmentIndexSum += temp;
            }

            final String extName = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
            if (IconParser.file_Icon(extName) == R.drawable.music || IconParser.file_Icon(extName) == R.drawable.video) {
                // A music or video file that already exists under the local root is opened
                // directly, with no transfer.
                String fileName = DomainController.getLocalRootPath() + selectedRes.get("itemFilePath").toString();
                if (FileUtils.getFileExists(fileName)) {
                    new OpenFileCommand(this, fileName).execute();
                    return;
                } else {
                    // Worked example: splitting "/dav/webdav.php/Shared/a.mp3" gives "", "dav",
                    // "webdav.php", "Shared", "a.mp3", so the sum is 1 + 2 + 3 = 6 and the file is
                    // downloaded first. Any other sum, such as 3 for "/dav/webdav.php/a.mp3",
                    // streams it instead.
                    if (segmentIndexSum == 6) {
                        Log.i(debug_tag, "else");
                        monopolizeDownload(selectedRes, OPERATIONAFTERDOWNLOADFILE.OPEN);
                        return;
                    } else {
                        audioservlet = AudioServlet.getInstance();
                        Log.v(debug_tag, "folder = " + PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/");
                        Log.v(debug_tag, "fileName = " + selectedRes.get("itemText").toString());
                        String type = "";
                        if (IconParser.file_Icon(extName) == R.drawable.music) {
                            type = "audio";
                        } else {
                            type = "video";
                        }
                        PlayTask task = new PlayTask();
                        // Arguments are passed by position: type, folder with a trailing slash,
                        // file name, video_player as "true" or "false", then size. Their order
                        // must match what PlayTask reads.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                type,
                                PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/",
                                selectedRes.get("itemText").toString(),
                                "" + video_player, selectedRes.get("itemSize").toString()
                                );

                        return;
                    }
                }
            }
            String localFolder, cacheFolder;
            localFolder = DomainController.getLocalRootPath() + selectedRes.get("itemFilePath").toString();
            if (IconParser.file_Icon(extName) == R.drawable.image) {
                final String fileTime = "" + selectedRes.get("itemTime");
                // The activity unregisters from ViewManager before handing the absolute path to
                // the image viewer as pic_path.
                ViewManager.unRegister(this);
                final Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                bundle.putString("pic_path", selectedRes.get("itemAbsPath").toString());
                intent.putExtras(bundle);
                intent.setClass(this, LazyImageViewer.class);
                this.startActivity(intent);
            } else {
                final String fileName = "" + selectedRes.get("itemText");
                String dir_path = "" + selectedRes.get("itemAbsPath");
                dir_path = dir_path.replace(fileName, "");
                // Files under GroupShared skip the cache check below and go to CheckAndDownload.
                if (dir_path.contains("/dav/webdav.php/GroupShared/")) {
                    // check and download the file in the background
                    CheckAndDownload task = new CheckAndDownload();

                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            (HashMap<String, Object>) selectedRes);
                    return;
                } else {
                    // The cached copy mirrors the local path, with the local directory prefix
                    // swapped for the cache directory.
                    cacheFolder = localFolder.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
                    Log.d(debug_tag, "cacheFolder = " + cacheFolder);
                    final File file = new File(cacheFolder);
                    if (file.exists()) {
                        // download again if the remote file is newer, otherwise open the cached copy.
                        try {
                            final String time = "" + selectedRes.get("itemTime");
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            final Date date = new Date(file.lastModified());
                            // itemTime has minute precision, so it parses to the start of that
                            // minute in the default time zone. A cached copy modified later in
                            // that same minute counts as current.
                            if (sdf.parse(time).getTime() > date.getTime()) {
                                Log.d(debug_tag, "遠端檔案比較新, 重新下載");
                                // warn before a large transfer over 3G
                                long filesize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
                                String remote_path = "" + selectedRes.get("itemAbsPath");
                                remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
                                final String fileName_2 = "" + selectedRes.get("itemText");
                                if (
                                        CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&
                                        connectionIs3G() &&
                                        filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE
                                ) {
                                    openTransmissionAlert(remote_path, cacheFolder, fileName_2);
                                    return;
                                }

                                // download and open the file in the background
                                DownloadAndOpen task = new DownloadAndOpen();

                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        remote_path, cacheFolder, fileName_2);
                                return;
                            } else {
                                Log.d(debug_tag, "本地端已有檔案, 直接開啟");
                                new OpenFileCommand(this, cacheFolder).execute();
                            }
                        } catch (Exception e) {
                            Log.w(debug_tag, "convert date failed, " + e.getMessage());
                        }
                    } else {
                        // warn before a large transfer over 3G
                        long filesize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
                        String remote_path = "" + selectedRes.get("itemAbsPath");
                        remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
                        final String fileName_2 = "" + selectedRes.get("itemText");
                        if (
                                CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&
                                connectionIs3G() &&
                                filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE
                        ) {
                            openTransmissionAlert(remote_path, cacheFolder, fileName_2);
                            return;
                        }

                        // download and open the file in the background
                        DownloadAndOpen task = new DownloadAndOpen();

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                remote_path, cacheFolder, fileName_2);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Play from remote link.
     *
     * @param link the url to play.
     * @param fileSize the size of the remote file.
     */
    private void play_link(String link, String fileSize) {
        Log.d(debug_tag, "play: " + link);
        final PackageManager pm = getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // grab mime type of the link
        MimeTypes types = null;
        try {
            final MimeTypeParser parser = new MimeTypeParser();
            XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
            types = parser.load(in);
        } catch (Exception e) {
            Log.w(debug_tag, "grab mime type failed, " + e.getMessage());
        }
        // The mime type is looked up from the link using the R.xml.mimetypes table. Activities
        // able to view that type are then offered in the grid.
        intent.setDataAndType(Uri.parse(link), types.getMimeType(link));
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        showPlayIconGrid(resInfo, link, fileSize);
    }

    /**
     * Open the show play grid icon window.
     *
     * @param resInfo to list installed apps.
     * @param link the url that to be play.
     */
    private void showPlayIconGrid(final List<ResolveInfo> resInfo, final String link, final String fileSize) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View alertView = inflater.inflate(R.layout.play_link_gridview, null);
        final TextView title = (TextView) alertView.findViewById(R.id.dialog_title);
        title.setText(R.string.play_intent_chooser_dialog_title);
        MimeTypes types = null;
        try {
            final MimeTypeParser parser = new MimeTypeParser();
            XmlResourceParser in = ma.getResources().getXml(R.xml.mimetypes);
            types = parser.load(in);
        } catch (Exception e) {
            Log.w(debug_tag, "grab mime type failed, " + e.getMessage());
        }
        String mine_type = types.getMimeType(link);
        final GridView gv = (GridView) alertView.findViewById(R.id.gridView);
        List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
        final List<Intent> intentList = new ArrayList<Intent>();

        // video viewer
        Intent default_intent = (new Intent(this, VideoViewer.class));
        // The built-in viewer gets the link and size as extras, marked as a remote source.
        default_intent.putExtra("type", "remote");
        default_intent.putExtra("dest", link);
        default_intent.putExtra("size", fileSize);
        ResolveInfo app = getPackageManager().resolveActivity(default_intent, 0);

        resInfo_filter.add(app);
        intentList.add(default_intent);

        // resInfo_filter and intentList are filled in lockstep, with the built-in viewer at
        // position 0. A grid position therefore picks the intent at the same index, so both lists
        // must always be appended together.
        for (ResolveInfo res: resInfo) {
            String name = res.activityInfo.name;
            String package_name = res.activityInfo.packageName;
            Intent play = getPlayIntent(package_name, name, link, mine_type);
            resInfo_filter.add(res);
            intentList.add(play);
        }

        final IconGridAdapter adapter = new IconGridAdapter(this,
                R.layout.play_link_gridview_item, resInfo_filter, -1);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener (){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(intentList.get(position));
                dialog.dismiss();
            }
        });

        dialog.setView(alertView, 0, 0, 0, 0);
        dialog.show();
    }

    private Intent getPlayIntent(String package_name, String name, String link, String mime_type) {
        Intent play = new Intent();
        play.setAction(Intent.ACTION_VIEW);
        // The intent names its component explicitly, so it goes to the chosen app rather than
        // through a chooser. FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        play.addCategory(Intent.CATEGORY_LAUNCHER);
        play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        play.setDataAndType(Uri.parse(link), mime_type);
        ComponentName comp = new ComponentName(package_name, name);
        play.setComponent(comp);
        return play;
    }

    private void showError(int status, String msg) {
        AlertDialog.Builder b2 = new AlertDialog.Builder(this);
        Log.i(debug_tag, "status: " + status);
        // Status 2 maps to msg1, 3 to msg2 and -2 to msg3. Every other status, including 0 and 1,
        // falls back to msg4.
        b2.setMessage(
            status == 2 ?
            getResources().getString(R.string.video_error_msg1) :
                status == 3 ?
                getResources().getString(R.string.video_error_msg2) :
                    status == -2 ?
                    getResources().getString(R.string.video_error_msg3) :
                            getResources().getString(R.string.video_error_msg4));
        b2.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing.
            }
        });
        AlertDialog alert = b2.create();
        alert.setCancelable(true);
        alert.show();
    }

    private void openDownloadFile(String fileName, String serverFileFolder, String davPath
        , long serverFileModificationDate, long preciseSize) {
        // The server modification date, the local target path and the precise size are recorded in
        // fields before the transfer controller takes over the open.
        tempModificationDate = serverFileModificationDate;
        openUploadFilePath = DomainController.getLocalRootPath() + serverFileFolder;
        serverFileSize = preciseSize;
        transfer.monopolizeOpenFile(this, fileName, serverFileFolder, davPath, serverFileModificationDate, preciseSize);
    }
}
