/*
 * Shows the contacts of one group, picked by the "position" intent extra as an index into the
 * group names, and lets the user remove members or add contacts to it. onCreate starts GrabData,
 * which loads the group names off the UI thread and then, on the UI thread, sets the title and
 * calls setContactsAdapter to build the row list and its parallel arrays. Each row's avatar comes
 * from a DownloadContactThumbs task, with at most 20 counted as running, started both on load and
 * when scrolling stops. Tapping rows opens an action mode that gathers rows in del_list;
 * long-pressing removes one row after a confirmation; both end in delete_contacts, which writes
 * the remaining members back to the group and reloads.
 */
package com.cyvato.android.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.cyvato.android.R;
import com.cyvato.android.ViewManager;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.view.list.ContactListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactGroup extends SherlockActivity {
	private static final String tag = "ContactGroup";
	
	private ListView contact_listview;
	/**
	 * Progress dialog shown in onPreExecute and dismissed in onPostExecute by GrabData, RenewGroup
	 * and deleteContacts; each task overwrites the same field.
	 */
	ProgressDialog aaa;
	
	private ActionBar bar = null;	
 	
	private TextView empty_text = null;
	/**
	 * Rows of the current group, each a map with ACCOUNT, NICKNAME and, once an avatar task has
	 * handled it, hasAvatar. setContactsAdapter replaces the whole object, and
	 * DownloadContactThumbs compares references to spot that replacement.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Group maps with GROUP_NAME and GROUP_ID, replaced on each getGroups call; RenewGroup walks
	 * it.
	 */
	private ArrayList<HashMap<String, Object>> group_list =
						new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Set to the very same object as list in setContactsAdapter, so it does not hold an earlier
	 * state of the rows.
	 */
	private ArrayList<HashMap<String, Object>> list_backup = 
			new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Rows marked for removal. Rows are matched by HashMap equality, so list.remove in
	 * delete_contacts drops an equal row from list.
	 */
	private ArrayList<HashMap<String, Object>> del_list = 
									   new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Group names in server order; position indexes it. The one-entry starting array stands in
	 * only until GrabData replaces it.
	 */
	private String[] splist = { "" };
	private ArrayList<String> splist2 = new ArrayList<String>();
	/**
	 * Index into splist of the group on screen, taken from the intent, 0 when the extra is absent.
	 */
	private int position;
	
	/**
	 * account, nickname, avatarPath and checkBox are parallel to list: setContactsAdapter gives
	 * them all list.size() entries, so index i in each one is row i.
	 */
	private String[] account = null;
	private String[] nickname = null;
	private String[] avatarPath = null;
	private boolean[] checkBox;
	
	/**
	 * Set when a row tap opens the action mode; onDestroyActionMode reloads the rows only while it
	 * is still true.
	 */
	private boolean contextual_menu_open = false;
	
	private static final int IN_CONTACT = 0;
	private static final int IN_CHOOSE = 2;
	/**
	 * Static, so the mode is shared by every instance of this activity.
	 */
	private static int currentMode = IN_CONTACT;
	
	private ProgressDialog waitDialog = null;
	public static final int MENU_ADD = Menu.FIRST + 4;
	public static final int MENU_ADD_CONTACT = Menu.FIRST + 5;
	public static final int MENU_ADD_GROUP = Menu.FIRST + 6;
	
	private Menu menu;
	
	private ContactListAdapter listAdapter;
	
	@Override
    protected void onStart()
    {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Fetches the groups, stores them in group_list and returns their names in the same order, so
	 * name i belongs to group_list entry i. Concatenating with "" turns a missing GROUP_NAME into
	 * the text "null". GrabData calls it on a worker thread and renameGroup on the UI thread.
	 */
	private String[] getGroups()
	{
		group_list = CM4allAPI.getInstance().getGroups();
		ArrayList<String> dummy = new ArrayList<String>();
		for (int i = 0; i < group_list.size(); i++)
		{
			dummy.add(group_list.get(i).get("GROUP_NAME") + "");
		}
		String[] sp = dummy.toArray(new String[dummy.size()]);
		return sp;
	}
	
	
	/**
	 * Rename dialog for one contact, prefilled with the old name and fully selected on focus.
	 */
	private void update_nickname(final String contactId, final String oldName)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(ContactGroup.this);
		alert.setTitle(getResources().getString(R.string.rename_contact_title));
		
		final EditText editText = new EditText(ContactGroup.this);
		editText.setText(oldName);
		editText.setSelectAllOnFocus(true);
		editText.setSingleLine(true);
		alert.setView(editText);

		alert.setMessage(getResources().getString(R.string.rename_contact_msg));

		alert.setCancelable(true);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String newName = editText.getText().toString();
				
				// Empty input skips the API call; the dialog still closes, hides the keyboard and
				// refreshes.
				if (!"".equals(newName))
				{
					Boolean result = CM4allAPI.getInstance().updateContactNickname(contactId, newName);
					if (result)
					{
						// Success reloads everything from the API, which also builds a new adapter
						// and restarts avatar downloads.
						setContactsAdapter();
						Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.rename_contact_complete), Toast.LENGTH_SHORT).show();
					} else {
						Log.d("ContactGroup", "result = " + result);
						Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.rename_contact_fail), Toast.LENGTH_SHORT).show();	
					}
				}
				
				// The keyboard is hidden explicitly because closing the dialog does not dismiss it
				// for the EditText.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			
				listAdapter.notifyDataSetChanged();
			}
		};
		
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};
			
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}	
	
	
	/**
	 * Order matters: findview must run before the listeners are attached, and the adapter does not
	 * exist until GrabData's onPostExecute calls setContactsAdapter, so list is empty until then.
	 */
	@Override
	protected void onCreate(Bundle savedInstancesState)
	{
		super.onCreate(savedInstancesState);
		
		setContentView(R.layout.contact_manager);
		
		Intent intent = getIntent();
		position = intent.getIntExtra("position", 0);
		
		findview();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		bar.setTitle("");
		
		contact_listview.setOnItemClickListener(listclicklistener);
		contact_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, each visible row without a hasAvatar mark gets a download,
				// while fewer than 20 are counted as running. Example: rows 5 to 14 visible with
				// 12 running start tasks for the first 8 unmarked rows, and the rest wait for the
				// next stop.
				if(scrollState == SCROLL_STATE_IDLE)
				{
					int end_position = contact_listview.getLastVisiblePosition();
					int first_position = contact_listview.getFirstVisiblePosition();

					// The bounds are inclusive because getLastVisiblePosition returns the last
					// shown row itself.
					for(int po = first_position ; po <= end_position ; po++)
					{
						if(current_task_num < 20)
						{
							if(!list.get(po).containsKey("hasAvatar"))
							{
								DownloadContactThumbs task = new DownloadContactThumbs();
								// ask avatar separately, careful of being abused
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nickname[po], po + "", account[po]);
								current_task_num++;
							}
						}
					}
				}				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		contact_listview.setOnItemLongClickListener(contactLongClickListener);
		
        // Matched by ViewManager.unRegister in the home-up and back handlers.
        ViewManager.register(this);
        
		GrabData task = new GrabData();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	private void findview() {
		contact_listview = (ListView) findViewById(R.id.contact_listview);
		empty_text = (TextView) findViewById(R.id.EmptyTextView);
	}

	/**
	 * Removes every del_list row from list, then passes the remaining rows to updateGroup for the
	 * current group, then reloads from the API. The caller clears del_list afterwards.
	 */
	private void delete_contacts() {
		for (HashMap<String, Object> res : del_list) {
			String contactId = res.get("ACCOUNT") + "";
			String nickName = res.get("NICKNAME") + "";
			Log.d(tag, "id= " + contactId + ", " + nickName);

			list.remove(res);
		}

		CM4allAPI.getInstance().updateGroup(splist[position], list);
		setContactsAdapter();
	}

	/**
	 * Long press offers one action, removing the pressed contact. The confirmation lists every row
	 * in del_list, so rows already ticked by tapping are removed with it.
	 */
	private AdapterView.OnItemLongClickListener contactLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position_in_list, long id) {
			final HashMap<String, Object> res = list.get(position_in_list);

            String[] items = {getResources().getString(R.string.contextual_group_remove_contact)};

			AlertDialog.Builder builder = new AlertDialog.Builder(ContactGroup.this).
					setItems(
							items
							,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0: // remove selected
										// Remembers whether this press added the row, so Cancel
										// removes only a row it added itself and leaves earlier
										// tap selections alone.
										final boolean added = !del_list.contains(res);
										if (added) {
											del_list.add(res);
											Log.v(tag, "add " + res.get("NICKNAME"));
										}
										
										// Joins the nicknames with ", " but not after the last,
										// e.g. two rows Ann and Bob give "Ann, Bob".
										String del = "";
										for (int i = 0; i < del_list.size(); i++)
										{
											del += del_list.get(i).get("NICKNAME");
											if (i != del_list.size() - 1)
											{
												del += ", ";
											}
										}

										AlertDialog.Builder builder = new AlertDialog.Builder(ContactGroup.this)
										.setCancelable(false)
										.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												delete_contacts();
												// Cleared after the reload so the next selection
												// starts empty.
												del_list.clear();
											}
										}
										)
										.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (added) {
													del_list.remove(res);
												}
											}
										}
										)
										.setMessage(
												getResources().getString(R.string.remove) + del + "?");

										AlertDialog dialog_delete = builder.create();
										dialog_delete.show();
										
										break;
										
									default:
										break;
									}

								}
							}
							);

					AlertDialog dialog_long = builder.create();
					dialog_long.show();

					// Returning true consumes the long press, so the item click listener does not
					// also start the action mode.
					return true;
				}
			};


			/**
			 * Count of avatar tasks started and not yet finished; raised when a task starts and
			 * lowered in onPostExecute, all on the UI thread, and capped at 20 by the starters.
			 */
			int current_task_num = 0;
			/**
			 * Loads one contact's avatar. Arguments are nickname, row index and account; the file
			 * is saved as THUMB_AVATAR/nickname/nickname+serverName, and the number in the server
			 * name is treated as the avatar version.
			 */
			class DownloadContactThumbs extends AsyncTask<String, Integer, String>
			{
				int position;
				boolean hasChanged = false;
				boolean handled = false;
				String target_path = null;
				ArrayList<HashMap<String, Object>> rows;
				@Override
				protected void onPreExecute()
				{
					// Captured on the UI thread before the work starts, so onPostExecute can tell
					// whether setContactsAdapter has since replaced list.
					rows = list;

				}

				@Override
				protected String doInBackground(String... arg) {
				Log.i("ContactGroup", "arg[0]=nickname :" + arg[0]);
				Log.i("ContactGroup", "arg[1]=position :" + arg[1]);
				Log.i("ContactGroup", "arg[2]=account :" + arg[2]);
				
				HttpURLConnection conn = null;
				InputStream input = null;
				OutputStream output = null;
				File partial = null;
				// The row index refers to the list and to the avatarPath array that were current
				// when the task started.
				position = Integer.parseInt(arg[1]);
				try
				{		
					URL url = new URL(CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());
					Log.i("ContactGroup", "url: " + CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());
					
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					
					// expect HTTP 200 OK, so we don't mistakenly save error report
					// instead of the file
					conn.setInstanceFollowRedirects(false);
					
					// Any status but 200 ends the task early with handled still false, so the row
					// stays unmarked and a later scroll retries it; finally still closes and
					// disconnects.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						String msg = conn.getResponseCode() + " " + conn.getResponseMessage();
						Log.w(tag, msg);
						return "Server returned HTTP " + msg;
					}
		            
					// file name from disposition header
					String depo = conn.getHeaderField("Content-Disposition");
					Log.i("ContactGroup", arg[0] + " depo: " + depo);
					
					// Takes the text after filename= and strips quotes, e.g. attachment;
					// filename="12.jpg" gives 12.jpg. A missing header or missing filename= part
					// throws and ends in the catch below.
					String filename = depo.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
					Log.i("ContactGroup", arg[0] + " filename: " + filename);
					
					if (!"".equals(filename))
					{
						// With nickname Ann the stored name becomes Ann12.jpg.
						filename = arg[0] + filename;
						int version;
						int avatar_version = 0;
						
						// Removing the nickname and then .jpg leaves the version, Ann12.jpg giving
						// 12; a name that is not a number throws NumberFormatException into the
						// catch.
						String tempFilName = filename.replace(arg[0], "").trim();
						
			            version = Integer.parseInt(tempFilName.replace(".jpg", ""));
			            Log.d(tag, arg[0] + " version = " + version);
			            
			            String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + filename;
			            Log.i("ContactGroup", arg[0] + " target: " + target);
			            
			            String old_filename = "";
			            
				        File folder = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/");		
				        File file = new File(target);
				        
				        // Canonical paths are compared so that a nickname or server name with
				        // segments such as .. cannot place the file outside the avatar folder;
				        // such a row returns with handled false.
				        if (!isInsideFolder(new File(CyvaToEnv.THUMB_AVATAR), folder) || !isInsideFolder(folder, file))
				        {
				        	Log.w(tag, arg[0] + " avatar path outside avatar folder: " + target);
				        	return null;
				        }
				        
				        // mkdirs returns false when the folder already exists, so a false here is
				        // expected on later runs.
				        boolean folderExist = folder.mkdirs();
						Log.i("ContactGroup", arg[0] + " folderExist: " + folderExist);
						
						// No file with this exact versioned name exists, so the avatar is
						// downloaded straight to it.
						if(!file.exists())
						{
							// While set, finally deletes the file, so an exception or cancel
							// mid-copy leaves no truncated avatar; it is cleared once the loop
							// finishes.
							partial = file;
							int fileLength = conn.getContentLength();
							Log.d(tag, "file length = " + fileLength);
							
							input = conn.getInputStream();
				        	output = new FileOutputStream(target);       	
				        	
				            byte data[] = new byte[4096];
				            int count;
				            while ((count = input.read(data)) != -1) {
				        		// allow canceling
				                if (isCancelled()) {
				                    input.close();
				                    return null;
				                }
				                output.write(data, 0, count);
				            }		
				            
				            Log.d(tag, "download ok");
				            partial = null;
				            target_path = target;
						}
						else
						{
				            // old_filename ends up as the last entry listFiles returns, and its
				            // version is what the comparison uses.
				            File[] files = folder.listFiles();
				            int fileCount = 0;
							for (File f : files)
				            {
				            	old_filename = f.getName();
				            	Log.i("ContactGroup", arg[0] + " f.getName: " + old_filename);
				            	fileCount++;
				            }
							// Parses the older version the same way, e.g. Ann11.jpg with nickname
							// Ann gives 11; a name equal to the nickname alone keeps version 0.
							if(!(old_filename.equals(""))&& !old_filename.replace(arg[0], "").equals(""))
					        {
					        	String tempFilName2 = old_filename.replace(arg[0], "").trim();
					            avatar_version = Integer.parseInt(tempFilName2.replace(".jpg", ""));
					        }
							
							// Example: server version 12 and last listed file Ann11.jpg gives 11 <
							// 12, so the file is fetched again and Ann11.jpg deleted; if the last
							// listed is Ann12.jpg, the existing file is reused.
							if (fileCount > 0 && avatar_version < version)
							{
								partial = file;
								int fileLength = conn.getContentLength();
					            Log.d(tag, "file length = " + fileLength);
					            
								input = conn.getInputStream();
				            	output = new FileOutputStream(target);       	
				            	
				                byte data[] = new byte[4096];
				                int count;
				                while ((count = input.read(data)) != -1) {
					        		// allow canceling
					                if (isCancelled()) {
					                    input.close();
					                    return null;
					                }
					                output.write(data, 0, count);
				                }
				                
				    			partial = null;
				    			// remove old, keep new
				              	if (avatar_version != version)
				              	{
				            		try
					            	{
				            			File old = new File(folder, old_filename);
				    					if (old.exists())
				    					{
					            			// A failed delete is only logged; the new avatar stays
					            			// in use either way.
					            			Log.d(tag, "remove old avatar : " + old.delete());
				    					}
					            	}
				            		catch (Exception k)
				            		{
				            			Log.w(tag, "remove old avatar after renew failed, " + k.getMessage());
				            		}				            			            		
				              	}				            		
				              	
				              	Log.d(tag, "download ok");
				              	target_path = target;
				                
				            } else {
				            	// nothing to update
				                Log.d(tag, "nothing changed, using old avatar");
				                target_path = target;
				            }
						}
						
						// Set for every parsed name that passed the path check, including the
						// reuse case, so onPostExecute stores target_path for the row.
						hasChanged = true;
					}
					else
					{
						// empty file name means no avatar found on server
						Log.d(tag, "no avatar record on server");
					}
					
					// mark as handled, for scrolling
					handled = true;
				} catch (Exception e) {
					// Every failure, including a bad header or number, lands here with handled
					// false, so the row can be retried on a later scroll.
					Log.w("ContactGroup", "get filename from url failed, " + e.getMessage());
				}
				finally 
				{
					try {
						if (input != null)
							input.close();
						
						if (output != null)
							output.close();
					} catch (Exception closeExcep) {
						Log.w(tag, "close IO failed, " + closeExcep.getMessage());
					}
					
					// Runs after the streams are closed, so the delete is not blocked by an open
					// output.
					if (partial != null)
						partial.delete();
					
					if (conn != null)
						conn.disconnect();
					}
				// The result string is not read by onPostExecute; the outcome travels through
				// handled, hasChanged and target_path.
				return null;
				}
				
				@Override
				public void onPostExecute(String result)
				{
					// Runs on the UI thread. Results for a list that has since been reloaded are
					// dropped. A row with no view drops its hasAvatar mark so a
					// later idle scroll can start a new task for it.
					if (rows != list || position >= list.size())
					{
						current_task_num --;
						return;
					}
					if (handled)
					{
						list.get(position).put("hasAvatar", true);
					}
					if (hasChanged)
					{
						avatarPath[position] = target_path;
					}
					// avatarPath is already set, so the image appears when that row is next drawn;
					// dropping hasAvatar also lets scrolling start a fresh download.
					if (listAdapter == null ||
							(listAdapter != null && listAdapter.getImageView(position) == null))
					{
						// not in ListView, possibly removed
						if (list.get(position).containsKey("hasAvatar"))
						{
							list.get(position).remove("hasAvatar");
						}
					} else {
						if (hasChanged)
						{
							try
							{
								// refresh only when needed
								
								Log.v("ContactGroup", "refresh notify");
								listAdapter.setImage(position, avatarPath[position]);
								// The new image is set on the adapter for this row before the list
								// is told to redraw.
								listAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								// remove hasAvatar so we can redraw avatars when scrolling
								Log.w("ContactGroup", "listview update failed, " + e.getMessage());
								if (list.get(position).containsKey("hasAvatar"))
								{
									list.get(position).remove("hasAvatar");
								}
							}
						}
					}

					// Lowers the running count once per finished task, on both this path and the
					// early return above.
					current_task_num --;		
				}
			}

			/**
			 * Tests whether file's canonical path lies under base. The separator is appended so
			 * that a base of /a/avatar does not match /a/avatar2/x; an IOException from resolving
			 * paths propagates to the caller's catch.
			 */
			private boolean isInsideFolder(File base, File file) throws IOException
			{
				String basePath = base.getCanonicalPath();
				if (!basePath.endsWith(File.separator))
				{
					basePath += File.separator;
				}
				return file.getCanonicalPath().startsWith(basePath);
			}

			/**
			 * Shows every contact as a multi-choice list, pre-ticking those whose ACCOUNT already
			 * appears in the group. OK passes the full ticked set to updateGroup for the current
			 * group, just as delete_contacts passes the full remaining set.
			 */
			private void contacts_to_group()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ContactGroup.this);
				alert.setTitle(getResources().getString(R.string.add_contacts2group));

				alert.setCancelable(true);

				final ArrayList<HashMap<String, Object>> contacts = 
						CM4allAPI.getInstance().getContacts();

				final boolean[] checked_array = new boolean[contacts.size()];
				final boolean[] zs = new boolean[contacts.size()];

				if (contacts.size() > 0)
				{
					List<String> new_list = new ArrayList<String>();
					for (int i = 0; i < contacts.size(); i++)
					{
						new_list.add(contacts.get(i).get("NICKNAME") + "");
						for (int j = 0; j < list.size(); j++)
						{
							if (list.get(j).get("ACCOUNT").equals(contacts.get(i).get("ACCOUNT")))
							{
								checked_array[i] = true;
								Log.i("ContactGroup", "check " + i);
								break;
							}
						}
					}

					final String[] array = new_list.toArray(new String[new_list.size()]);
					// The listener does nothing; ticked state is read from the dialog's ListView
					// when OK is pressed.
					alert.setMultiChoiceItems(array, checked_array, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {

						}
					});

					DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ListView lv = ((AlertDialog) dialog).getListView();
							ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();

							for(int i = 0 ; i < array.length ; i++)
							{
								Log.i("ContactGroup", "i = " + i);
								boolean checked = lv.isItemChecked(i);
								if (checked)
								{
									Log.w(tag, "checked index = " + i + ", " + contacts.get(i).get("NICKNAME"));
									payload.add(contacts.get(i));
								}
							}
							// With nothing ticked no update is sent and a toast is shown instead,
							// so the group keeps its members.
							if (payload.size() > 0)
							{
								CM4allAPI.getInstance().updateGroup(splist[position], payload);
								setContactsAdapter();
							} else {
								Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.no_contact_select), Toast.LENGTH_SHORT).show();
							}
						}
					};

					DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					};

					alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
					alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
				} else {
					// The dialog below is still shown, with the title only and no buttons.
					Toast.makeText(getApplication(), getResources().getString(R.string.contact_list_empty), Toast.LENGTH_LONG).show();
				}
				alert.show();
			}
			
			
			
			/**
			 * Rename dialog for the group at the given index; the old name is read from splist
			 * before the dialog opens.
			 */
			private void renameGroup(final int position)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ContactGroup.this);
				alert.setTitle(getResources().getString(R.string.rename_group_title));
				
				final EditText editText = new EditText(ContactGroup.this);
				final String oldName = splist[position];
				editText.setText(oldName);
				editText.setSelectAllOnFocus(true);
				editText.setSingleLine(true);
				alert.setView(editText);
		
				alert.setMessage(getResources().getString(R.string.rename_group_msg));
		
				alert.setCancelable(false);
				DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		
						String newName = editText.getText().toString();
						
						if ("".equals(newName))
						{
							
						} else {
								Boolean result = CM4allAPI.getInstance().renameGroup(oldName, newName);
								if (result)
								{
									// Names are reloaded from the API, so splist follows the
									// server's order after the rename.
									splist = getGroups();
									setContactsAdapter();
									Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.rename_group_complete), Toast.LENGTH_SHORT).show();
								} else {
									Log.d("ContactGroup", "result = " + result);
									Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.rename_group_fail), Toast.LENGTH_SHORT).show();	
								}
						}
						
						// Runs after success, failure and empty input alike, so the title shows
						// whatever name splist now holds at this index.
						bar.setTitle(splist[position]);
						
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				};
				
				DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				};
					
				alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
				alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
				alert.show();
			}			

	/**
	 * Reloads the current group's rows and rebuilds the parallel arrays and a new adapter, so
	 * earlier checkbox states are lost. Example: 30 members with 0 running start tasks for rows 0
	 * to 19 and leave 20 to 29 for scroll stops. Tasks from an earlier list are ignored once they
	 * finish because list has been replaced.
	 */
	private void setContactsAdapter()
	{
		list = CM4allAPI.getInstance().getGroupContact(splist[position]);
		
		list_backup = list;
		account = new String[list.size()];
		nickname = new String[list.size()];
		
		avatarPath = new String[list.size()];
		
		checkBox = new boolean[list.size()];
        
		for (int i = 0; i < list.size(); i++)
		{
			// toString is called on both values, so each row needs an ACCOUNT and a NICKNAME.
			account[i] = list.get(i).get("ACCOUNT").toString().trim();
			nickname[i] = list.get(i).get("NICKNAME").toString().trim();
			
			checkBox[i] = false;
		}
		
		listAdapter = new ContactListAdapter(this, nickname, avatarPath, checkBox);
		contact_listview.setAdapter(listAdapter);
		
		for(int i = 0 ; i < list.size() ; i++)
		{
			if(current_task_num < 20) // limit concurrent avatar downloads
			{
				DownloadContactThumbs task = new DownloadContactThumbs();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nickname[i], i + "", account[i]);
				current_task_num++;		
			}
		}
		
		// The empty message is cleared when rows exist, since the same TextView is reused across
		// reloads.
		if (list.size() == 0) {
			Log.d(tag, "列表是空的");
			empty_text.setText(R.string.empty_folder_contact);
		} else {
			empty_text.setText("");
		}
	}
	
	/**
	 * Loads the group names on a worker thread behind a progress dialog, then builds the list on
	 * the UI thread.
	 */
	class GrabData extends AsyncTask<String, String, String> {
	    @Override
	    protected void onPreExecute() {
	        aaa = ProgressDialog.show(ContactGroup.this, getResources()
	                .getString(R.string.dialog_title), getResources().getString(
	                R.string.dialog_contact_loading_msg));
	    }

	    @Override
	    protected String doInBackground(String... arg0) {
	    	splist = getGroups();
	    	for (String res : splist) {
	    		// Appends on each run without clearing splist2 first.
	    		splist2.add(res);
	    	}
	    	
	        return null;
	    }

	    @Override
	    public void onPostExecute(String reuslt) {
	    	// splist[position] needs position to be within the names just loaded.
	    	bar.setTitle(splist[position]);
	    	setContactsAdapter();
	    	if (aaa != null && aaa.isShowing())
	    	aaa.dismiss();
	    }

	}
	
	/**
	 * Both add ids open the add-contacts dialog. Home-up leaves ViewManager and starts
	 * ContactManagerRoot only when it is not already registered, then finishes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		
		case MENU_ADD:
			contacts_to_group();
			break;
		case MENU_ADD_CONTACT:
			contacts_to_group();
			break;
		case android.R.id.home: {
			ViewManager.unRegister(ContactGroup.this);
			if (!ViewManager.contains("ContactManagerRoot")) {
				Intent it = new Intent();
				it.setClass(ContactGroup.this, ContactManagerRoot.class);			
				startActivity(it);
			} 
			finish();
			break;
		}
		default:
			Log.d(tag, "default");
			break;
		}
		return super.onOptionsItemSelected(item);
	}
		
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Prepare below clears and rebuilds the menu, so what is inflated here is replaced before
		// it is shown.
		inflater.inflate(R.menu.contact_menu_empty, menu);
		setMenu(menu);
		   
		return super.onCreateOptionsMenu(menu);
    }	


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Cleared first because this runs each time the menu is prepared; without it the add item
    	// would pile up.
    	menu.clear();

		setMenu(menu);
		
		MenuItem item = menu.add(1, MENU_ADD_CONTACT, 0, getResources().getString(R.string.contextual_menu_addcontact));
		item.setIcon(android.R.drawable.ic_input_add);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
        MenuInflater inflater = getSupportMenuInflater();
				
		inflater.inflate(R.menu.contact_menu_empty, menu);

		return super.onPrepareOptionsMenu(menu);
    }

    private void setMenu(Menu menu)
    {
    	this.menu = menu;
    }
    
    /**
     * Back does the same as home-up; the home and back branches both return true so the system
     * does not act on the key again.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewManager.unRegister(ContactGroup.this);
			if (!ViewManager.contains("ContactManagerRoot")) {
				Intent it = new Intent();
				it.setClass(ContactGroup.this, ContactManagerRoot.class);			
				startActivity(it);
			} 
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Finishing the mode runs onDestroyActionMode, which clears del_list and, if a tap opened
        // the mode, reloads the rows.
        if (actionmode != null) {
        	actionmode.finish();
        }
    }    
	
	/**
	 * Set when the mode is created or prepared and cleared when it is destroyed, so onPause only
	 * finishes a live mode.
	 */
	private ActionMode actionmode = null;
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextual_group, menu);
			
			actionmode = mode;
			return true;
		}
		
		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.	
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			menu.clear();
			
			actionmode = mode;
			
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextual_group, menu);
			return false;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			// Reloading resets every checkbox to false, wiping the marks made during the mode.
			if (contextual_menu_open) {
				contextual_menu_open = false;
				setContactsAdapter();
			}
			currentMode = IN_CONTACT;
			actionmode = null;
			
			// Any exit from the mode drops the pending selection.
			del_list.clear();
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			boolean ret = true;
			switch (item.getItemId()) {
			
			// With rows selected, a confirmation lists them; OK removes them and closes the mode,
			// Cancel keeps both mode and selection. With none selected the mode just closes.
			case R.id.delete: {
				// if check items > 0, create alert dialog
				// else, just finish action mode
				if (del_list.size() > 0) {
					String del = "";
					for (int i = 0; i < del_list.size(); i++)
					{
						del += del_list.get(i).get("NICKNAME");
						if (i != del_list.size() - 1)
						{
							del += ", ";
						}
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ContactGroup.this)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							delete_contacts();
							
							// Set false before finish so onDestroyActionMode does not reload a
							// second time after delete_contacts already did.
							contextual_menu_open = false;
							mode.finish();
							currentMode = IN_CONTACT;
						}
					}
					)
					.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}
					)
					.setMessage(
							getResources().getString(R.string.contextual_menu_delcontact) + del + "?");
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					contextual_menu_open = false;
					mode.finish();
					currentMode = IN_CONTACT;
				}
				ret = true;
				break;
			}
			default:
				contextual_menu_open = false;
				ret = false;
				currentMode = IN_CONTACT;
				break;
			}
			
			return ret;
		}		
	};	


		/**
		 * The first tap starts the action mode; each tap then toggles the row, keeping checkBox
		 * and del_list in step. A row ticked in checkBox but missing from del_list is left as it
		 * is.
		 */
		private AdapterView.OnItemClickListener listclicklistener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				HashMap<String, Object> selectedRes = list.get(position);
				Log.i("here", "selectedRes keyset: "+ selectedRes.keySet());
				if (currentMode != IN_CHOOSE) {
					// Start the CAB using the ActionMode.Callback defined above
					getSherlock().startActionMode(mActionModeCallback);
					contextual_menu_open = true;
					currentMode = IN_CHOOSE;
					Log.w(tag, "changing mode into IN_CHOOSE");
				}		

				// The index from the click is the row in list and in the parallel arrays, as both
				// come from the same setContactsAdapter call.
				if (checkBox[position])
				{
					if (del_list.contains(selectedRes)) {
						del_list.remove(selectedRes);
						Log.v(tag, "del " + selectedRes.get("NICKNAME"));
						
						checkBox[position] = false;
						listAdapter.setViewCheckBox(view, position, false);
					}
				} else {
					if (!del_list.contains(selectedRes)) {
						del_list.add(selectedRes);
						Log.v(tag, "add " + selectedRes.get("NICKNAME"));
					}
					
					checkBox[position] = true;
					listAdapter.setViewCheckBox(view, position, true);
				}

				// Redraws the list, so every visible row shows its current mark.
				listAdapter.notifyDataSetChanged();
			}
		};



		/**
		 * For each contact id in the array, rewrites every group in group_list that lists that
		 * account, without it. Group names come from the last getGroups call.
		 */
		class RenewGroup extends AsyncTask<String[], String, String> {
			@Override
			protected void onPreExecute() {
				aaa = ProgressDialog.show(ContactGroup.this, getResources()
						.getString(R.string.dialog_title), getResources().getString(
								R.string.dialog_in_progress));
			}

			@Override
			protected String doInBackground(String[]... arg) {

				for (int i = 0; i < arg[0].length; i++) {
					String contactId = arg[0][i];
					Log.w(tag, "del check : " + contactId);

					// check all groups
					for (int j = 0; j < group_list.size(); j++) {
						String name = group_list.get(j).get("GROUP_NAME") + "";
						String s = group_list.get(j).get("GROUP_ID") + "";

						Log.w(tag, "list " + j + " = " + name);
						ArrayList<HashMap<String, Object>> member = CM4allAPI
								.getInstance().getGroupContact(name);
						ArrayList<HashMap<String, Object>> new_list = new ArrayList<HashMap<String, Object>>();

						for (int k = 0; k < member.size(); k++) {
							HashMap<String, Object> res = member.get(k);
							String id = res.get("ACCOUNT") + "";

							if (contactId.equals(id)) {
								Log.v(tag, "spot " + res.get("NICKNAME") + " at " + name);
							} else {
								new_list.add(res);
							}
						}

						// A changed size means the contact was found, so only groups that held it
						// are written back.
						if (new_list.size() != member.size()) {
							String result = CM4allAPI.getInstance().updateGroup(
									name, new_list);
							Log.d(tag, "result = " + result);
							// The API reports success as the string "true"; anything else is
							// logged as a failure.
							if ("true".equals(result)) {
								Log.v(tag, "更新 " + name + " 成功");
							} else {
								Log.w(tag, "更新 " + name + " 失敗");
							}
						}
					}
				}

				return null;
			}

			@Override
			public void onPostExecute(String result) {
				if (aaa != null && aaa.isShowing())
					aaa.dismiss();
			}
		}

		/**
		 * Calls ContactModified("delContact", ...) once per row on a worker thread, then reloads
		 * the group on the UI thread.
		 */
		class deleteContacts extends
				AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
			/**
			 * This field hides the activity's list inside the task, so doInBackground iterates the
			 * rows it was given, not the rows on screen.
			 */
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

			@Override
			protected void onPreExecute() {
				aaa = ProgressDialog.show(ContactGroup.this, getResources()
						.getString(R.string.dialog_title), getResources().getString(
								R.string.dialog_in_progress));
			}

			@Override
			protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
				list = arg[0];

				for (HashMap<String, Object> res : list) {
					String contactId = res.get("ACCOUNT") + "";
					String result = CM4allAPI.getInstance().ContactModified(
							"delContact", contactId, "");
					// A failed delete is only logged and the loop goes on to the next row.
					if (!"true".equals(result)) {
						Log.v(tag, contactId + " delete failed, result= " + result);
					}
				}
				return null;
			}

			@Override
			public void onPostExecute(String result) {
				if (aaa != null && aaa.isShowing())
					aaa.dismiss();
				// Runs after the dialog is dismissed, so the list is reloaded from the API on the
				// UI thread.
				setContactsAdapter();
			}
		}
}
