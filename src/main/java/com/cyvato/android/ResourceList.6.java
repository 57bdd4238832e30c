package com.cyvato.android;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.view.dialog.AlertDialogFactory;
import com.cyvato.android.view.list.CustomListAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceList extends AbstractListActivity {

    public static ResourceList ma;

    private static TransferController transfer = null;

    /**
     * These are the values currentMode can take. Any other value only gets logged in
     * setResourceListAdapter.
     */
    public static int IN_NORMAL = -1;
    public static int IN_COPY_PASTE = 1;
    public static int IN_MOVE_PASTE = 2;
    public static int IN_SELECTALL = 3;

    private static String debug_tag = "debug_tag";

    private DomainController domain;

    private ListView resourceListView = null;
    private CustomListAdapter listAdapter = null;

    private String tmpFilePath = "";
    private boolean ready = false;

    private Button file_add = null;
    private LinearLayout extra_menu_layout = null;
    private LinearLayout extra_menu_select_layout = null;

    private HashMap<String, Object> udrive = null;
    private boolean is_udrive_exist = false;

    public JSONArray gsPermissionArray;

    // for group shared folder
    boolean isGroupSharedTop = false;
    int current_task_num = 0;
    ArrayList<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();

    public int currentMode = IN_NORMAL;

    public enum TYPEINTRANSMISSION {
        MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE
    }

    public void cancelMonopolizeDownloadFile(String fileName) {

        refreshListTitle();
        refreshDataSetChanged();
        AppUtils.showToastLong(this, getResources().getString(R.string.toast_msg_opening_canceled) + " "
                + fileName);
    }

    /**
     * These static helpers use ma and transfer, so both must be set before they are called.
     */
    public static void asyncDownloadFile(String absPath, String davPath, long serverFileModificationDate, long serverFileModificationSize) {
        transfer.download(ResourceList.ma, absPath, davPath, serverFileModificationDate, serverFileModificationSize);
    }

    public static void asyncDownloadFile(String absPath, String davPath, long serverFileModificationDate) {
        Log.d("asyncDownload", "開始後台下載");
        transfer.download(ResourceList.ma, absPath, davPath, serverFileModificationDate, serverFileModificationDate);
    }

    public static void asyncDownloadFavorite(String absPath, String davPath, long serverFileModificationDate, long serverFileModificationSize, String targetFolder) {
        transfer.downloadEX(ResourceList.ma, absPath, davPath, serverFileModificationDate, serverFileModificationSize, targetFolder);
    }

    @Override
    public void afterAsyncDownloadDone(String url, String fileName) {
        // File history is updated only when both the URL and the name are present.
        if (url != null && fileName != null) {
            domain.updateFileHistory(url, fileName);
        }
    }

    @Override
    public void afterAsyncUploadDone(String fileURI, String fileName,
                                     int size, long modifyTime) {
        if (fileURI != null && fileName != null) {
            domain.insertFileHistory(fileURI, fileName, size, modifyTime);
        }
    }

    /**
     *
     * @param filePath
     * @param checkOverwrite
     *            true: do overwrite check
     */
    public void asyncUploadFile(String filePath, boolean checkOverwrite) {

        // A null path stops here, before any alert or upload starts.
        if (filePath == null) {
            AppUtils.showToastLong(this, R.string.toast_null_path_error);
            return;
        }

        // up/down/download folder alert
        if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
            transmissionAlertCheck(TYPEINTRANSMISSION.ASYNCUPLOADFILE, filePath, checkOverwrite);
        } else {
            asyncUploadFile1(filePath, checkOverwrite);
        }

    }

    private void asyncUploadFile1(final String filePath, boolean checkOverwrite) {
        Log.i(debug_tag, "上傳" + filePath + " 覆寫 " + checkOverwrite);
        // The overwrite prompt appears only when a file with the same name is in the current list
        // and checking is requested. Choosing cancel uploads nothing.
        if (true == DomainController.isExistInCurrentList(PathUtils.filename(filePath)) && checkOverwrite) {
            DialogInterface.OnClickListener okOnClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TransferController.getInstance().upload(ResourceList.this,
                            filePath, tmpFilePath);
                }
            };

            Dialog dialog = AlertDialogFactory.createDialog(this,
                    AlertDialogFactory.DialogType.OVERWRITE_ALERT, okOnClick, null);
            dialog.show();
        } else {
            transfer.upload(this, filePath, tmpFilePath);
        }

        // This runs at once and does not wait for the overwrite answer.
        setResourceListAdapter();
    }

    private void asyncUploadFile(String filePath) {
        asyncUploadFile(filePath, true);
    }

    private void asyncUploadFileWithoutCheck(String filePath) {
        asyncUploadFile(filePath, false);
    }

    private void showLongPressMenu(HashMap<String, Object> selectedRes) {

        String resName = "" + selectedRes.get("itemText"); // get ResName
        String resPath = "" + selectedRes.get("itemAbsPath"); // ex: "/dav/webdav.php/abcde.txt"
        String resPath_file = resPath.replace(resName, "");
        // Dropping the item name from its absolute path leaves its folder, e.g.
        // "/dav/webdav.php/GroupShared/8888/a.txt" gives "/dav/webdav.php/GroupShared/8888/".
        // Items under GroupShared have their read permission checked in the background first; all
        // others open the context dialog directly with "-2".
        if (resPath_file.contains("/dav/webdav.php/GroupShared/")) {
            CheckReadPermission checkReadPermission = new CheckReadPermission();
            checkReadPermission.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    selectedRes);
        } else { // not in GroupShared
            showContextDialog(selectedRes, "-2");
        }
    }

    @Override
    public void setResourceListAdapter() {

        // get data
        ArrayList<HashMap<String, Object>> temp_list = DomainController.getCurrentListItem();
        String[] owner = new String[temp_list.size()];
        String test = DomainController.getCurrentURI();

        // The DAV prefix is stripped so the check can use "/GroupShared", e.g.
        // "/dav/webdav.php/GroupShared" becomes "/GroupShared".
        test = test.replace("/dav/webdav.php", "").trim();

        for (int i = 0; i < temp_list.size(); i++) {
            HashMap<String, Object> res = temp_list.get(i);
            String name = "" + res.get("itemText");
            String file_path = "" + res.get("itemPath");

            // This flag is overwritten for every item, so after the loop it holds the result for
            // the last item checked.
            if (temp_list.get(i).get("itemParentPath").toString().equals("/GroupShared/") || test.equals("/GroupShared")) {
                // in GroupShared
                isGroupSharedTop = true;

                String gs_folder_permission = "";
                try {

                    // The first target found inside the item path wins, so the order of the array
                    // matters. A null array leaves the permission empty, which shows as deny.
                    for (int s = 0; (gsPermissionArray != null) && (s < gsPermissionArray.length()); s++) {
                        JSONObject object = gsPermissionArray.getJSONObject(s);
                        String target = "" + object.getString("target");
                        if (file_path.contains(target)) {
                            gs_folder_permission = "" + object.getString("permission");
                            gs_folder_permission = gs_folder_permission.trim();
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.w(debug_tag, "取得 JSON Object 物件失敗, " + e.getMessage());
                }

                // change type of permission in the list
                if (("1").equals(gs_folder_permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_download));
                } else if (("2").equals(gs_folder_permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_upload));
                } else if (("3").equals(gs_folder_permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_all));
                } else {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_deny));
                }

                // seperate owner name and file name
                // file_path: "/dav/webdav.php/GroupShared/8888/2332.jpg"
                Log.i("here", "file_path: " + file_path);
                Log.i("here", "name: " + name);
                // Each name here must contain " - [owner", or substring gets -1 and throws. For
                // "a.jpg - [owner-u1]" this gives file name "a.jpg" and owner "u1", because the
                // owner runs from the last "-" to the last "]".
                String file_name = name.substring(0, name.lastIndexOf(" - [owner"));
                Log.i(debug_tag, "owner_name: " + file_name);
                owner[i] = name.substring(name.lastIndexOf("-") + 1, name.lastIndexOf("]"));
                Log.i(debug_tag, "owner[" + i + "]: " + owner[i]);

                // using list adapter
                Log.i(debug_tag, "temp_list.add");
                temp_list.get(i).put("owner", "" + owner[i]);
                temp_list.get(i).put("ownerFileName", file_name);
                Log.i(debug_tag, "sssss");
                temp_list.get(i).put("ownerImage", CyvaToEnv.THUMB_AVATAR + owner[i] + "/" + owner[i] + ".jpg");

                Log.i(debug_tag, "path: " + CyvaToEnv.THUMB_AVATAR + owner[i] + "/" + owner[i] + ".jpg");
                Log.i(debug_tag, "itemImage[" + i + "]: " + temp_list.get(i).get("itemImage"));
            } else {
                isGroupSharedTop = false;
            }

            // U-Drive is hidden only outside the paste modes. The entry is kept in udrive so it
            // can be added back later.
            if (name.equals("U-Drive") &&
                    (currentMode != IN_COPY_PASTE) &&
                    (currentMode != IN_MOVE_PASTE)) {
                is_udrive_exist = true;

                udrive = res;

                temp_list.remove(res);
                Log.d("debug_tag", "remove ud at " + i);
            }
        }

        // set to backup
        backupList = temp_list;

        if (isGroupSharedTop) {
            // download thumbs of group shared
            for (int s = 0; (s < temp_list.size()) && (current_task_num < 20); s++) { // at most 20 thumbnail tasks are started
                DownloadThumbsForGroupShared downloadThumbsForGroupShared = new DownloadThumbsForGroupShared();
                downloadThumbsForGroupShared.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        temp_list.get(s).get("owner").toString(),
                        "" + temp_list.get(s).get("itemText"),
                        s + "");
                current_task_num++;
            } // for s

        }

        // This reads the full URI again, because test was stripped of the prefix above. U-Drive is
        // only handled at the root "/dav/webdav.php".
        test = DomainController.getCurrentURI();
        if (("/dav/webdav.php".equals(test))
                && is_udrive_exist
                && udrive != null) {

            int index = temp_list.indexOf(udrive);
            Log.d("debug_tag", "udrive index = " + index);
            // U-Drive is put back only when it is absent and a paste is in progress. It is
            // appended at the end, so the list is sorted again with sort type 0, set on the shared
            // comparator.
            if (index == -1) {
                if ((currentMode == IN_COPY_PASTE) ||
                        (currentMode == IN_MOVE_PASTE)) {
                    temp_list.add(udrive);
                    FileInfoListComparator sorter = FileInfoListComparator.getComparator();
                    SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
                    FileInfoListComparator.setSort(sort);
                    Collections.sort(temp_list, sorter);
                } else {
                    Log.v("debug_tag", "IN_NORMAL, do nothing");
                }
            }
        }

        // display listview
        if (isGroupSharedTop) {

            listAdapter = new CustomListAdapter(this, temp_list,
                    R.layout.gs_file_listitem, Item.FileList.ITEMSSS, new int[]{
                    R.id.GS_ResourceTextView, R.id.GS_FileSizeTextView,
                    R.id.GS_LastModifiedTimeTextView, R.id.GS_ResImageView,
                    R.id.GS_SyncStateImageView, R.id.GS_OwnerNameTextView,
                    R.id.GS_Permission});

        } else {
            listAdapter = new CustomListAdapter(this, temp_list,
                    R.layout.file_listitem, Item.FileList.ITEMS, new int[]{
                    R.id.ResourceTextView, R.id.FileSizeTextView,
                    R.id.LastModifiedTimeTextView, R.id.ResImageView,
                    R.id.SyncStateImageView});
        }

        resourceListView.setAdapter(listAdapter);

        // check if listview has refreshed, on refresh => true
        ready = true;

        if (currentMode == IN_NORMAL) {
            if (extra_menu_layout != null &&
                    extra_menu_layout.getVisibility() == View.VISIBLE) {
                extra_menu_layout.setVisibility(View.GONE);
            }
            if (extra_menu_select_layout != null &&
                    extra_menu_select_layout.getVisibility() == View.VISIBLE) {
                extra_menu_select_layout.setVisibility(View.GONE);
            }
        } else if (currentMode == IN_COPY_PASTE) {
            // In the paste and select modes the layouts are used without a null check, so they
            // must exist before currentMode leaves IN_NORMAL.
            extra_menu_layout.setVisibility(View.GONE);
            extra_menu_select_layout.setVisibility(View.VISIBLE);
        } else if (currentMode == IN_MOVE_PASTE) {
            extra_menu_layout.setVisibility(View.GONE);
            extra_menu_select_layout.setVisibility(View.VISIBLE);
        } else if (currentMode == IN_SELECTALL) {
            extra_menu_layout.setVisibility(View.VISIBLE);
            String path = DomainController.getCurrentURI();
            path = path.replace("/dav/webdav.php", "");
            // The add button is hidden at the GroupShared root.
            if ("/GroupShared".equals(path)) {
                file_add.setVisibility(View.INVISIBLE);
            } else {
                file_add.setVisibility(View.VISIBLE);
            }
            extra_menu_select_layout.setVisibility(View.GONE);
        } else {
            Log.d("debug_tag", "else, " + currentMode);
        }
    }


}
