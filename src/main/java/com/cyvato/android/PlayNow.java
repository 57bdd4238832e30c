/*
 * Shows the songs of one M3U playlist, sends playback commands to PlayerService through
 * startService intents, and mirrors the service's progress broadcasts in the seek bar, time
 * labels, track title and three animated bars. getSongs parses the playlist file into row maps,
 * points each row at a local copy when one exists (reading its duration), and otherwise queues it
 * for download and records it in the database. In multi-select mode rows are marked in del_list
 * and del_item_no; DeleteTask then removes them, deletes local files that no remaining row uses,
 * and rewrites the playlist file. Mode, playlist path, position and status are static, so the
 * static getSongs, MyReceiver and the listeners all read the same values. onCreate must set
 * playlist_path and playlist_name before the first adapter load.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.PlayerService;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.view.list.CustomListAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public class PlayNow extends Activity {
    /**
     * Read only in getSongs: while it is true, rows without a local file are not added to
     * need_download_list.
     */
    private static boolean downloading;
    /**
     * These three views are static and public; findviews reassigns them whenever the layout is
     * rebuilt, and MyReceiver writes the service's progress into them.
     */
    public static SeekBar seekbarProgress;
    public static TextView elapsed_time, total_time;
    private static final String tag = "PlayNow";

    static ListView playlist = null;
    /**
     * Public and static so that code outside this instance, such as create_playlist through
     * PlayNow.playlist_adapter, can notify it; a new adapter replaces it on each
     * setPlaylistAdapter call.
     */
    public static CustomListAdapter playlist_adapter = null;

    private static final String PLAYLIST_PATH = CyvaToEnv.ABOX_PLAYLIST;

    /**
     * Both come from the starting intent. playlist_path is the M3U file that is parsed and
     * rewritten; playlist_name is appended to ABOX_PLAYLIST to form the folder for local copies
     * and is the key for database records. They are static because getSongs is static.
     */
    private static String playlist_path = "";
    private static String playlist_name = "";

    public static MediaPlayer myMediaPlayer = null;

    /**
     * Commands for CB_modified: its doInBackground acts on SELECT_ALL and DESELECT_ALL, and any
     * other value leaves the rows unchanged.
     */
    private final static int DESELECT_ALL = 0;
    private final static int SELECT_ALL = 1;
    private final static int DELETE_ALL = 2;

    /**
     * IN_NORMAL plays a song on row click; IN_MULTI_SELECT toggles row checkboxes; IN_DELETE is
     * set only by turn_to_delete_mode, and refresh_extra_menu only logs it. The mode is static, so
     * getSongs can choose the default CHECKBOX value from it.
     */
    private final static int IN_NORMAL = 0;
    private final static int IN_DELETE = 1;
    private final static int IN_MULTI_SELECT = 2;
    private static int currentMode = IN_NORMAL;

    /**
     * current_position is the song index that the service last reported for this playlist; it is
     * sent with every command. current_status is the last playback status, taken from the starting
     * intent or from each broadcast.
     */
    private static int current_position = 0;
    private static int current_status = PlayerService.PLAYER_STOP;

    /**
     * Rows whose local file is missing. Each normal-mode getSongs clears and refills it; onResume
     * asks the service for PLAYER_DOWNLOAD while it is non-empty.
     */
    private static ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>();

    /**
     * Path of the playlist that the service reports as playing; getSongs marks a row "playing"
     * only when this equals playlist_path.
     */
    private static String playing_playlist = "";
    /**
     * Set in onCreate only when the intent carries extras; the static getSongs reads its resources
     * for the sync label, so rows without a local file need it to be non-null.
     */
    public static PlayNow playNow = null;

    /**
     * Positions of the selected rows as decimal strings, for example row 3 as "3"; del_songs keeps
     * the rows whose index is not in it.
     */
    private ArrayList<String> del_item_no = new ArrayList<String>();
    private ImageButton homeBtn = null;
    private ImageButton pauseBtn = null;
    private TextView playlist_title = null;
    private ImageButton previousBtn;
    private ImageButton nextBtn;
    private ImageButton sortBtn;
    private ImageButton removeBtn;
    private ImageButton addBtn;
    private ImageButton loopBtn;
    private ImageButton removeExeBtn;
    private ImageButton cancelBtn;

    public boolean resumeOnHomeKey = false;
    public boolean backgroundApplication = false;
    public boolean homeKeyPressed = false;
    public Item.ApplicationSecurity applicarionSecurity = new Item.ApplicationSecurity();

    /**
     * Rows now shown. Each map holds Title, Local_path, Path, CHECKBOX and usually Length;
     * setPlaylistAdapter, super_refresh and update_handler replace it with a fresh getSongs
     * result.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * True while the select-all button reads as deselect all; the row click listener and
     * FileSelectAllClick keep it and the label in step.
     */
    private boolean IS_SELECT_ALL = false;
    /**
     * Selected row maps. contains and remove use HashMap.equals, which compares contents, so two
     * rows with identical entries count as one: removing either removes the first equal map.
     */
    private ArrayList<HashMap<String, Object>> del_list =
            new ArrayList<HashMap<String, Object>>();

    String inputDir = "";
    String inputID = "";
    String inputPassword = "";
    String remoteFileName = "";
    String remoteFileSize = "";
    public String downloadURL = "";
    public String audioString = null;
    private ProgressDialog progressDialog = null;
    private boolean StatusResult = true;
    public String audioTransferedHttp = "";
    private HttpResponse getResponse = null;
    private int sec_percent = 0;
    private String current_play = "";
    private String temp_store = CyvaToEnv.ABOX_PLAYLIST + "temp.mp3";
    private ProgressDialog waitDialog = null;
    /**
     * -1 means no position seen yet; onPause and the seek listener reset it, and MyReceiver copies
     * current_position into it.
     */
    private int previous_position = -1;
    private String current_title = "";
    private String current_download = "";
    private Boolean quit = false;
    MyReceiver receiver = null;
    private SeekBar vol_seek = null;
    /**
     * Mirrors the service's loop_all flag and the stored preference; it decides whether the last
     * song stops playback and which loop icon is shown.
     */
    private boolean looping = false;
    private int isConnect_time;
    private boolean asking = false;
    /**
     * True while a background getSongs is running, so that further broadcasts do not start another
     * one; update_handler clears it.
     */
    private boolean updating = false;

    private AudioManager mAudioManager;

    private ImageView hint = null;
    /**
     * Created as a field, so it belongs to the thread that builds the activity; the playlist focus
     * listener posts to it.
     */
    private Handler focus_alternate_handler = new Handler();
    private ImageButton multiBtn = null;
    private ImageButton prevBtnEX = null;
    private ImageButton nextBtnEX = null;
    private ImageButton playBtn = null;
    private TextView track_title = null;
    private ImageButton backBtn = null;

    private PopupWindow popup = null;
    private int max_vol = 0;
    private int current_vol = 0;

    private ImageView bar1 = null;
    private ImageView bar2 = null;
    private ImageView bar3 = null;

    /**
     * Whether the bar animations are running, so that MyReceiver starts or stops them only when
     * the playback status crosses into or out of PLAYER_PLAY.
     */
    boolean anime_status = false;

    private Button addSongBtn = null;

    /**
     * Opens the analytics session that onStop closes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Extras are read before findviews and setPlaylistAdapter because getSongs needs
     * playlist_path, playlist_name and playNow. Without extras it asks for the Playlists screen
     * and finishes.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.playnow);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playnow_title);

        /* cook the playlist info */
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            playNow = this;
            playlist_path = bundle.getString("playlist_path");
            Log.v(tag, "播放清單位置= " + playlist_path);
            playlist_name = bundle.getString("playlist_name");
            Log.v(tag, "播放清單名稱= " + playlist_name);
            // Bundle.getInt returns 0 for a missing key, so a missing current_status is taken as
            // 0; only an explicit -1 keeps the previous static status.
            if (bundle.getInt("current_status") != -1) {
                current_status = bundle.getInt("current_status");
            }
        } else {
            ViewManager.unRegister(this);
            startActivity(new Intent(this, Playlists.class));
            finish();
        }
        // findviews must run first because init uses vol_seek and the listeners use the found
        // views; reg creates the receiver that later re-registrations reuse.
        findviews();
        init();
        reg();

        playlist_title.setText(playlist_name);
        setPlaylistAdapter();

        ViewManager.register(this);
        homeKeyPressed = false;
        onAttachedToWindow();

        setlistener();

        // One static player shared by all instances; it is created only the first time.
        if (myMediaPlayer == null) {
            myMediaPlayer = new MediaPlayer();
        }
    }

    /**
     * Runs again after setContentView in onConfigurationChanged, so every field, the static view
     * fields included, points at the current layout.
     */
    private void findviews() {
        playlist = (ListView) findViewById(R.id.PlaylistView);
        homeBtn = (ImageButton) findViewById(R.id.HomeButton);
        elapsed_time = (TextView) findViewById(R.id.elapsed_time);
        total_time = (TextView) findViewById(R.id.total_time);
        seekbarProgress = (SeekBar) findViewById(R.id.SeekBarProgress);
        playlist_title = (TextView) findViewById(R.id.PlaynowTitleLabel);
        previousBtn = (ImageButton) findViewById(R.id.previousBtn);
        nextBtn = (ImageButton) findViewById(R.id.nextBtn);
        addBtn = (ImageButton) findViewById(R.id.add_button);
        loopBtn = (ImageButton) findViewById(R.id.loop_button);
        hint = (ImageView) findViewById(R.id.playnow_hint);
        multiBtn = (ImageButton) findViewById(R.id.multiBtn);
        prevBtnEX = (ImageButton) findViewById(R.id.prevBtnEX);
        nextBtnEX = (ImageButton) findViewById(R.id.nextBtnEX);
        playBtn = (ImageButton) findViewById(R.id.playBtn);
        track_title = (TextView) findViewById(R.id.track_title);
        vol_seek = (SeekBar) findViewById(R.id.vol_seekbar);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        bar1 = (ImageView) findViewById(R.id.bar1);
        bar2 = (ImageView) findViewById(R.id.bar2);
        bar3 = (ImageView) findViewById(R.id.bar3);
        addSongBtn = (Button) findViewById(R.id.addSongBtn);

        file_process = (Button) findViewById(R.id.file_process);
        file_add = (Button) findViewById(R.id.file_add);
        file_select_all = (Button) findViewById(R.id.file_select_all);
        extra_menu_layout = (LinearLayout) findViewById(R.id.extra_menu_layout);
        file_ok = (Button) findViewById(R.id.file_ok);
        file_cancel = (Button) findViewById(R.id.file_cancel);
        extra_menu_select_layout = (LinearLayout) findViewById(R.id.extra_menu_select_layout);
        refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
        sortBtn = (ImageButton) findViewById(R.id.sortBtn);
    }

    /**
     * The volume bar's range runs from 0 to the music stream's maximum, and its start position is
     * the current stream volume, so bar progress equals stream volume.
     */
    private void init() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);//calling media service
        max_vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//the max of volume value
        Log.d(tag, "max vol = " + max_vol);
        vol_seek.setMax(max_vol);
        current_vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//get the current value of volume
        vol_seek.setProgress(current_vol);//set progress
    }

    /**
     * Registers all handlers on the views that findviews found; it must run again whenever those
     * views are rebuilt.
     */
    private void setlistener() {

        homeBtn.setOnFocusChangeListener(homeBtnFocusListener);
        previousBtn.setOnFocusChangeListener(previousBtnFocusListener);
        nextBtn.setOnFocusChangeListener(nextBtnFocusListener);
        multiBtn.setOnFocusChangeListener(multiBtnFocusListener);

        // Whenever the list gains focus, selection jumps to row 0; posting at the front of the
        // queue makes this run before other pending messages.
        playlist.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                        public void run() {
                            playlist.setSelection(0);
                        }
                    });
                }
            }
        });


        playlist.setOnItemClickListener(listViewOnItemClickListener);
        homeBtn.setOnClickListener(homeBtnItemClickListener);
        multiBtn.setOnClickListener(multiBtnClickListener);
        playBtn.setOnClickListener(playBtnClickListener);
        vol_seek.setOnSeekBarChangeListener(volSeekChangeListener);
        nextBtnEX.setOnClickListener(nextBtnEXClickListener);
        prevBtnEX.setOnClickListener(prevBtnEXClickListener);
        addSongBtn.setOnClickListener(addBtnClickListener);
        loopBtn.setOnClickListener(loopBtnClickListener);
        backBtn.setOnClickListener(backBtnListener);
        seekbarProgress.setOnSeekBarChangeListener(seekbarChange);
        seekbarProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_color));


        file_process.setOnClickListener(FileProcessClick);
        file_select_all.setOnClickListener(FileSelectAllClick);
        refreshBtn.setOnClickListener(refreshBtnClick);
        sortBtn.setOnClickListener(sortBtnClickListener);
    }

    /* select all files */
    private void select_all() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).remove("CHECKBOX");
            list.get(i).put("CHECKBOX", "selected");
            if (!del_list.contains(list.get(i))) {
                del_list.add(list.get(i));
            }
            if (!del_item_no.contains("" + i)) {
                del_item_no.add("" + i);
            }
        }
        playlist_adapter.notifyDataSetChanged();
    }

    /* deselect all files */
    private void deselect_all() {
        for (HashMap<String, Object> res : list) {
            if (del_list.contains(res)) {
                del_list.remove(res);
            }
            res.remove("CHECKBOX");
            res.put("CHECKBOX", "");
        }
        del_item_no.clear();
        playlist_adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation: confirm runs DeleteTask on the thread pool; cancel only shows a toast
     * and keeps the selection.
     */
    private void showOptionMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.delete_song_title));
        builder.setMessage(getResources().getString(R.string.alert_dialog_delete_msg));
        builder.setPositiveButton(
                getResources().getString(R.string.alert_dialog_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                        DeleteTask task = new DeleteTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "");
                    }
                });
        builder.setNegativeButton(
                getResources().getString(
                        R.string.alert_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                        Toast.makeText(
                                PlayNow.this,
                                getResources().getString(
                                        R.string.alert_dialog_cancel),
                                Toast.LENGTH_SHORT).show();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * onPreExecute shows a dialog that cannot be cancelled on the UI thread; del_songs then runs
     * off it; onPostExecute returns to normal mode, reloads rows from the rewritten file and
     * updates the extra menu.
     */
    class DeleteTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            waitDialog = ProgressDialog.show(PlayNow.this, "",
                    getResources().getString(R.string.saving_playlist),
                    true, false);
        }

        @Override
        protected String doInBackground(final String... params) {
            del_songs();
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            waitDialog.dismiss();
            currentMode = PlayNow.IN_NORMAL;
            setPlaylistAdapter();
            refresh();
            refresh_extra_menu();
        }
    }

    class SendTask extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

        @Override
        protected String doInBackground(
                final ArrayList<HashMap<String, Object>>... params) {
            return null;
        }

    }

    /**
     * Sets every row's CHECKBOX in the background and leaves del_list holding all rows
     * (SELECT_ALL) or none (DESELECT_ALL); unlike select_all it leaves del_item_no unchanged. The
     * adapter is notified on the UI thread afterwards.
     */
    class CB_modified extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(final Integer... params) {
            if (params[0] == SELECT_ALL) {
                for (HashMap<String, Object> selectedRes : list) {
                    selectedRes.remove("CHECKBOX");
                    selectedRes.put("CHECKBOX", "selected");
                    del_list.clear();
                    del_list.addAll(list);
                }
            } else if (params[0] == DESELECT_ALL) {
                for (HashMap<String, Object> selectedRes : list) {
                    selectedRes.remove("CHECKBOX");
                    selectedRes.put("CHECKBOX", "");
                    del_list.clear();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            playlist_adapter.notifyDataSetChanged();
        }

    }

    /**
     * In normal mode a click asks the service to play that row; in multi-select it toggles the row
     * in del_list and del_item_no. When playing, a stop command is sent first in either mode.
     */
    private AdapterView.OnItemClickListener listViewOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(
                        final AdapterView<?> parent,
                        final View view,
                        final int position, final long id) {
                    // isCompleted means MyReceiver unregistered the receiver after the last song,
                    // so it is registered again before a new song starts.
                    if (isCompleted && currentMode == IN_NORMAL) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.intent.action.progress-cyvato");
                        registerReceiver(receiver, filter);
                        isCompleted = false;
                    }
                    if (current_status == PlayerService.PLAYER_PLAY) {
                        command_sender(PlayerService.PLAYER_STOP);
                    }
                    HashMap<String, Object> selectedRes =
                            (HashMap<String, Object>) parent.getAdapter()
                                    .getItem(position);
                    if (currentMode == IN_NORMAL) {
                        Log.d(tag, "目前點擊到的位置= " + position);
                        Intent intent = new Intent();
                        intent.putExtra("cmd", PlayerService.PLAYER_PLAY);
                        intent.putExtra("playlist_name", playlist_name);
                        intent.putExtra("playlist_path", playlist_path);
                        intent.putExtra("song_index", position);
                        intent.setClass(PlayNow.this, PlayerService.class);
                        startService(intent);
                    } else if (currentMode == IN_MULTI_SELECT) {
                        // The index is passed as a String, so remove(Object) is used and not
                        // remove(int index); for position 4 it removes the entry "4".
                        if ("selected".equals(selectedRes.get("CHECKBOX"))) {
                            if (del_list.contains(selectedRes)) {
                                del_list.remove(selectedRes);
                                Log.v(tag, "del " + selectedRes.get("Title"));
                            }
                            selectedRes.remove("CHECKBOX");
                            selectedRes.put("CHECKBOX", "");
                            del_item_no.remove("" + position);
                        } else {
                            selectedRes.remove("CHECKBOX");
                            selectedRes.put("CHECKBOX", "selected");
                            if (!del_list.contains(selectedRes)) {
                                del_list.add(selectedRes);
                                Log.v(tag, "add " + selectedRes.get("Title"));
                            }
                            del_item_no.add("" + position);
                        }
                        // Keeps the select-all label in step: with 5 rows, selecting the fifth
                        // makes both sizes 5 and the label switches to deselect all.
                        if (del_list.size() == list.size()) {
                            IS_SELECT_ALL = true;
                            file_select_all.setText(getString(R.string.file_deselect_all_text));
                        } else {
                            IS_SELECT_ALL = false;
                            file_select_all.setText(getString(R.string.file_select_all_text));
                        }
                        playlist_adapter.notifyDataSetChanged();
                    }
                }
            };


    private Button file_process = null;

    private Button file_add = null;

    /**
     * Button for check all checkboxes.
     */
    private Button file_select_all = null;

    private Button file_ok = null;

    private Button file_cancel = null;

    /**
     * The multi-select bar; refresh_extra_menu sets its visibility from currentMode.
     */
    private LinearLayout extra_menu_layout = null;

    private LinearLayout extra_menu_select_layout = null;

    private ImageButton refreshBtn = null;

    /**
     * Leaves multi-select and reloads the rows from the playlist file; refresh then hands the
     * adapter the same list and redraws.
     */
    private View.OnClickListener refreshBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentMode = IN_NORMAL;
            multiBtn.setSelected(false);
            setPlaylistAdapter();
            refresh();
            refresh_extra_menu();//multi-menu dissapear
        }
    };


    /**
     * Toggles between selecting and deselecting every row and updates the flag and label to match.
     */
    private View.OnClickListener FileSelectAllClick = new View.OnClickListener() {
        public void onClick(
                final android.view.View v) {
            if (IS_SELECT_ALL) {
                deselect_all();
                IS_SELECT_ALL = false;
                file_select_all.setText(getString(R.string.file_select_all_text));
            } else {
                select_all();
                IS_SELECT_ALL = true;
                file_select_all.setText(getString(R.string.file_deselect_all_text));
            }
        }
    };

    /**
     * Logs the selected titles, then warns if nothing is selected or asks for delete confirmation.
     */
    private View.OnClickListener FileProcessClick = new View.OnClickListener() {
        public void onClick(
                final android.view.View v) {
            Log.d(tag, "---");
            for (HashMap<String, Object> res : del_list) {
                Log.v(tag, "" + res.get("Title"));
            }
            Log.d(tag, "---");
            if (del_list.size() == 0) {
                Toast.makeText(getApplicationContext(), R.string.file_select_nothing,
                        Toast.LENGTH_SHORT).show();
            } else {
                showOptionMenu();
            }
        }
    };


    /**
     * The drawable must be an AnimationDrawable, otherwise the cast throws ClassCastException.
     */
    private void animate(Object drawable, boolean status) {
        AnimationDrawable anim = (AnimationDrawable) drawable;
        if (status) {
            anim.start();
        } else {
            anim.stop();
        }
    }

    /**
     * Each call makes a new receiver for the "android.intent.action.progress-cyvato" action;
     * onResume calls it again only after onPause has nulled the receiver.
     */
    private void reg() {
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.progress-cyvato");
        registerReceiver(receiver, filter);
        Log.v(tag, "註冊監聽器");
    }

    /**
     * Set when the last song of this playlist ends without looping and the receiver is
     * unregistered; cleared by a normal-mode row click and by the play button when it sends
     * PLAYER_PLAY.
     */
    private boolean isCompleted = false;

    /**
     * Handles each progress broadcast: updates seek bar and time labels, takes status, loop flag,
     * playlist and title, tracks the playing row, stops after the last song, drives the bar
     * animation, and reloads or asks about downloading on request.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int progress = bundle.getInt("progress");
            int pass = bundle.getInt("elapsed_time");
            int total = bundle.getInt("total_time");
            // The bar's maximum is the total time in milliseconds, so its progress and the
            // seek_time sent later are milliseconds too.
            seekbarProgress.setMax(total);
            seekbarProgress.setProgress(pass);

            int temp_time = 0;
            String temp = null;
            /* set time for elapsed time */
            temp_time = pass / 1000;
            if (temp_time % 60 < 10) {
                temp = "" + temp_time / 60 + ":0" + temp_time % 60;
            } else {
                temp = "" + temp_time / 60 + ":" + temp_time % 60;
            }
            elapsed_time.setText(temp);

            /* set time for total time */
            temp_time = total / 1000;
            if (temp_time % 60 < 10) {
                temp = "" + temp_time / 60 + ":0" + temp_time % 60;
            } else {
                temp = "" + temp_time / 60 + ":" + temp_time % 60;
            }
            total_time.setText(temp);

            /* set the current status */
            current_status = bundle.getInt("playback_status");
            looping = bundle.getBoolean("loop_all");
            String path = bundle.getString("playlist_path");

            playing_playlist = bundle.getString("playlist_path");

            current_title = bundle.getString("song_title");
            track_title.setText(current_title);

            /* same playlist */
            if (playlist_path.equals(path)) {
                current_position = bundle.getInt("song_index");

                try {
                    // Rows marked by getSongs hold the interned literal "playing", and
                    // String.toString returns the same object, so this reference test is true for
                    // them. When the reported row is not yet marked, the rows are reloaded so the
                    // mark moves. An index past the list or a missing CHECKBOX throws, which the
                    // catch below logs.
                    if (list.get(current_position).get("CHECKBOX").toString() != "playing") {
                        if (!updating) {
                            if (currentMode == IN_NORMAL && current_status == PlayerService.PLAYER_PLAY) {

                                updating = true;
                                // getSongs parses the file and prepares a MediaPlayer for each
                                // local file, so it runs on a worker thread; the rows return
                                // through update_handler, which replaces list on the UI thread and
                                // clears updating.
                                new Thread(new Runnable() {

                                    public void run() {
                                        updating = true;
                                        Log.v(tag, "run getsong");
                                        ArrayList<HashMap<String, Object>> songs = getSongs();
                                        Message m = new Message();
                                        Bundle data = new Bundle();
                                        m.setData(data);
                                        m.obj = songs;
                                        update_handler.sendMessage(m);
                                    }
                                }).start();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(tag, "checking song_index failed " + e.getMessage());
                }
                if (current_position != previous_position) {
                    previous_position = current_position;
                }
            }

            Log.i("AAA", "current status: " + current_status);
            Log.i("AAA", "current position: " + current_position);
            Log.i("AAA", "list size: " + list.size());
            Log.i("AAA", "pass: " + pass + " total: " + total);

            // Stops at the end of the last row: with 10 rows, current_position 9, total 180000 and
            // pass 179600, 400 ms remain, which is under 500, so unless looping the labels reset,
            // PLAYER_ENDPLAY is sent and the row is marked "gone". With an empty list the last
            // index is -1.
            if (current_position == list.size() - 1 && (total - pass) < 500 && !looping) {
                Log.i("AAA", "最後一首歌且不循環，停下來");

                elapsed_time.setText("0:00");
                total_time.setText("0:00");
                track_title.setText("");
                current_status = PlayerService.PLAYER_ENDPLAY;
                command_sender(current_status);
                list.get(current_position).remove("CHECKBOX");
                list.get(current_position).put("CHECKBOX", "gone");
                playlist_adapter.notifyDataSetChanged();

                playBtn.setImageResource(R.drawable.playback_play_mini_selector);
                isCompleted = true;
                // After the last song the receiver is unregistered and isCompleted is set. The row
                // click listener and the play button re-register it, and onPause catches the
                // IllegalArgumentException that unregistering a receiver that is not registered
                // throws.
                unregisterReceiver(receiver);
            }

            // Starts all three bar animations on entering PLAYER_PLAY and stops them on any other
            // status; anime_status prevents repeated calls.
            if (current_status == PlayerService.PLAYER_PLAY) {
                if (anime_status == false) {
                    anime_status = true;
                    Drawable bg1 = bar1.getBackground();
                    Drawable bg2 = bar2.getBackground();
                    Drawable bg3 = bar3.getBackground();
                    animate(bg1, anime_status);
                    animate(bg2, anime_status);
                    animate(bg3, anime_status);
                }
            } else {
                if (anime_status) {
                    anime_status = false;
                    Drawable bg1 = bar1.getBackground();
                    Drawable bg2 = bar2.getBackground();
                    Drawable bg3 = bar3.getBackground();
                    animate(bg1, anime_status);
                    animate(bg2, anime_status);
                    animate(bg3, anime_status);
                }
            }
            // The service requests a full reload, which super_refresh does synchronously on the UI
            // thread.
            if (bundle.getBoolean("update")) {
                super_refresh();
            }

            // The service asks whether it may download; the dialog answers with
            // PLAYER_ALLOW_DOWNLOAD or PLAYER_DENY_DOWNLOAD.
            asking = bundle.getBoolean("asking");
            if (asking) {
                downloadConfirm();
                asking = false;
            }
        }
    }

    private void downloadConfirm() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.transmission_alert_label)
                .setMessage(R.string.transmission_alert_txt)
                .setPositiveButton(R.string.transmission_alert_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                command_sender(PlayerService.PLAYER_ALLOW_DOWNLOAD);
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                command_sender(PlayerService.PLAYER_DENY_DOWNLOAD);
                            }
                        }).show();
    }

    /**
     * True only when the active network is TYPE_MOBILE. Wi-Fi and other types give false, and so
     * does no active network: the null network info makes getType throw, which the catch turns
     * into false.
     */
    public boolean connectionIs3G() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        boolean result = false;

        try {
            int netType = activeNetworkInfo.getType();

            if (netType == ConnectivityManager.TYPE_WIFI) {
                result = false;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            Log.v(tag, "取得連線類型失敗" + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Reloads rows from the playlist file on the UI thread, shows the hint when there are none,
     * and binds a new adapter that maps the row keys in Item.PlaylistItem.ITEMS to the title,
     * length and checkbox views.
     */
    private void setPlaylistAdapter() {
        Log.v(tag, "setplaylistadapter getsong");
        list = getSongs();

        if (list.size() == 0) {
            hint.setVisibility(View.VISIBLE);
        } else {
            hint.setVisibility(View.GONE);
        }
        playlist_adapter = new CustomListAdapter(this, list, R.layout.playlist_item,
                Item.PlaylistItem.ITEMS, new int[] {R.id.song_title, R.id.song_length,
                R.id.CheckBox1});

        playlist.setAdapter(playlist_adapter);
    }

    /**
     * Same reload and binding as setPlaylistAdapter without the hint; currentMode must already be
     * set so that getSongs picks the matching CHECKBOX default.
     */
    private void setMultiPlaylistAdapter() {
        Log.v(tag, "setmultiplaylist getsong");
        list = getSongs();
        playlist_adapter = new CustomListAdapter(this, list, R.layout.playlist_item,
                Item.PlaylistItem.ITEMS, new int[] {R.id.song_title, R.id.song_length,
                R.id.CheckBox1});

        playlist.setAdapter(playlist_adapter);
    }

    /**
     * Builds one row per playlist entry with a non-empty name. The return in finally hands back
     * the rows built before any exception and discards that exception, so a missing or unreadable
     * file gives an empty or partial list. The CHECKBOX default is "gone" in normal mode and ""
     * otherwise.
     */
    @SuppressWarnings("finally")
    public static ArrayList<HashMap<String, Object>> getSongs() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        String content = "";
        try {
            // Only normal mode rebuilds the download queue; multi-select loads leave it unchanged.
            if (currentMode == IN_NORMAL) {
                content = "gone";
                need_download_list.clear();
            } else if (currentMode == IN_MULTI_SELECT) {
                content = "";
            }

            Log.v(tag, playlist_path);
            M3Uparser mp = new M3Uparser();

            M3Uparser.M3UHolder mh = mp.parseFile(new File(playlist_path));
            for (int i = 0; i < mh.getSize(); i++) {
                String title = mh.getName(i);
                String url = mh.getUrl(i);
                HashMap<String, Object> selectedRes = new HashMap<String, Object>();
                if (!"".equals(title)) {
                    // Drops everything from the last newline on: "Song A\nextra" becomes "Song A".
                    int index = title.lastIndexOf("\n");
                    if (index != -1) {
                        title = title.substring(0, index);
                    }
                    selectedRes.put("Title", title);

                    // The local copy lives under ABOX_PLAYLIST + playlist name, with the same
                    // relative path as on the server. For example, CYVATO_URL + "a/b.mp3" maps to
                    // ABOX_PLAYLIST + playlist_name + "a/b.mp3".
                    String scout =
                            url.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
                    Log.w(tag, "scout= " + scout);
                    File file = new File(scout);
                    if (file.exists()) { // 如果已經有存過在本機的音樂檔
                        Log.w(tag, "exist");
                        selectedRes.put("Local_path", scout);
                        // A short-lived MediaPlayer per local file reads its duration; it is
                        // released on success and on failure, and the stream is closed once
                        // setDataSource returns.
                        MediaPlayer player = new MediaPlayer();
                        try {//try to read its length
                            File target = new File(scout);
                            FileInputStream input = new FileInputStream(target);
                            try {
                                player.setDataSource(input.getFD());
                            } finally {
                                input.close();
                            }
                            player.prepare();
                            // For example 245000 ms gives 245 s and "4:05". If preparing fails,
                            // the row has no Length entry.
                            int sec = player.getDuration() / 1000;// get the duration of the music
                            Log.w(tag, "duration= " + sec);
                            String show;
                            if ((sec % 60) < 10) {
                                show = (sec / 60) + ":0" + (sec % 60);
                            } else {
                                show = (sec / 60) + ":" + (sec % 60);
                            }
                            selectedRes.put("Length", show);
                            player.reset();
                            player.release();
                        } catch (Exception e) {
                            Log.d(tag, "Async get length failed.");
                            Log.d(tag, "error: " + e.getMessage());
                            player.release();
                        }
                    } else {
                        // not exist,then use the original path
                        selectedRes.put("Local_path", url);
                        // Without a local copy the row plays from its URL and shows the sync
                        // label; this reads playNow's resources, so playNow must be set.
                        selectedRes.put("Length", playNow.getResources().getString(R.string
                                .synchronization));//need to sync
                        if (currentMode == IN_NORMAL) {
                            if (!downloading) {
                                need_download_list.add(selectedRes);//add into download list
                            }
                            String song_path = url;
                            try {
                                // Keeps the URL up to and including its last '3':
                                // ".../a/b.mp3?x=1" becomes ".../a/b.mp3". With no '3',
                                // lastIndexOf gives -1 and the result is "". A database record
                                // (playlist, local path, URL) is added only if the search finds
                                // none.
                                song_path = song_path.substring(0, song_path.lastIndexOf("3") + 1);
                                if (
                                        !DataBaseHelper.getInstance().searchPlaylistTable(playlist_name,
                                                song_path)) {
                                    DataBaseHelper.getInstance().addPlaylistDownload(playlist_name,
                                            scout, song_path);
                                }
                            } catch (Exception e) {
                                Log.w(tag, "searching failed : " + e.getMessage());
                            }
                        }
                    }
                    selectedRes.put("Path", url);
                    // The playing mark needs all four: the row index equals current_position,
                    // normal mode, status PLAYER_PLAY, and the service's playlist equals this one.
                    if (i == current_position && currentMode == IN_NORMAL
                            && current_status == PlayerService.PLAYER_PLAY
                            && playing_playlist.equals(playlist_path)) {
                        selectedRes.put("CHECKBOX", "playing");
                        Log.d(tag, "目前正在播放 " + current_position + " "
                                + selectedRes.get("Title"));
                    } else {
                        selectedRes.put("CHECKBOX", content);
                    }
                    list.add(selectedRes);
                }
            }
        } catch (Exception e) {
        } finally {
            return list;
        }
    }

    /**
     * Sorts the given list in place with the display-name comparator; nothing is returned.
     */
    public static void sortByName(final ArrayList<HashMap<String, Object>> list) {
        Comparator<HashMap<String, Object>> comparator = new FileInfoListComparator.SortByDisplayName();
        Collections.sort(list, comparator);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater();
        return true;
    }


    /**
     * Stops playback, then opens ResourceList with this playlist's name and path and "from" set to
     * "PlayNow", and closes this screen.
     */
    private void add_songs() {
        if (current_status == PlayerService.PLAYER_PLAY) {
            command_sender(PlayerService.PLAYER_STOP);
        }

        Bundle bundle = new Bundle();
        bundle.putString("from", "PlayNow");
        bundle.putString("playlist_name", playlist_name);
        bundle.putString("playlist_path", playlist_path);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, ResourceList.class);
        ViewManager.unRegister(this);
        startActivity(intent);
        finish();
    }

    /**
     * The mode is set before the adapter reload because getSongs reads it for the default CHECKBOX
     * value.
     */
    private void turn_to_delete_mode() {
        command_sender(PlayerService.PLAYER_STOP);
        currentMode = IN_DELETE;
        setMultiPlaylistAdapter();
        multiBtn.setSelected(false);
    }

    private void turn_to_multi_mode() {
        command_sender(PlayerService.PLAYER_STOP);
        currentMode = IN_MULTI_SELECT;
        setMultiPlaylistAdapter();
        multiBtn.setSelected(false);
    }

    /**
     * payload is the same object as list, so payload.remove also changes the shown rows. Survivors
     * come from del_item_no: with 4 rows and selected "1" and "3", rows 0 and 2 survive. Each
     * selected row loses its database record, and its local file, derived from Path, is deleted
     * only if no survivor has the same trimmed Local_path, so a song listed twice keeps its file
     * while one copy remains.
     */
    private void del_songs() {
        ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
        payload = list;
        ArrayList<HashMap<String, Object>> still_alive =
                new ArrayList<HashMap<String, Object>>();
        for (
                int i = 0
                ; i < payload.size()
                ; i++) {
            if (!del_item_no.contains("" + i)) {
                still_alive.add(payload.get(i));
            }
        }
        for (
                HashMap<String, Object> temp : del_list) {
            try {
                payload.remove(temp);
                DataBaseHelper.getInstance().RemoveFromPlaylistTable(playlist_name,
                        temp.get("Path").toString());

                String path = temp.get("Path") + "";
                path =
                        path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
                boolean hasSong = false;
                for (
                        int i = 0
                        ; i < still_alive.size()
                        ; i++) {
                    if (temp.get("Local_path")
                            .toString().trim().equals(still_alive.get(i).get("Local_path")
                                    .toString().trim())) {
                        hasSong = true;
                    }
                }

                File target = new File(path);
                if (hasSong == false) {
                    if (target.exists()) {
                        target.delete();
                    }
                }
            } catch (Exception e) {
                Log.v(tag, "error: " + e.getMessage());
            }
        }

        String filePath = playlist_path;
        try {
            String charset = "UTF-8";
            int buffer_size = 8192;

            // The whole playlist file is rewritten from the survivors. Each one becomes
            // "#EXTINF:-1, <Title>" and then its Path, the portal URL that adding a song writes;
            // -1 is the M3U value for an unknown length.
            String RawData = "#EXTM3U\n";
            Log.v(tag, "=========剩餘音樂=========");
            for (HashMap<String, Object> test : still_alive) {
                String title = test.get("Title").toString();
                int index = title.lastIndexOf("\n");
                if (index != -1) {
                    title = title.substring(0, index - 1);
                }

                Log.d(tag, "title= " + test.get("Title"));
                Log.i(tag, "loca_path= " + test.get("Local_path"));
                Log.w(tag, "path= " + test.get("Path"));
                RawData += "#EXTINF:-1, " + test.get("Title") + "\n";
                RawData += test.get("Path") + "\n";
            }
            Log.v(tag, "=========||||||=========");
            // FileOutputStream truncates the existing playlist file, so it then holds only the
            // header and the survivors.
            FileOutputStream out = new FileOutputStream(filePath);
            OutputStreamWriter osw = new OutputStreamWriter(out, charset);
            BufferedWriter bw = new BufferedWriter(osw, buffer_size);
            try {
                out.write(RawData.getBytes());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.w(tag, "" + e.getMessage());
        }
    }



    /**
     * Stops playback if it is playing or paused, then opens SortMusicView for this playlist and
     * closes this screen.
     */
    private void sort() {
        if (current_status == PlayerService.PLAYER_PLAY || current_status == PlayerService.PLAYER_PAUSE) {
            command_sender(PlayerService.PLAYER_STOP);
        }
        playBtn.setImageResource(R.drawable.playback_play_mini_selector);
        Bundle bundle = new Bundle();
        bundle.putString("from", "PlayNow");
        bundle.putString("playlist_name", playlist_name);
        bundle.putString("playlist_path", playlist_path);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, SortMusicView.class);
        ViewManager.unRegister(this);
        startActivity(intent);
        finish();
    }

    /**
     * Prompts for a name in a dialog that cannot be cancelled; OK shows the typed text as a toast,
     * hides the keyboard and redraws the list, while Cancel only hides the keyboard.
     */
    public void create_playlist() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.new_playlist_title));
        final EditText editText = new EditText(this);
        editText.setText("");
        alert.setView(editText);

        alert.setMessage(getResources().getString(R.string.new_playlist_view));
        alert.setCancelable(false);

        final DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(
                    final DialogInterface dialog,
                    final int which) {
                Toast.makeText(
                        PlayNow.this.getApplication(),
                        editText.getText(),
                        Toast.LENGTH_SHORT).show();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                PlayNow.playlist_adapter.notifyDataSetChanged();
            }
        };
        final DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
            public void onClick(
                    final DialogInterface dialog,
                    final int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        };
        alert.setPositiveButton("確定", OkClick);

        alert.setNegativeButton("取消", CancelClick);

        alert.show();
    }

    /**
     * Saves the loop flag before unregistering; failures outside the inner catch, such as from
     * save_record, are logged and not rethrown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        previous_position = -1;
        quit = true;
        try {
            save_record();
            // The receiver may already be unregistered (see the end-of-playlist branch in
            // MyReceiver). Only a receiver that was unregistered here is nulled, so onResume calls
            // reg() again; otherwise the row click listener and the play button register it.
            try {
                unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
                Log.v(tag, "receiver not registered");
            }
        } catch (Exception e) {
            Log.w(tag, "取消註冊失敗" + e.getMessage());
            Log.w(tag, "error : " + e.getMessage());
        }
    }

    /**
     * Closes the analytics session that onStart opened.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Home opens the launcher. Back first dismisses the wait dialog, then either leaves
     * multi-select or returns to Playlists, passing this playlist as the last one used. Both keys
     * return true, which consumes them; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_HOME) {

            homeKeyPressed = true;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }

            if (currentMode == IN_MULTI_SELECT) {
                currentMode = IN_NORMAL;
                setPlaylistAdapter();
                refresh();
                refresh_extra_menu();
            } else {
                ViewManager.unRegister(this);
                Bundle bundle = new Bundle();
                bundle.putString("last_time_playlist_path", playlist_path);
                bundle.putString("last_time_playlist_name", playlist_name);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(this, Playlists.class);
                startActivity(intent);
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * The extra menu's visibility follows the mode: one value for normal mode and another for
     * multi-select, while IN_DELETE is only logged.
     */
    private void refresh_extra_menu() {
        if (currentMode == IN_NORMAL) {
            extra_menu_layout.setVisibility(8);
        } else if (currentMode == IN_MULTI_SELECT) {
            extra_menu_layout.setVisibility(0);
        } else {//delete mode(not implemented)
            Log.i(tag, "cant handle, currentMode = " + currentMode);
        }
    }

    /**
     * Restores the loop flag and its icon, re-registers the receiver if onPause nulled it, and
     * asks for downloads when the last normal-mode load found missing files.
     */
    @Override
    protected void onResume() {
        super.onResume();
        /* read loop/unloop from preferences */

        Log.i(tag, "onResume");

        try {
            restore_record();
            if (looping) {
                loopBtn.setImageResource(R.drawable.playback_loop_all_selector);
            } else {
                loopBtn.setImageResource(R.drawable.playback_loop_off_selector);
            }
        } catch (Exception e) {
            Log.w(tag, "讀取偏好設定失敗, " + e.getMessage());
        }
        if (receiver == null) {
            reg();
        }
        if (need_download_list.size() > 0) {
            command_sender(PlayerService.PLAYER_DOWNLOAD);
        }
    }

    /**
     * Redraws from the current list without reading the file again, so it shows in-memory changes
     * such as deleted rows.
     */
    private void refresh() {
        playlist_adapter.reset(list);
        playlist_adapter.notifyDataSetChanged();
    }

    /**
     * Reads the playlist file again on the UI thread and redraws, so local copies and the playing
     * mark are current.
     */
    private void super_refresh() {
        Log.v(tag, "super refresh getsong");
        list = getSongs();
        playlist_adapter.reset(list);
        playlist_adapter.notifyDataSetChanged();
    }

    /**
     * Built while the activity is constructed, so handleMessage runs on that thread; it takes the
     * rows from the message's obj and clears updating to allow the next background reload.
     */
    private Handler update_handler = new Handler() {
        public void handleMessage(android.os.Message data) {
            list = (ArrayList<HashMap<String, Object>>) data.obj;
            playlist_adapter.reset(list);
            playlist_adapter.notifyDataSetChanged();
            updating = false;
        }

    };


    /**
     * Every command carries the playlist name, path and current_position, whatever the command is.
     */
    private void command_sender(int cmd) {
        Intent intent = new Intent();
        intent.putExtra("cmd", cmd);
        intent.putExtra("playlist_name", playlist_name);
        intent.putExtra("playlist_path", playlist_path);
        intent.putExtra("song_index", current_position);
        intent.setClass(this, PlayerService.class);
        startService(intent);
    }


    private OnSeekBarChangeListener seekbarChange = new SeekBar.OnSeekBarChangeListener() {

        // On release, sends the bar position (milliseconds, since the maximum is the track length)
        // as seek_time, then reloads the rows so the playing mark is current.
        public void onStopTrackingTouch(final SeekBar seekBar) {
            previous_position = -1;
            int seek_time = seekbarProgress.getProgress();
            Intent intent = new Intent();
            intent.putExtra("cmd", PlayerService.PLAYER_SEEK);
            intent.putExtra("playlist_name", playlist_name);
            intent.putExtra("playlist_path", playlist_path);
            intent.putExtra("song_index", current_position);
            intent.putExtra("seek_time", seek_time);
            intent.setClass(PlayNow.this, PlayerService.class);
            startService(intent);
            super_refresh();
        }

        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        // Called for broadcast updates as well as drags; while playing in normal mode it keeps the
        // pause icon (unless the button has focus) and the loop icon in step with looping.
        public void onProgressChanged(final SeekBar seekBar, final int progress,
                                      final boolean fromUser) {
            if (current_status == PlayerService.PLAYER_PLAY && currentMode == IN_NORMAL) {
                if (!playBtn.isFocused()) {
                    playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
                }
                if (looping) {
                    loopBtn.setImageResource(R.drawable.playback_loop_all_selector);
                } else {
                    loopBtn.setImageResource(R.drawable.playback_loop_off_selector);
                }
            }
        }
    };


    /**
     * Leaves any selection mode and clears both selection lists; findviews does not look up
     * removeExeBtn or cancelBtn, so they may be null and are checked.
     */
    private void reset_delete() {
        del_list.clear();
        del_item_no.clear();
        multiBtn.setVisibility(View.INVISIBLE);
        currentMode = IN_NORMAL;
        if (removeExeBtn != null) {
            removeExeBtn.setVisibility(View.INVISIBLE);
        }
        if (cancelBtn != null) {
            cancelBtn.setVisibility(View.INVISIBLE);
        }
    }

    /* call when adding songs */
    private void reset() {
        if (currentMode != IN_NORMAL) {
            del_list.clear();
            del_item_no.clear();
            currentMode = IN_NORMAL;
            setPlaylistAdapter();
            refresh_extra_menu();
        }
    }

    private View.OnClickListener homeBtnItemClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            ViewManager.unRegister(PlayNow.this);
            // CyvaTo is started only when ViewManager does not already hold it. Otherwise this
            // activity just finishes and the existing screen shows.
            if (!ViewManager.contains("CyvaTo")) {
                startActivity(new Intent(PlayNow.this, CyvaTo.class));
            }
            finish();
        }
    };

    /**
     * Stops playback, clears any selection and flips between normal and multi-select, reloading
     * rows with the adapter for the new mode and resetting the select-all label.
     */
    private View.OnClickListener multiBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            command_sender(PlayerService.PLAYER_STOP);
            playBtn.setImageResource(R.drawable.playback_play_mini_selector);
            del_list.clear();
            del_item_no.clear();
            if (currentMode == IN_NORMAL) {
                currentMode = IN_MULTI_SELECT;
                setMultiPlaylistAdapter();
            } else {
                currentMode = IN_NORMAL;
                setPlaylistAdapter();
            }
            file_select_all.setText(getString(R.string.file_select_all_text));//set general view
            refresh_extra_menu();

        }
    };

    /**
     * The service receives the current index with PLAYER_NEXT; the next song is its choice.
     */
    private View.OnClickListener nextBtnEXClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(PlayNow.this, "next", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("cmd", PlayerService.PLAYER_NEXT);
            intent.putExtra("playlist_name", playlist_name);
            intent.putExtra("playlist_path", playlist_path);
            intent.putExtra("song_index", current_position);
            intent.setClass(PlayNow.this, PlayerService.class);
            startService(intent);
        }
    };

    /**
     * Same as next, with PLAYER_PREVIOUS.
     */
    private View.OnClickListener prevBtnEXClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(PlayNow.this, "prev", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("cmd", PlayerService.PLAYER_PREVIOUS);
            intent.putExtra("playlist_name", playlist_name);
            intent.putExtra("playlist_path", playlist_path);
            intent.putExtra("song_index", current_position);
            intent.setClass(PlayNow.this, PlayerService.class);
            startService(intent);
        }
    };

    /**
     * While dragging, only levels of 8 or more are applied: dragging to 5 leaves the volume
     * unchanged until release, when onStopTrackingTouch sets it. The flag argument is 0 when the
     * stream is already at 9 or more and 1 below that.
     */
    private SeekBar.OnSeekBarChangeListener volSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int vol = seekBar.getProgress();//get target volume
            if (vol >= 8) {//only volumes of 8 or more are applied while dragging
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) >= 9) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);//set vol
                } else {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 1);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int vol = seekBar.getProgress();
            Log.d(tag, "vol = " + vol);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }
    };
    /**
     * This one and the three below switch each button between its highlighted and plain image as
     * focus arrives or leaves.
     */
    private OnFocusChangeListener homeBtnFocusListener = new OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                homeBtn.setImageResource(R.drawable.ic_menu_home_white);
            } else {
                homeBtn.setImageResource(R.drawable.ic_menu_home);
            }
        }
    };

    private OnFocusChangeListener previousBtnFocusListener = new OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                previousBtn.setImageResource(R.drawable.arrow_left_select);
            } else {
                previousBtn.setImageResource(R.drawable.arrow_left);
            }
        }
    };

    private OnFocusChangeListener nextBtnFocusListener = new OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                nextBtn.setImageResource(R.drawable.arrow_right_select);
            } else {
                nextBtn.setImageResource(R.drawable.arrow_right);
            }
        }
    };

    private OnFocusChangeListener multiBtnFocusListener = new OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                multiBtn.setImageResource(R.drawable.mutidata_white);
            } else {
                multiBtn.setImageResource(R.drawable.mutidata);
            }
        }
    };

    /**
     * Re-registers the receiver if the last song completed. Playing and paused both send
     * PLAYER_PAUSE and only the icon differs. When stopped in normal mode it sends PLAYER_PLAY
     * after a completed playlist, otherwise PLAYER_RESTORE, both with song_index 0.
     */
    private View.OnClickListener playBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(tag, "playBtn click");
            Intent intent = new Intent();
            if (isCompleted) {
                Log.i("AAA", "isComplete!");
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.progress-cyvato");
                registerReceiver(receiver, filter);
            }

            if (current_status == PlayerService.PLAYER_PLAY) {
                Toast.makeText(PlayNow.this.getApplication(),
                        getResources().getString(R.string.plackback_pause),
                        Toast.LENGTH_SHORT).show();
                intent.putExtra("cmd", PlayerService.PLAYER_PAUSE);
                intent.putExtra("playlist_name", playlist_name);
                intent.putExtra("playlist_path", playlist_path);
                intent.putExtra("song_index", current_position);
                intent.setClass(PlayNow.this, PlayerService.class);
                startService(intent);
                playBtn.setImageResource(R.drawable.playback_play_mini_selector);
            } else if (current_status == PlayerService.PLAYER_PAUSE) {
                Toast.makeText(PlayNow.this.getApplication(),
                        getResources().getString(R.string.playback_play),
                        Toast.LENGTH_SHORT).show();
                intent.putExtra("cmd", PlayerService.PLAYER_PAUSE);
                intent.putExtra("playlist_name", playlist_name);
                intent.putExtra("playlist_path", playlist_path);
                intent.putExtra("song_index", current_position);
                intent.setClass(PlayNow.this, PlayerService.class);
                startService(intent);
                playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
            } else if (current_status == PlayerService.PLAYER_STOP) {
                Log.d(tag, "current status = stop");
                if (currentMode == IN_NORMAL) {
                    if (isCompleted) {
                        intent.putExtra("cmd", PlayerService.PLAYER_PLAY);
                        isCompleted = false;
                        Log.i("AAA", "play!");
                    } else
                        intent.putExtra("cmd", PlayerService.PLAYER_RESTORE);
                    intent.putExtra("playlist_name", playlist_name);
                    intent.putExtra("playlist_path", playlist_path);
                    intent.putExtra("song_index", 0);
                    intent.setClass(PlayNow.this, PlayerService.class);
                    startService(intent);
                }

            }
        }
    };

    /**
     * reset leaves any selection mode before add_songs opens the song picker and closes this
     * screen.
     */
    private View.OnClickListener addBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            command_sender(PlayerService.PLAYER_STOP);
            reset();
            add_songs();
        }
    };

    private View.OnClickListener sortBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            sort();
        }
    };

    //loop button
    private View.OnClickListener loopBtnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (!looping) {
                loopBtn.setImageResource(R.drawable.playback_loop_all_selector);
                command_sender(PlayerService.PLAYER_LOOPALL);
            } else {
                loopBtn.setImageResource(R.drawable.playback_loop_off_selector);
                command_sender(PlayerService.PLAYER_NONLOOP);
            }
            looping = !looping;
        }
    };

    /**
     * Hides the delete controls and runs DeleteTask on the thread pool for the current selection.
     */
    private View.OnClickListener removeExeBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            multiBtn.setVisibility(View.INVISIBLE);
            removeExeBtn.setVisibility(View.INVISIBLE);
            cancelBtn.setVisibility(View.INVISIBLE);
            DeleteTask task = new DeleteTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    };

    /**
     * Drops the selection, returns to normal mode and reloads the rows from the playlist file.
     */
    private View.OnClickListener cancelBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            del_list.clear();
            multiBtn.setVisibility(View.INVISIBLE);
            currentMode = IN_NORMAL;
            removeExeBtn.setVisibility(View.INVISIBLE);
            cancelBtn.setVisibility(View.INVISIBLE);
            setPlaylistAdapter();
            refresh();
        }
    };

    /**
     * In normal mode it acts like the back key; in any selection mode it only logs the mode.
     */
    private View.OnClickListener backBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentMode == IN_NORMAL) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            } else {
                Log.w(tag, "currentMode = " + currentMode);
            }
        }
    };

    /**
     * Reads the loop flag from the private "pref" store; it is false when it was never saved.
     */
    private void restore_record() {
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        boolean loop_status = pref.getBoolean("pref_music_loop", false);
        Log.v(tag, "循環紀錄為: " + loop_status);
        looping = loop_status;
    }

    /**
     * commit writes the flag before returning, so it is stored before the receiver is unregistered
     * in onPause.
     */
    private void save_record() {
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        settings.edit().putBoolean("pref_music_loop", looping).commit();
    }

    /**
     * Both orientations load the same layout; views, listeners and volume range are rebuilt, any
     * selection is dropped, and rows reload. anime_status is cleared because the new bar views'
     * animations are not running.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        anime_status = false;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.playnow);
            findviews();
            setlistener();
        } else {
            setContentView(R.layout.playnow);
            findviews();
            setlistener();
        }

        init();
        if (currentMode == IN_DELETE || currentMode == IN_MULTI_SELECT) {
            reset_delete();
        }

        setPlaylistAdapter();
        super.onConfigurationChanged(newConfig);
    }
}
