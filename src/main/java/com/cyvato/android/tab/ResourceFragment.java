/*
 * Browses a remote WebDAV folder tree in a ListView and acts on taps, long presses and
 * options-menu choices. Background AsyncTasks log in, list folders, fetch thumbnails, download
 * files and ask for streaming URIs. Their results go into the shared fields file_list,
 * currentFolder and mani, and the list is rebuilt on the main thread through setAdapter. GrabData
 * has to finish first, because it creates the mani session that the other tasks list, create and
 * delete with. A static mode flag switches between normal browsing, multi-select and paste modes,
 * and it drives both the options menu and what a tap does. Back navigation asks a TemporaryManager
 * for the listing that ReadFolder recorded before each folder change.
 */
package com.cyvato.android.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.android.Help;
import com.cyvato.android.R;
import com.cyvato.android.command.Command;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.domain.TemporaryManager;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.ShareData;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.exception.ErrorURLException;
import com.cyvato.android.service.exception.CyvaToFileNotFoundException;
import com.cyvato.android.service.exception.CyvaToIOException;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.MimeTypeParser;
import com.cyvato.android.util.MimeTypes;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.video.VideoViewer;
import com.cyvato.android.view.list.FileListAdapter;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Retained fragment: onCreateView calls setRetainInstance(true), so the fields below keep their
 * values across configuration changes, and a recreated view re-lists currentFolder.
 */
public class ResourceFragment extends SherlockFragment {

  /**
   * Shared WebDAV session, created and logged in by GrabData. ReadFolder, RefreshList,
   * DownloadThumbs, the delete job and the mkdir job all read it, so it is null until the first
   * GrabData background step has run.
   */
  WebDavManipulate mani;
  /**
   * Previous listing, kept by ReadFolder and RefreshList just before they swap in a new file_list.
   */
  ArrayList<HashMap<String, Object>> old_list = new ArrayList<HashMap<String, Object>>();
  /**
   * Entries of the listed folder. Each is a map keyed by itemText, itemType, itemAbsPath,
   * itemPath, itemTime and itemListCheckBox. The adapter wraps this exact list object, so
   * replacing the reference has no visible effect until setAdapter runs again.
   */
  ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
  private TemporaryManager tempManager;
  /**
   * Rows picked in multi mode. It holds the same map objects as file_list, so remove() finds a row
   * by HashMap equality.
   */
  ArrayList<HashMap<String, Object>> del_list = new ArrayList<HashMap<String, Object>>();
  /**
   * Server path of the listed folder. The root is "/dav/webdav.php/", and several methods map ""
   * or "/" to that root.
   */
  String currentFolder = "/dav/webdav.php/";
  /** multi mode **/
  private static final int IN_NORMAL = 1;
  /**
   * Multi mode with some rows selected. IN_MULTI_ALL below means every row of file_list is
   * selected.
   */
  private static final int IN_MULTI = 2;
  private static final int IN_MULTI_ALL = 3;
  /**
   * Copy and move paste modes. Only onPrepareOptionsMenu reads them, to show the paste-target
   * menu.
   */
  private static final int IN_COPY_PASTE = 4;
  private static final int IN_MOVE_PASTE = 5;
  /**
   * Static, so every instance of this class shares it and it outlives a single fragment. onCreate
   * resets it to IN_NORMAL.
   */
  private static int currentMode = IN_NORMAL;
  /**
   * SharedPreferences file name and keys read by restore_record.
   */
  private static final String pref = "pref";
  private static final String pref_file_browser = "pref_file_browser";
  private static final String pref_video_player = "pref_video_player";
  private static final String tag = "ResourceFragment";
  private boolean file_browser = true;
  /**
   * When true, streams open in an external viewer through ACTION_VIEW; when false, they open in
   * VideoViewer. The flag is also passed to createPlayURI. It defaults to true when the preference
   * is absent.
   */
  private boolean video_player = true;

  // GUI Object
  ListView listview;
  FileListAdapter listAdapter;
  ProgressDialog waitDialog;
  EditText name_edit;

  /**
   * Set to 2 after the first back press at the root; myOnKeyDown returns it on the next press. A
   * back press in a subfolder resets it to 0.
   */
  int back_count = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    currentMode = IN_NORMAL;
    tempManager = new TemporaryManager();
    restore_record();
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInsatanceState) {
    // Inflated without a parent; the fragment manager attaches the returned view.
    View v = inflater.inflate(R.layout.resourcelist, null);
    findView(v);
    setlistener();
    GrabData task = new GrabData();
    // Every new view lists the current folder, which is the root on first creation. The instance
    // is retained across configuration changes, so fields keep their values.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFolder);
    setRetainInstance(true);
    return v;
  }

  private void findView(View v) {
    listview = (ListView) v.findViewById(R.id.ResourceListView);
  }

  private void setlistener() {
    listview.setOnItemClickListener(listViewItemClick);
    listview.setOnItemLongClickListener(listViewItemLongClick);
  }

  /**
   * Builds a new adapter over the current file_list reference with the flag false. setAdapters
   * below differs only in passing true and is used when multi mode starts.
   */
  private void setAdapter() {
    listAdapter = new FileListAdapter(getActivity(), file_list, false);
    listview.setAdapter(listAdapter);
  }

  private void setAdapters() {
    listAdapter = new FileListAdapter(getActivity(), file_list, true);
    listview.setAdapter(listAdapter);
  }

  /**
   * Shows how many conversions are left and lets the user pick a target format for ConvertTask.
   * The status string is read as "used/total": for "3/10", used is 3, total is 10 and left is 7.
   * If the string cannot be split or parsed, the exception is caught, left stays 0 and the
   * limit-reached dialog appears.
   */
  private void pick_format(final HashMap<String, Object> res) {
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    int left = 0;

    try {
      String times = CM4allAPI.getInstance().getConvertStatus();
      // A status without "/" makes substring(0, -1) throw, which the catch below absorbs.
      String used = times.substring(0, times.lastIndexOf("/"));
      String total = times.substring(times.lastIndexOf("/") + 1, times.length());
      left = Integer.parseInt(total) - Integer.parseInt(used);
    } catch (Exception e) {
      Log.w(tag, "取得次數失敗");
    }

    if (left == 0) {
      alert.setTitle(getResources().getString(R.string.convert_dialog_title));
      alert.setMessage(getResources().getString(R.string.convert_dialog_exceed_limit));
      alert.setPositiveButton(getResources().getString(R.string.alert_dialog_confirm), null);
      alert.show();

    } else {
      alert.setTitle(getResources().getString(R.string.convert_dialog_title1) + left
          + getResources().getString(R.string.convert_dialog_title2));
      alert.setCancelable(true);
      String[] menu = this.getResources().getStringArray(R.array.convert_menu);

      // The empty listener is enough because the dialog's ListView keeps the checked position,
      // which OkClick reads. Item 0 starts checked.
      alert.setSingleChoiceItems(menu, 0, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

        }
      });


      DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
          ListView lv = ((AlertDialog) dialog).getListView();
          // Position 0 maps to "phone", 1 to "pad", and any other position to "tv".
          int checked_index = lv.getCheckedItemPosition();
          ConvertTask task = new ConvertTask();
          String path = "" + res.get("itemPath");
          String type = null;

          if (checked_index == 0) {
            type = "phone";
          } else if (checked_index == 1) {
            type = "pad";
          } else {
            type = "tv";
          }

          // Sends the raw itemPath. ConvertTask strips the WebDAV prefix from it.
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, type);
        }

      };



      alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
      alert.setNegativeButton(getString(R.string.alert_dialog_cancel), null);
      alert.show();
    }
  }

  /**
   * filefolderflag 0 means a folder, whose full name is edited. Any other value means a file: the
   * user edits only the base name and the extension is appended back. For "report.final.pdf", the
   * field shows "report.final" and ext is ".pdf".
   */
  private void handleRename(HashMap<String, Object> selectedRes, int filefolderflag) {
    final String absPath = selectedRes.get("itemAbsPath").toString();
    String fileNamewithExtesionName = selectedRes.get("itemText").toString();
    String extensionFileName = "";
    if (filefolderflag == 0) {
      // folder
      extensionFileName = "";
    } else {
      // file

      extensionFileName = takeExtensionName(fileNamewithExtesionName);
    }



    if (filefolderflag == 0)
      ;
    else {
      fileNamewithExtesionName = trimExtensionName(fileNamewithExtesionName);
    }


    final String ext = extensionFileName;


    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    name_edit = new EditText(getActivity());
    name_edit.setSingleLine();
    name_edit.setText(fileNamewithExtesionName);
    // Selects the whole base name so typing replaces it at once.
    name_edit.setSelection(0, fileNamewithExtesionName.length());

    builder.setPositiveButton(R.string.alert_dialog_confirm, new OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        close_kb(name_edit);
        final Runnable renameJob = new Runnable() {

          public void run() {

            // ext is re-appended, so the user cannot change a file's extension. An empty field
            // gives just the extension, such as ".pdf".
            String renameString = name_edit.getText().toString() + ext;
            // BGWorker returns 0 for success, 1 for failure and 2 when the name already exists;
            // rename_handler turns these into toasts.
            int renameFlag = BGWorker.getInstance().rename(renameString, ext, absPath, file_list);
            Message m = new Message();
            Bundle data = new Bundle();
            data.putInt("renameFlag", renameFlag);
            m.setData(data);
            rename_handler.sendMessage(m);

          }

        };
        // The rename runs on its own thread. The result comes back through rename_handler, whose
        // no-argument Handler uses the Looper of the thread that built the fragment, so the toasts
        // and refresh run there.
        new Thread(renameJob).start();
      }

    });

    builder.setNegativeButton(R.string.alert_dialog_cancel, new OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        close_kb(name_edit);
      }

    });

    AlertDialog alert = builder.create();
    // The view is set on the created dialog rather than on the builder.
    alert.setView(name_edit);
    alert.setTitle(getString(R.string.context_menu_rename));
    alert.setMessage(getString(R.string.alert_dialog_rename_msg));
    alert.show();

  }

  /**
   * Checks that path resolves to base or to something beneath it. getCanonicalPath resolves ".."
   * and symlinks, and the trailing separator stops "/a/cache2" from matching base "/a/cache". For
   * example, "/a/cache/../x" becomes "/a/x" and gives false. An IOException also gives false, so
   * the caller skips the path.
   */
  private static boolean isInsideFolder(String base, String path) {
    try {
      String basePath = new File(base).getCanonicalPath();
      String targetPath = new File(path).getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  private void close_kb(View v) {
    InputMethodManager imm =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the soft keyboard that the dialog's EditText opened, using that view's window token.
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  /**
   * Cuts at the last dot: "a.tar.gz" gives "a.tar", a name without a dot is returned as is, and
   * ".bashrc" gives "".
   */
  private String trimExtensionName(String fileName) {
    int dotPos = fileName.lastIndexOf(".");
    return (dotPos != -1) ? fileName.substring(0, dotPos) : fileName;
  }

  /**
   * Returns the part from the last dot on, dot included: "a.tar.gz" gives ".gz", and a name
   * without a dot gives "".
   */
  private String takeExtensionName(String fileName) {
    int dotPos = fileName.lastIndexOf(".");
    return (dotPos == -1) ? "" : fileName.substring(dotPos, fileName.length());
  }

  private Handler rename_handler = new Handler() {

    public void handleMessage(Message msg) {
      Bundle data = new Bundle();
      data = msg.getData();
      int renameFlag = msg.getData().getInt("renameFlag");
      // Codes other than 0, 1 and 2 show no toast. Only success triggers a refresh, so a failed
      // rename leaves the list untouched.
      if (renameFlag == 0) {
        AppUtils.showToastLong(getActivity(),
            getResources().getString(R.string.alert_dialog_rename_success));

      } else if (renameFlag == 1) {
        AppUtils.showToastLong(getActivity(),
            getResources().getString(R.string.alert_dialog_rename_failure));
      } else if (renameFlag == 2) {
        AppUtils.showToastLong(getActivity(),
            getResources().getString(R.string.alert_dialog_name_exist));
      }
      if (renameFlag == 0) {
        refresh();
      }
    }
  };

  private OnItemLongClickListener listViewItemLongClick = new OnItemLongClickListener() {

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      // Stuff to do when the list item is long clicked
      HashMap<String, Object> selectedRes =
          (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);
      // Long clicks always pass permission "3". Returning true reports the long click as
      // consumed.
      showContextDialog(selectedRes, "3");
      return true;

    }

  };


  /**
   * The menu resource depends on three things: folder or file, where the path sits relative to the
   * group-share folder, and the permission code. Paths containing "/dav/webdav.php/GroupShared/"
   * are inside a share. The share folder itself ("…/GroupShared", no trailing slash) fails that
   * test but passes the second one, so it gets the self menu. The click handlers then dispatch by
   * comparing the chosen label text with string resources.
   */
  private void showContextDialog(final HashMap<String, Object> selectedRes, final String permission) {
    int arrayRes = -1;

    final String probe = "" + selectedRes.get("itemAbsPath");
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(selectedRes.get("itemText").toString());
    Log.v(tag, "probe= " + probe);

    // itemType must be a Boolean; true marks a folder.
    if ((Boolean) selectedRes.get("itemType")) {

      // 這裡是資料夾
      if (probe.lastIndexOf("/dav/webdav.php/GroupShared/") == -1) {
        if (probe.lastIndexOf("/dav/webdav.php/GroupShared") == -1) {
          arrayRes = R.array.longclickfoldercontext;
        } else {
          arrayRes = R.array.groupshare_self_longclickfoldercontext;
        }
      } else {

        // Inside a share, permission "9" gets the full menu, "8" the read-outside menu, "1" or "3"
        // the read menu, and any other code the nothing menu.
        if ("9".equals(permission)) {
          arrayRes = R.array.groupshare_longclickfoldercontext;
        } else if ("8".equals(permission)) {
          arrayRes = R.array.groupshare_read_outside_longclickfoldercontext;
        } else if ("1".equals(permission) || "3".equals(permission)) {
          arrayRes = R.array.groupshare_read_longclickfoldercontext;
        } else {
          arrayRes = R.array.groupshare_nothing_longclickfoldercontext;
        }
      }

      builder.setItems(arrayRes, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
          String[] items = null;

          // The labels are looked up again here so that which can be mapped back to the label the
          // user tapped.
          if (probe.lastIndexOf("/dav/webdav.php/GroupShared/") == -1) {
            if (probe.lastIndexOf("/dav/webdav.php/GroupShared") == -1) {
              items = getResources().getStringArray(R.array.longclickfoldercontext);
            } else {
              items = getResources().getStringArray(R.array.groupshare_self_longclickfoldercontext);
            }
          } else {
            if ("9".equals(permission)) {
              items = getResources().getStringArray(R.array.groupshare_longclickfoldercontext);
            } else if ("8".equals(permission)) {
              items = getResources()
                  .getStringArray(R.array.groupshare_read_outside_longclickfoldercontext);
            } else {
              items = getResources().getStringArray(R.array.groupshare_read_longclickfoldercontext);
            }
          }

          // Dispatch is by label text, so the array entries have to match these string resources
          // exactly.
          if (items[which].equals(getResources().getString(R.string.context_menu_rename))) {
            handleRename(selectedRes, 0);
          } else if (items[which].equals(getResources().getString(R.string.context_menu_delete))) {


          }
          else if (items[which].equals(getResources().getString(R.string.context_menu_groupshare))) {

            if (("" + CyvaToEnv.CYVATO_URL).contains("portal.example")) {
            }
          } else if (items[which].equals(getResources().getString(R.string.context_menu_copy))
              || items[which].equals(getResources().getString(R.string.context_menu_move))) {
          }

          else if (items[which].equals(getResources().getString(R.string.context_menu_myfavorite))) {

          }
        }// end onclick
      });// end setItems


      AlertDialog dialog = builder.create();
      // Keeps the scrollbar visible and the list on a white background.
      dialog.getListView().setScrollbarFadingEnabled(false);
      dialog.getListView().setBackgroundColor(Color.WHITE);
      dialog.show();
    }

    else {
      // An entry counts as a video when its lowercased extension maps to the video icon;
      // "clip.MP4" is checked as "mp4". Videos get the longer menu that includes the conversion
      // wizard.
      String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
      Boolean isVideo = false;

      if (IconParser.file_Icon(filetype) == R.drawable.video) {
        isVideo = true;
      }


      if (probe.lastIndexOf("/dav/webdav.php/GroupShared/") == -1) {
        // this is not in Group Shared
        if (isVideo) {
          arrayRes = R.array.longclickvideofilecontext;
        } else {
          arrayRes = R.array.longclickfilecontext;
        }
      } 
      else {

        // this is Group Shared
        if (isVideo) {
          arrayRes = R.array.groupshare_longclickvideofilecontext;
        } else {
          arrayRes = R.array.groupshare_longclickfilecontext;
        }
      }

      builder.setItems(arrayRes, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

          // Repeats the same video and group-share choice as above so the labels match the menu
          // that was shown.
          String filetype =
              FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
          Boolean isVideo = false;
          String[] items = null;
          if (IconParser.file_Icon(filetype) == R.drawable.video) {
            isVideo = true;
          }

          if (probe.lastIndexOf("/dav/webdav.php/GroupShared/") == -1) {
            if (isVideo) {
              items = getResources().getStringArray(R.array.longclickvideofilecontext);
            } else {
              items = getResources().getStringArray(R.array.longclickfilecontext);
            }
          } else {
            if (isVideo) {
              items = getResources().getStringArray(R.array.groupshare_longclickvideofilecontext);
            } else {
              items = getResources().getStringArray(R.array.groupshare_longclickfilecontext);
            }
          }


          if (items[which].equals(getResources().getString(R.string.context_menu_download))
              || items[which].equals(getResources().getString(R.string.context_menu_share))) {

          } else if (items[which]
              .equals(getResources().getString(R.string.context_menu_share_link))) {
            // The share payload is the file's folder, without the site URL, followed by its name.
            // dirname's result gets a trailing slash before the name is appended.
            final String fileName = selectedRes.get("itemText").toString();

            final String folder = PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/";
            final String payload = (folder.replace(CyvaToEnv.CYVATO_URL, "") + fileName);
            // Closes the context menu before the link-share choice opens.
            dialog.cancel();
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("連結分享");
            alert.setCancelable(true);
            String[] menu = getResources().getStringArray(R.array.short_link_menu);

            alert.setItems(menu, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, final int which) {
                // The short URL is fetched off the main thread. The result is handed to share_link
                // through runOnUiThread, and only while getActivity() is non-null, so a detached
                // fragment drops it.
                new Thread(new Runnable() {
                  public void run() {
                    final String fetched = CM4allAPI.getInstance().getShortURL(payload);
                    Activity activity = getActivity();
                    if (activity != null) {
                      activity.runOnUiThread(new Runnable() {
                        public void run() {
                          share_link(which, fetched);
                        }
                      });
                    }
                  }
                }).start();
              }

              // Choice 0 copies the link to the clipboard: below API 11 through the text
              // ClipboardManager, from API 11 on through the content ClipboardManager. Any other
              // choice passes the link and file name to ShareData to send by email.
              private void share_link(int which, String shortURL) {
                ShareData shareData = new ShareData().getInstance();

                if (which == 0) {
                  if (Build.VERSION.SDK_INT < 11) {
                    android.text.ClipboardManager clipboard =
                        (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    clipboard.setText(shortURL);
                  } else {
                    android.content.ClipboardManager clipboard =
                        (android.content.ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    clipboard.setText(shortURL);
                  }
                  Log.v(tag, "shortURL = " + shortURL);
                  Toast.makeText(getActivity(),
                      getResources().getString(R.string.already_copy_to_clipboard), Toast.LENGTH_LONG).show();
                } else {
                  shareData.EmailforShareData(shortURL, fileName);
                }
              }
            });
            alert.show();
          } else if (items[which]
              .equals(getResources().getString(R.string.context_menu_myfavorite))) {
          }

          else if (items[which].equals(getResources().getString(R.string.context_menu_rename))) {
            handleRename(selectedRes, 1);
          } else if (items[which].equals(getResources().getString(R.string.files_copy))
              || items[which].equals(getResources().getString(R.string.files_move))
              || items[which].equals(getResources().getString(R.string.files_delete))) {


          }

          else if (items[which]
              .equals(getResources().getString(R.string.context_menu_video_wizard))) {
            // Checks the remaining conversion quota and offers the format choice.
            pick_format(selectedRes);
          }
        }
      });

      AlertDialog dialog = builder.create();
      dialog.getListView().setScrollbarFadingEnabled(false);
      dialog.getListView().setBackgroundColor(Color.WHITE);
      dialog.show();
    } // else
  }

  /**
   * Takes arg[0] as the item path and arg[1] as the type. result is written in doInBackground and
   * read in onPostExecute; AsyncTask publishes the background step's writes to onPostExecute.
   */
  class ConvertTask extends AsyncTask<String, String, String> {
    Boolean result = false;

    @Override
    protected String doInBackground(String... arg) {
      String JSON_status = CM4allAPI.getInstance().getConvertStatus();
      // Sends the path relative to the WebDAV root: "/dav/webdav.php/v/a.mp4" becomes "/v/a.mp4".
      String path = arg[0].replace("/dav/webdav.php", "");
      String type = arg[1];

      result = CM4allAPI.getInstance().convertReq(path, type);

      return "";
    }

    public void onPostExecute(String useless) {
      if (result) {
        Toast.makeText(getActivity(),
            getResources().getString(R.string.convert_request_success), Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(getActivity(),
            getResources().getString(R.string.convert_request_failed), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Fetches thumbnails for a folder. It lists the folder, and for each image or video entry except
   * "tif" it builds a local thumbnail path under the thumbnail root that mirrors the remote path.
   * It downloads the thumbnail unless the local copy is newer than the remote time. Listing uses
   * the shared session, while downloads use a separate session logged in here. onPostExecute
   * redraws the rows.
   */
  class DownloadThumbs extends AsyncTask<String, String, String> {
    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... arg) {
      // Asks the server to create thumbnails for the folder before it is listed.
      CM4allAPI.getInstance().ThumbRequest(CyvaToSiteInfo.USERNAME, arg[0]);
      String target = arg[0];

      // Turns a relative path into a full WebDAV path and decodes "%20" for the listing:
      // "/docs%20x/" is listed as "/dav/webdav.php/docs x/".
      if (target.lastIndexOf("/dav/webdav.php") == -1) {
        target = "/dav/webdav.php" + target;
      }

      try {
        // If listing throws, list stays the empty list from the field initializer and the loop
        // below does nothing.
        list = mani.list(target.replace("%20", " "), CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
      } catch (Exception e) {
        Log.w(tag, "無法取得縮圖檔案列表, " + e.getMessage());
      }

      String path = arg[0];
      WebDavManipulate mani =
          new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
      boolean result = mani.login();
      if (result && list != null) {
        if (path.lastIndexOf("/dav/webdav.php/") == -1) {
          path = "/dav/webdav.php/" + path;
        }

        for (HashMap<String, Object> res : list) {
          String name = res.get("itemText").toString();
          String ext = FileUtils.getExtension(name);
          ext = ext.toLowerCase();

          // Only entries whose extension maps to the image or video icon get thumbnails, and "tif"
          // is excluded.
          if (IconParser.file_Icon(ext) == R.drawable.image
              || IconParser.file_Icon(ext) == R.drawable.video) {
            if (!"tif".equals(ext)) {
              // itemPath "/dav/webdav.php/pics/a.png" gives "<site>/pics/a.png". Removing the name
              // gives "<site>/pics/", and swapping the site URL for the thumbnail root gives
              // "<thumbs>/pics/", the local folder.
              String file_path = CyvaToEnv.CYVATO_URL + res.get("itemPath").toString().replace("/dav/webdav.php", "");
              String temp = file_path.replace(name, "");
              temp = temp.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
              // Three checks must pass, or the entry is skipped: the local thumbnail folder, the
              // local thumbnail file (the name plus ".jpg"), and the download target folder built
              // from arg[0] must all resolve inside the thumbnail root.
              if (!isInsideFolder(CyvaToEnv.THUMB_LOCATION_NO_SLASH, temp)
                  || !isInsideFolder(CyvaToEnv.THUMB_LOCATION_NO_SLASH,
                      (file_path + ".jpg").replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH))
                  || !isInsideFolder(CyvaToEnv.THUMB_LOCATION_NO_SLASH,
                      CyvaToEnv.THUMB_LOCATION_NO_SLASH + arg[0])) {
                Log.w(tag, "thumb path outside thumb folder: " + name);
                continue;
              }
              File file = new File(temp);
              if (!file.exists()) {
                file.mkdirs(); // create folder
              }

              String extra_ext = ".jpg";
              file_path = file_path + extra_ext;

              File localFile = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH));
              // lastModified() is 0 for a missing file, so a missing thumbnail dates to the epoch
              // and is downloaded unless the remote time is earlier still.
              Date local_time = new Date(localFile.lastModified());
              SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
              String test = "" + res.get("itemTime");
              // When itemTime does not parse as "yyyy/MM/dd HH:mm", remote_time stays at the
              // current time, so an existing thumbnail is fetched again unless its file time is
              // later than now.
              Date remote_time = new Date();

              try {
                remote_time = sdf.parse(test);
              } catch (ParseException e) {
                Log.w(tag, "remote time parse failed.");
              }

              if (local_time.after(remote_time)) {
              } else {
                try {
                  Log.v(tag, "下載 " + name);
                  // The server keeps thumbnails in a ".thumbs" folder next to the file:
                  // "<site>/pics/a.png.jpg" becomes "<site>/pics/.thumbs/a.png.jpg".
                  file_path = file_path.replace(name, ".thumbs/" + name);
                  mani.download_thumb(file_path, CyvaToEnv.THUMB_LOCATION_NO_SLASH + arg[0], false);
                } catch (CyvaToFileNotFoundException e) {
                  Log.w(tag, "download thumbs error1 : " + e.getMessage());
                } catch (SocketException e) {
                  Log.w(tag, "download thumbs error2 : " + e.getMessage());
                } catch (ErrorURLException e) {
                  Log.w(tag, "download thumbs error3 : " + e.getMessage());
                } catch (CyvaToIOException e) {
                  Log.w(tag, "download thumbs error4 : " + e.getMessage());
                }
              }
            }
          }
        }

        return null;
      } else {
        Log.w(tag, "download thumbs, failed at login manipulate...");
        return null;
      }
    }

    @Override
    public void onPostExecute(String result) {
      // Redraws the rows after the downloads finish; the list itself is unchanged.
      listAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Starts the thumbnail download and the folder read side by side on the thread pool. Both use
   * the shared session.
   */
  private void openFolder(final String path) {
    download_thumb(path.replace(CyvaToEnv.CYVATO_URL,""));
    
    ReadFolder task = new ReadFolder();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
  }

  private void download_thumb(String folderPath) {
    // An empty path or "/" means the WebDAV root.
    final String target =
        ("".equals(folderPath) || "/".equals(folderPath)) ? "/dav/webdav.php/" : folderPath;
    DownloadThumbs task = new DownloadThumbs();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target);
  }

  /**
   * Builds a confirmation whose title is the file or folder label followed by the item's name.
   */
  private void openDeleteDialog(HashMap<String, Object> selectedRes, boolean isFile) {
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    alert.setTitle((isFile ? getString(R.string.alert_dialog_file)
        : getString(R.string.alert_dialog_folder)) + selectedRes.get("itemText"));

    alert.setMessage(R.string.alert_dialog_delete_msg);
    alert.setIcon(android.R.drawable.ic_menu_help);
    alert.setPositiveButton(R.string.alert_item_delete, new OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {

      }
    });

    alert.setNegativeButton(R.string.alert_dialog_cancel, new OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {

      }
    });
  }

  /**
   * Confirms and then deletes every selected row. The title shows the count and the message names
   * the first row, so payload must not be empty; onOptionsItemSelected calls this only when
   * del_list has rows. Deletes run one after another on a worker thread. A failure is only logged,
   * and the remaining rows are still tried.
   */
  private void openMultiDeleteDialog(final ArrayList<HashMap<String, Object>> payload) {
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    alert.setTitle(String.format(getResources().getString(R.string.delete_files_items),
        payload.size()));
    alert.setMessage(String.format(getResources().getString(R.string.delete_files_items_msg),
        payload.get(0).get("itemText")));
    alert.setIcon(android.R.drawable.ic_menu_help);
    alert.setPositiveButton(R.string.alert_item_delete, new OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        waitDialog =
            ProgressDialog.show(getActivity(), "", getString(R.string.dialog_in_progress), true,
                true);
        final Runnable deleteJob = new Runnable() {


          public void run() {
            // Logs in again before deleting; the result is only logged and does not stop the loop.
            boolean login = mani.login();
            Log.v(tag, "login?= " + login);
            for (HashMap<String, Object> res : payload) {
              boolean del_result = false;

              String fileName = "" + res.get("itemText");
              String remote_path = "" + res.get("itemAbsPath");
              // Delete paths drop PORTAL_URI, while listing paths elsewhere drop CYVATO_URL.
              String no_domain_path = remote_path.replace(CyvaToEnv.PORTAL_URI, "");
              Log.v(tag, "filename = " + fileName);

              try {
                // itemType goes through its string form, so a missing value reads as "null",
                // parses as false and is deleted as a file.
                String type = "" + res.get("itemType");

                if (Boolean.parseBoolean(type)) {
                  del_result = mani.delDir(no_domain_path);
                  String text = "刪除 " + fileName + ", " + del_result;
                  Log.v(tag, text);
                } else {
                  del_result = mani.delFile(no_domain_path);
                  String text = "刪除 " + fileName + ", " + del_result;
                  Log.v(tag, text);
                }
              } catch (Exception e) {
                Log.w(tag, "" + e.getMessage());
              }
            }
            // Sent once after the whole loop; del_handler then closes the progress dialog and
            // reloads the list.
            del_handler.sendEmptyMessage(0);
          }
        };
        new Thread(deleteJob).start();
      }
    });

    alert.setNegativeButton(R.string.alert_dialog_cancel, new OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        // Cancelling leaves multi mode and clears every checkbox and the selection.
        resetMultiMode();
      }
    });
    alert.show();
  }



  private Handler del_handler = new Handler() {

    // Runs on the fragment's thread after the delete job. It returns to normal mode and clears the
    // selection, and refresh() then replaces file_list with the server's current contents.
    public void handleMessage(Message msg) {
      if (waitDialog != null)
        if (waitDialog.isShowing())
          waitDialog.dismiss();

      if (currentMode != IN_NORMAL)
        currentMode = IN_NORMAL;
      del_list.clear();
      refresh();
    }

  };


  /**
   * Sorts the list in place with FileInfoListComparator.SortByName. Callers pass file_list itself,
   * so the adapter's list changes order too.
   */
  public static void sortByName(ArrayList<HashMap<String, Object>> list) {
    Comparator<HashMap<String, Object>> comparator;
    comparator = new FileInfoListComparator.SortByName();
    Collections.sort(list, comparator);
  }

  /**
   * Returns 2 when the activity should exit, otherwise 0. In either multi mode, any key just
   * leaves multi mode. At the root, the first back press shows a hint and arms back_count, and the
   * second returns 2. In a subfolder, the parent is whatever comes before the last "/":
   * "/dav/webdav.php/docs" gives "/dav/webdav.php", which is mapped to the root below.
   */
  public int myOnKeyDown(int keyCode) {
    if (currentMode == IN_MULTI || currentMode == IN_MULTI_ALL) {
      resetMultiMode();

    } else if (keyCode == KeyEvent.KEYCODE_BACK) {

      Log.d(tag, "folder = " + currentFolder);
      if ("/dav/webdav.php/".equals(currentFolder) || "/".equals(currentFolder)) {
        // a second back press at the root folder is passed on to exit
        if (back_count == 2) {
          return back_count;
        } else {
          Toast.makeText(getActivity(), "再按一次退出", Toast.LENGTH_SHORT).show();
          back_count = 2;
        }
      } else {
        back_count = 0;
        String temp = currentFolder;
        int index = currentFolder.lastIndexOf("/");

        if (index != -1) {
          temp = temp.substring(0, index);
        }

        Log.d(tag, "temp = " + temp);
        if ("/".equals(temp) || "".equals(temp) || "/dav/webdav.php".equals(temp)) {
          temp = "/dav/webdav.php/";
        }

        Log.d(tag, "temp_fix = " + temp);

        ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
        // A cached listing switches the view with no network call. When the cache gives null,
        // ReadFolder fetches the parent, first recording the current listing in its onPreExecute.
        temp_list = tempManager.undo();

        if (temp_list != null) {
          file_list = temp_list;
          currentFolder = temp;
          setAdapter();
        } else {
          ReadFolder task = new ReadFolder();
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);
        }
      }
    }

    return 0;
  }

  /**
   * Creates and logs in a fresh session on each run, stores it in mani for the other tasks, and
   * lists arg[0] into CYVATO_LOCAL_DIR. If login or listing fails, dummy stays empty and an empty
   * list is shown. After the list is drawn, thumbnails are fetched for dir, which stays "" on
   * login failure and is then mapped to the root.
   */
  class GrabData extends AsyncTask<String, String, String> {
    boolean login_status = false;
    ArrayList<HashMap<String, Object>> dummy = new ArrayList<HashMap<String, Object>>();
    String dir = "";

    @Override
    protected void onPreExecute() {
      // Closes any dialog still showing so two progress dialogs are not stacked.
      if (waitDialog != null)
        if (waitDialog.isShowing())
          waitDialog.dismiss();
      waitDialog = ProgressDialog.show(getActivity(), "", "讀取中...", true, true);
    }

    @Override
    protected String doInBackground(String... arg) {
      try {
        mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME,
            CyvaToSiteInfo.PASSWORD);
        login_status = mani.login();

        if (login_status) {
           Log.d(tag, "登入成功");

          dir = arg[0];
          Log.d(tag, "dir = " + dir);
          dummy = mani.list(dir, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
          Log.d(tag, "dummy size " + dummy.size());
        } else {
          Log.w(tag, "登入失敗");
        }

      } catch (Exception e) {
        Log.w(tag, "失敗, " + e.getMessage());
      }

      return null;
    }

    @Override
    public void onPostExecute(String reuslt) {
      file_list = dummy;
      ResourceFragment.sortByName(file_list);
      setAdapter();
      if (waitDialog != null)
        if (waitDialog.isShowing())
          waitDialog.dismiss();
      
      download_thumb(dir);
    }
  }

  /**
   * Opens a folder. onPreExecute records the current folder and listing for back navigation.
   * doInBackground strips the site URL, maps "" or "/" to the root and lists the result. If
   * listing fails, the folder stays at currentFolder and the record just made is undone.
   * onPostExecute sets currentFolder and rebuilds the adapter.
   */
  class ReadFolder extends AsyncTask<String, String, String> {
    ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
    String folderPath = "";


    @Override
    protected void onPreExecute() {
      tempManager.record(currentFolder, file_list);
      waitDialog = ProgressDialog.show(getActivity(), "", "讀取中...");
    }

    @Override
    protected String doInBackground(String... arg) {
      folderPath = arg[0];
      folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");


      if ("".equals(folderPath) || "/".equals(folderPath)) {
        folderPath = "/dav/webdav.php/";
      }

      try {
        temp_list = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
        // file_list is replaced on the worker thread, but the ListView only sees the new list when
        // onPostExecute calls setAdapter.
        old_list = file_list;
        file_list = temp_list;
        ResourceFragment.sortByName(file_list);
      } catch (Exception e) {
        Log.w(tag, "read folder failed, " + e.getMessage());
        folderPath = currentFolder;
        tempManager.undo();
      }

      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      if (waitDialog != null)
        if (waitDialog.isShowing())
          waitDialog.dismiss();
      currentFolder = folderPath;
      setAdapter();
    }
  };


  /**
   * Reads the MIME table from R.xml.mimetypes on each call and builds an ACTION_VIEW intent typed
   * from the URI string. FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
   */
  private void openStream(URI uri) {
    MimeTypes types = null;
    Intent intent = new Intent();
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(android.content.Intent.ACTION_VIEW);
    try {
      MimeTypeParser parser = new MimeTypeParser();
      XmlResourceParser in = getActivity().getResources().getXml(R.xml.mimetypes);
      types = parser.load(in);
    } catch (XmlPullParserException e1) {
      e1.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    intent.setDataAndType(Uri.parse(uri.toString()), types.getMimeType(uri.toString()));

    // video_player true hands the intent to whichever app handles the type. Otherwise VideoViewer
    // gets "type" "remote" and the URI as "dest".
    if(video_player) {
      startActivity(intent);
    } else {
      Intent t = new Intent(getActivity(), VideoViewer.class);
      t.putExtra("type", "remote");
      t.putExtra("dest", uri.toString());
      startActivity(t);
    }
  }

  /**
   * Exact, case-sensitive match of itemText against the listed entries; the whole list is scanned.
   */
  private boolean checkExist(String fileName) {
    boolean result = false;
    for (HashMap map : file_list) {
      String itemName = map.get("itemText").toString();
      if (itemName.equals(fileName)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * The worker thread reports a code to new_dir_handler: 0 created, 1 empty name, 2 name already
   * listed, 3 server refusal or exception. The path joins currentFolder, "/" and the name, then
   * collapses "//": "/dav/webdav.php/" with "new" gives "/dav/webdav.php//new" and then
   * "/dav/webdav.php/new".
   */
  private void openCreateFolderDialog() {
    View alertView = LayoutInflater.from(getActivity()).inflate(R.layout.new_folder, null);
    final EditText fdText = (EditText) alertView.findViewById(R.id.new_folder_name);

    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    alert.setPositiveButton(getResources().getString(R.string.alert_dialog_create),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            close_kb(fdText);
            final String folderName = fdText.getText().toString();

            final Runnable mkdirJob = new Runnable() {


              public void run() {

                int mkdirResult;
                if (!"".equals(folderName)) {
                  try {
                    // The duplicate check uses the cached listing, not the server, so a name added
                    // elsewhere since the last refresh reaches mkdir.
                    Boolean isExist = checkExist(folderName);
                    if (isExist) {
                      mkdirResult = 2;
                    } else {
                      String dir_path = currentFolder + "/" + folderName;
                      dir_path = dir_path.replace("//", "/");
                      Log.d(tag, "dir_path = " + dir_path);
                      Boolean result = mani.mkdir(dir_path);
                      if (result) {
                        mkdirResult = 0;
                      } else {
                        mkdirResult = 3;
                      }
                    }
                  } catch (Exception e) {
                    Log.w(tag, "新增資料夾失敗, " + e.getMessage());
                    mkdirResult = 3;
                  }
                } else {
                  mkdirResult = 1;
                }

                Message m = new Message();
                Bundle data = new Bundle();
                data.putString("folderName", folderName);
                data.putInt("mkdirResult", mkdirResult);
                m.setData(data);
                new_dir_handler.sendMessage(m);

              }

            };
            new Thread(mkdirJob).start();
          }
        });
    alert.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            close_kb(fdText);
          }
        });
    alert.setView(alertView);
    alert.show();
  }

  Handler new_dir_handler = new Handler() {

    // Refreshes first whatever the result, then shows the toast for the code; any code other than
    // 0, 1 or 2 gets the failure text.
    public void handleMessage(Message msg) {
      Bundle data = new Bundle();
      data = msg.getData();
      String folderName = data.getString("folderName");
      int mkdirResult = data.getInt("mkdirResult");

      refresh();

      if (mkdirResult == 0) {
        String text = getString(R.string.toast_folder_create_1) + folderName
            + getString(R.string.toast_folder_create_2);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
      } else if (mkdirResult == 1) {
        Toast.makeText(getActivity(), getString(R.string.toast_folder_empty_name),
            Toast.LENGTH_SHORT).show();
      } else if (mkdirResult == 2) {
        Toast
            .makeText(getActivity(), getString(R.string.toast_folder_existed_name), Toast.LENGTH_SHORT)
            .show();
      } else {
        String text = getString(R.string.toast_folder_create_1) + folderName
            + getString(R.string.toast_folder_create_3);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * Downloads a file into the local cache, mirroring its remote path, and opens it with
   * OpenFileCommand. local_path is cleared when either path resolves outside the cache root, so
   * onPostExecute finds no file and opens nothing. A failed download is only logged, and an
   * existing cached copy at local_path is still opened.
   */
  class OpenFile extends AsyncTask<HashMap<String, Object>, String, String> {

    String local_path = "";

    @Override
    protected void onPreExecute() {
      waitDialog = ProgressDialog.show(getActivity(), "", "檔案開啟中", true, true);
    }

    @Override
    protected String doInBackground(HashMap<String, Object>... arg) {
      HashMap<String, Object> res = arg[0];
      String fileName = "" + res.get("itemText");
      String download_path = "" + res.get("itemAbsPath");
      // The local copy mirrors the remote path under CYVATO_LOCAL_CACHE, e.g.
      // "<URL>/dav/webdav.php/docs/a.pdf" gives local_folder "<CACHE>/dav/webdav.php/docs".
      String local_folder = download_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);
      local_folder = local_folder.substring(0, local_folder.lastIndexOf("/"));
      // The server download path drops the portal URI prefix.
      download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");

      Log.d(tag, "local folder = " + local_folder);
      Log.d(tag, "fileName = " + fileName);
      Log.d(tag, "download = " + download_path);
      local_path = local_folder + "/" + fileName;

      if (!isInsideFolder(CyvaToEnv.CYVATO_LOCAL_CACHE, local_folder)
          || !isInsideFolder(CyvaToEnv.CYVATO_LOCAL_CACHE, local_path)) {
        Log.w(tag, "local path outside cache folder: " + local_path);
        local_path = "";
        return null;
      }

      try {
        File dir = new File(local_folder);
        // Creates the mirrored folder chain before downloading into it.
        dir.mkdirs();
        mani.download(download_path, local_folder, false);
      } catch (Exception e) {
        Log.w(tag, "下載失敗, " + e.getMessage());
      }

      return null;
    }

    @Override
    public void onPostExecute(String result) {
      if (waitDialog != null)
        if (waitDialog.isShowing())
          waitDialog.dismiss();

      if (new File(local_path).exists()) {
        Command openCommand = new OpenFileCommand(getActivity(), local_path);
        openCommand.execute();
      }
    }
  }

  /**
   * Asks the API for a playable URI for arg[0] (the folder, with a trailing slash) and arg[1] (the
   * file name). An empty payload opens nothing. Surrounding whitespace is trimmed before parsing,
   * and a URI that fails to parse is only logged.
   */
  class CheckAndPlay extends AsyncTask<String, String, String> {
    String payload = "";

    @Override
    protected void onPreExecute() {
      waitDialog = ProgressDialog.show(getActivity(), "", "取得串流服務...", true, true);
    }

    @Override
    protected String doInBackground(String... arg) {
      String folderName = arg[0];
      String fileName = arg[1];

      payload =
          CM4allAPI.getInstance().createPlayURI(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD,
              folderName, fileName, video_player);
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      if (waitDialog != null)
        if (waitDialog.isShowing())
          waitDialog.dismiss();

      if (!"".equals(payload)) {
        try {
          URI uri = new URI(payload.trim());
          openStream(uri);
        } catch (Exception e) {
          Log.w(tag, "建立 URI 失敗, " + e.getMessage());
        }
      }
    }

  }

  /**
   * Writes "selected" or "" into each row's itemListCheckBox; the multi-mode click handler reads
   * this marker.
   */
  private void setAllCheckBox(ArrayList<HashMap<String, Object>> mapList, boolean state) {
    for (HashMap map : mapList) {
      if (state) {
        map.put("itemListCheckBox", "selected");
      } else {
        map.put("itemListCheckBox", "");
      }
    }
  }

  private OnItemClickListener listViewItemClick = new OnItemClickListener() {

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // position 是從 0 算起喔!!
      HashMap<String, Object> selectedRes =
          (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);

      // In either multi mode, a tap toggles the row's marker and its membership in del_list
      // instead of opening it.
      if (currentMode == IN_MULTI || currentMode == IN_MULTI_ALL) {
        /** Multi mode UI **/
        if (selectedRes.get("itemListCheckBox").equals("selected")) {
          // de-selected
          selectedRes.remove("itemListCheckBox");
          selectedRes.put("itemListCheckBox", "");
          del_list.remove(selectedRes);
        } else {
          // selected
          del_list.add(selectedRes);
          selectedRes.remove("itemListCheckBox");
          selectedRes.put("itemListCheckBox", "selected");
        }

        // The mode follows the count: 5 selected of 5 rows gives IN_MULTI_ALL, 4 of 5 gives
        // IN_MULTI.
        if (del_list.size() == file_list.size()) {
          currentMode = IN_MULTI_ALL;
        } else {
          currentMode = IN_MULTI;
        }

        listAdapter.notifyDataSetChanged();
      } else {
        /** normal mode UI **/
        if (Boolean.parseBoolean("" + selectedRes.get("itemType"))) {
          String path = "" + selectedRes.get("itemAbsPath");
          path = path.replace(CyvaToEnv.CYVATO_URL, "");
          openFolder(path);
        } else {
          String fileName = "" + selectedRes.get("itemText");

          Log.d(tag, "click " + fileName);
          String filetype =
              FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
          if (IconParser.file_Icon(filetype) == R.drawable.music
              || IconParser.file_Icon(filetype) == R.drawable.video) {

            CheckAndPlay task = new CheckAndPlay();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PathUtils.dirname(selectedRes.get(
                "itemAbsPath").toString())
                + "/", selectedRes.get("itemText").toString());
          } else if (IconParser.file_Icon(filetype) == R.drawable.image) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("pic_path", selectedRes.get("itemAbsPath").toString());
            intent.putExtras(bundle);
            intent.setClass(getActivity(), LazyImageViewer.class);
            startActivity(intent);
          }

          else {

            // can open file
            OpenFile open_task = new OpenFile();
            open_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);
          }
        }
      }
    }
  };


  /** Multi mode function **/
  private void resetMultiMode() {
    // The static mode is reset first, so the invalidateOptionsMenu call below, on API 11 and
    // above, makes onPrepareOptionsMenu inflate the single-item menu. setAdapter then rebuilds the
    // list without the multi flag.
    currentMode = IN_NORMAL;
    setAllCheckBox(file_list, false);
    del_list.clear();
    if (Build.VERSION.SDK_INT >= 11) {
      getActivity().invalidateOptionsMenu();
    }
    setAdapter();
  }

  /**
   * Reloads currentFolder through RefreshList; the "" argument is not read.
   */
  private void refresh() {
    RefreshList task = new RefreshList();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
  }

  /**
   * Stays in multi mode with nothing selected.
   */
  private void deselect_all() {
    del_list.clear();
    setAllCheckBox(file_list, false);
    listAdapter.notifyDataSetChanged();
    currentMode = IN_MULTI;
  }

  /**
   * del_list receives the same map objects as file_list, so later deselect taps remove them by
   * equality.
   */
  private void select_all() {
    del_list.clear();
    del_list.addAll(file_list);
    setAllCheckBox(file_list, true);

    listAdapter.notifyDataSetChanged();
    currentMode = IN_MULTI_ALL;
  }

  private void restore_record() {
    // Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences settings = getActivity().getSharedPreferences(pref, 0);
    file_browser = settings.getBoolean(pref_file_browser, true);
    video_player = settings.getBoolean(pref_video_player, true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clears first so an earlier inflation cannot leave duplicate items.
    menu.clear();

    inflater.inflate(R.menu.resourcelist_menu_single, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
    menu.clear();
    if (currentMode == IN_NORMAL) {
      inflater.inflate(R.menu.resourcelist_menu_single, menu);
    } else if (currentMode == IN_MULTI) {
      inflater.inflate(R.menu.resourcelist_menu_multi_a, menu);
    } else if (currentMode == IN_MULTI_ALL) {
      inflater.inflate(R.menu.resourcelist_menu_multi_b, menu);
    } else if (currentMode == IN_COPY_PASTE || currentMode == IN_MOVE_PASTE) {
      inflater.inflate(R.menu.resourcelist_menu_target, menu);
    }


  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Every branch falls through to super.onOptionsItemSelected, so this method returns whatever
    // the superclass does.
    switch (item.getItemId()) {
      case R.id.menu_upload:
        break;
      case R.id.menu_new_dir:
        openCreateFolderDialog();
        break;
      case R.id.menu_favorite:
        break;
      case R.id.menu_multi_mode:
        // Enters multi mode, refreshes the menu on API 11 and above, and rebuilds the adapter with
        // the multi flag.
        currentMode = IN_MULTI;

        if (Build.VERSION.SDK_INT >= 11) {
          getActivity().invalidateOptionsMenu();
        }

        setAdapters();

        break;
      case R.id.menu_delete:
        // An empty selection just drops back to IN_NORMAL, with no dialog and no menu refresh.
        if (del_list.size() > 0) {
          openMultiDeleteDialog(del_list);
        } else {
          currentMode = IN_NORMAL;
        }
        break;
      case R.id.menu_cancel:
        currentMode = IN_NORMAL;
        del_list.clear();
        resetMultiMode();
        break;
      case R.id.menu_select_all:
        select_all();
        break;
      case R.id.menu_deselect_all:
        deselect_all();
        break;
      case R.id.menu_copy:
        if (del_list.size() > 0) {
          // Enters a paste mode only when rows are selected. del_list keeps those rows as the
          // source set.
          currentMode = IN_COPY_PASTE;
          setAdapter();
        } else {
          Toast.makeText(getActivity(), "並沒有選取檔案喔~", Toast.LENGTH_SHORT).show();
        }

        break;
      case R.id.menu_paste:
        break;
      case R.id.menu_move:
        if (del_list.size() > 0) {
          currentMode = IN_MOVE_PASTE;
          setAdapter();
        } else {
          Toast.makeText(getActivity(), "並沒有選取檔案喔~", Toast.LENGTH_SHORT).show();
        }

        break;
      case R.id.menu_refresh:
        refresh();
        break;
      case R.id.menu_help:
        Intent helpActivityIntent = new Intent(getActivity(), Help.class);
        startActivity(helpActivityIntent);
        break;
      case R.id.menu_multi_mode_off:
        resetMultiMode();
        break;
      default:
        Log.d(tag, "default");
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Re-lists the folder without navigating. It reads currentFolder when the background step
   * starts, records no history and leaves currentFolder unchanged. If listing fails, file_list
   * keeps its current entries and the adapter is rebuilt over them.
   */
  class RefreshList extends AsyncTask<String, String, String> {
    ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
    String folderPath = "";

    @Override
    protected void onPreExecute() {
      waitDialog = ProgressDialog.show(getActivity(), "", "讀取中...");
    }

    @Override
    protected String doInBackground(String... arg) {
      folderPath = currentFolder;
      folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");


      if ("".equals(folderPath) || "/".equals(folderPath)) {
        folderPath = "/dav/webdav.php/";
      }

      try {
        temp_list = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
        old_list = file_list;
        file_list = temp_list;
        ResourceFragment.sortByName(file_list);
      } catch (Exception e) {
        Log.w(tag, "read folder failed, " + e.getMessage());
      }

      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      if (waitDialog != null)
        if (waitDialog.isShowing())
          waitDialog.dismiss();

      setAdapter();
    }
  };
}
