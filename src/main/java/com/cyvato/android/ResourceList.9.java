package com.cyvato.android;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvato.android.contact.SeparatedListAdapter;
import com.cyvato.android.util.CM4allAPI;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity {


	private LayoutInflater inflater = null;
	private Handler focus_alternate_handler=new Handler();
	
	 /**
	   * 群組分享
	   */
	  public void groupshare2(final HashMap<String,Object> res){
		  // The contacts and groups lists stay final because the OK handler reads them later to
		  // turn a picked label back into a GROUP_ID or ACCOUNT. Their order has to match
		  // contact_list and group_list built below, since those labels are found again by index.
		  final ArrayList<HashMap<String, Object>> contacts =
	        	CM4allAPI.getInstance().getContacts();
        final ArrayList<HashMap<String, Object>> groups =
      	  CM4allAPI.getInstance().getGroups();
        String permission = "";
        ArrayList<String> contact_list = new ArrayList<String>();
        for(int i = 0;i < contacts.size();i++){
      	  HashMap<String, Object> tmp = contacts.get(i);
      	  String nickname = "" + tmp.get("NICKNAME");
      	  contact_list.add(nickname);
        }
        ArrayList<String> group_list = new ArrayList<String>();
        for(int i = 0;i < groups.size();i++){
      	  HashMap<String, Object> tmp = groups.get(i);
      	  String group_name = "" + tmp.get("GROUP_NAME");
      	  group_list.add(group_name);
        }
        final String RelativePath = "" + res.get("itemPath");
        final String FolderName = "" + res.get("itemDirText");
        
        final ArrayList<String> cis = new ArrayList<String>();
        final ArrayList<String> gis = new ArrayList<String>();
        ArrayList<HashMap<String, Object>> current = 
        	CM4allAPI.getInstance().getShareList(RelativePath); 
        // Entries that carry ACCOUNT are contacts and entries that carry GROUP_ID are groups. Any
        // other entry holds the folder's PERMISSION, and if there are several, the last one wins.
        // cis and gis keep display names, not ids, so they can be matched against the list labels.
        for(int i=0; i<current.size(); i++){
      	  HashMap<String, Object> target = current.get(i);
      	  if(target.get("ACCOUNT")!=null){
      		  String account = "" + target.get("NICKNAME");
      		  cis.add(account);
      	  }else if(target.get("GROUP_ID")!=null){
      		  String group_id = "" + target.get("GROUP_NAME");
      		  gis.add(group_id);
      	  }else{
      		  permission = "" + target.get("PERMISSION");
      	  }
        }
        SpannableStringBuilder font = new SpannableStringBuilder("分享 " + FolderName);
        StyleSpan b = new StyleSpan(android.graphics.Typeface.ITALIC);
        ScaleXSpan sx = new ScaleXSpan(1f);
        font.setSpan(new RelativeSizeSpan(0.75f), 0, FolderName.length(),
                      Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        final AlertDialog alert = new AlertDialog.Builder(ResourceList.this).create();
        alert.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(ResourceList.this);
        View alertView = inflater.inflate(R.layout.popup_ex, null);
        // The zero spacing lets the custom layout fill the dialog with no default inset.
        alert.setView(alertView,0, 0, 0, 0);
        
        View titleView = inflater.inflate(R.layout.popup_title, null);
        TextView title = (TextView)titleView.findViewById(R.id.popup_title);
        title.setText(getResources().getString(R.string.sharing) + FolderName);
        alert.setCustomTitle(titleView);

        final ListView pop_lv = (ListView)alertView.findViewById(R.id.pop_listview);
        final ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, group_list);
        final ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, contact_list);

        pop_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final SeparatedListAdapter pop_adapter =new SeparatedListAdapter(ResourceList.this);
        // A section is added only when it has rows, so the adapter's view type count shows which
        // sections exist.
        if(group_adapter.getCount()>0){
            pop_adapter.addSection(getResources().getString(R.string.group_title),group_adapter);
        }
        if(contact_adapter.getCount()>0){
            pop_adapter.addSection(getResources().getString(R.string.contact_title),contact_adapter);
        }
        pop_lv.setAdapter(pop_adapter);
        
        // When the list gains focus, selection jumps to row 0. The call is posted at the front of
        // the queue so it runs before other pending messages on this handler's looper.
        pop_lv.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus){
            		focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
            			@Override
            			public void run() {
            				pop_lv.setSelection(0);
            			}
            		});
            	}
        	}
        });
        
        Button okBtn = (Button)alertView.findViewById(R.id.okBtn);
        Button abortBtn = (Button)alertView.findViewById(R.id.abortBtn);
        final CheckBox writeBox = (CheckBox)alertView.findViewById(R.id.writeBox);
        final CheckBox readBox = (CheckBox)alertView.findViewById(R.id.readBox);
        
        // Permission codes are 1 = read, 2 = write, 3 = both. Any other value, including a missing
        // entry (""), defaults to read here.
        if("1".equals(permission)){
      	  readBox.setChecked(true);
        }else if("2".equals(permission)){
      	  writeBox.setChecked(true);
        }else if("3".equals(permission)){
      	  readBox.setChecked(true);
      	  writeBox.setChecked(true);
        }else{
      	  readBox.setChecked(true);
        }
        
        final int type_amount = pop_adapter.getViewTypeCount();
        Log.v("debug_tag","type amount : " + type_amount);
        
        // list positions include one header row per section
        if(type_amount==3){
      	  for(int i = 0; i<gis.size(); i++){
      		  int index = group_list.indexOf(gis.get(i));
      		  Log.v("debug_tag",""+gis.get(i)+" = "+index);
      		  if(index!=-1){
      			  // Group index i sits at position i+1, one past the group header.
      			  pop_lv.setItemChecked(index+1, true);
      		  }
      	  }

      	  for(int i = 0; i<cis.size(); i++){
      		  int index = contact_list.indexOf(cis.get(i));
      		  // The contact position skips the group header, every group row and the contact
      		  // header. For example, with 3 groups, contact index 0 is at 3+0+2 = 5. When indexOf
      		  // gives -1, base would land on the contact header, so it is used only after the
      		  // check.
      		  int base = group_list.size()+index+2;
      		  Log.v("debug_tag",""+cis.get(i)+" = "+base);
      		  if(index!=-1){
      			  pop_lv.setItemChecked(base, true);
      		  }
      	  }
      	  
        }else if(type_amount==2){
      	  if(group_adapter.getCount()>0){
      		  for(int i=0;i<gis.size();i++){
      			  int index = group_list.indexOf(gis.get(i));
      			  if(index!=-1){
      				  pop_lv.setItemChecked(index+1, true);
      			  }
      		  }
      	  }else{
      		  for(int i=0;i<cis.size();i++){
      			  int index = contact_list.indexOf(cis.get(i));
      			  if(index!=-1){
      				  pop_lv.setItemChecked(index+1, true);
      			  }
      		  }
      	  }
        }
        final ArrayList<String> gl=group_list;
        final ArrayList<String> cl=contact_list;
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  // get(i) is false for positions that were never checked.
          	  SparseBooleanArray lv_checked = pop_lv.getCheckedItemPositions();

          	  String gids=""; 
          	  String uids=""; 
          	  if(type_amount==3){
          		  for(int i=0;i<pop_adapter.getCount();i++){
              		  int type = pop_adapter.getItemViewType(i);
              		  String temp = (String)pop_adapter.getItem(i);
              		  Boolean status = lv_checked.get(i);
              		  // Only view types 1 (group) and 2 (contact) are collected; any other row
              		  // type is skipped. Labels are mapped back with indexOf, so entries with the
              		  // same name all resolve to the first one's id.
              		  if(status){
              			  if(type==1) {
              				  int index = gl.indexOf(temp);
              				  String gid = "" + groups.get(index).get("GROUP_ID");
              				  gids += gid + ";";
              			  }else if(type==2){
              				  int index = cl.indexOf(temp);
              				  String uid = "" + contacts.get(index).get("ACCOUNT");
              				  uids += uid + ";";
              			  }
              		  }
              	  }
          	  }else if(type_amount==2){
          		  // With one section, the single branch decides whether checked rows are read as
          		  // groups or as contacts.
          		  if(group_adapter.getCount()>0){
          			  for(int i=0;i<pop_adapter.getCount();i++){
              			  Boolean status = lv_checked.get(i);
              			  if(status){
              				  String temp = (String)pop_adapter.getItem(i);
              				  int index = gl.indexOf(temp);
              				  String gid = "" + groups.get(index).get("GROUP_ID");
              				  gids += gid + ";";
              			  }
              		  }
          		  }else{
          			  for(int i=0;i<pop_adapter.getCount();i++){
              			  Boolean status = lv_checked.get(i);
              			  if(status){
              				  String temp = (String)pop_adapter.getItem(i);
              				  int index = cl.indexOf(temp);
              				  String uid = "" + contacts.get(index).get("ACCOUNT");
              				  uids += uid + ";";
              			  }
              		  }
          		  }
          	  }else{
          		  Log.w("debug_tag","群組及聯絡人列表均為空白");
          	  }

          	  // This drops the trailing ";", e.g. "7;9;" becomes "7;9". For an empty string,
          	  // lastIndexOf gives -1, which equals length()-1, so the length test is what keeps
          	  // substring(0, -1) from being called.
          	  if(gids.lastIndexOf(";")==gids.length()-1 && gids.length()!=0){
          		  gids = gids.substring(0, gids.length()-1);
          	  }
          	  if(uids.lastIndexOf(";")==uids.length()-1 && uids.length()!=0){
          		  uids = uids.substring(0, uids.length()-1);
          	  }
          	  
          	  Boolean status_1 = false;
          	  // The share list and the permission are sent as two separate calls, and both always
          	  // run. Success is reported only if both return true.
          	  status_1 = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
          	  String new_permission = "";
          	  // Read plus write gives 3, write alone gives 2, read alone gives 1, and neither
          	  // gives 0. This is the reverse of the mapping used to set the boxes.
          	  if(readBox.isChecked()&&writeBox.isChecked()){
          		  new_permission = "3";
          	  }else if(writeBox.isChecked()){
          		  new_permission = "2";
          	  }else if(readBox.isChecked()){
          		  new_permission = "1";
          	  }else{
          		  new_permission = "0";
          	  }
          	  Boolean status_2 = false;
          	  status_2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
          	  if(status_1 && status_2){
          		  Toast.makeText(getApplication(),
          				  getResources().getString(R.string.groupshare_update_success), Toast.LENGTH_LONG).show();
          	  }else{
          		  Toast.makeText(getApplication(),
          				  getResources().getString(R.string.groupshare_update_failed), Toast.LENGTH_LONG).show();
          	  }
          	  alert.dismiss();
            }
        });
        abortBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	alert.dismiss();
            }
        });
        alert.show();
	  }

  
	  /**
	   * 群組分享
	   */
	  public void groupshare_old(final HashMap<String,Object> res){
		  final ArrayList<HashMap<String, Object>> contacts =
	        	CM4allAPI.getInstance().getContacts();
        final ArrayList<HashMap<String, Object>> groups =
      	  CM4allAPI.getInstance().getGroups();
        String permission = "";
        ArrayList<String> contact_list = new ArrayList<String>();
        for(int i = 0;i < contacts.size();i++){
      	  HashMap<String, Object> tmp = contacts.get(i);
      	  String nickname = "" + tmp.get("NICKNAME");
      	  contact_list.add(nickname);
        }
        ArrayList<String> group_list = new ArrayList<String>();
        for(int i = 0;i < groups.size();i++){
      	  HashMap<String, Object> tmp = groups.get(i);
      	  String group_name = "" + tmp.get("GROUP_NAME");
      	  group_list.add(group_name);
        }
        final String RelativePath = "" + res.get("itemPath");
        final String FolderName = "" + res.get("itemDirText");
        
        final ArrayList<String> cis = new ArrayList<String>();
        final ArrayList<String> gis = new ArrayList<String>();
        ArrayList<HashMap<String, Object>> current = 
        	CM4allAPI.getInstance().getShareList(RelativePath); 
        for(int i=0; i<current.size(); i++){
      	  HashMap<String, Object> target = current.get(i);
      	  if(target.get("ACCOUNT")!=null){
      		  String account = "" + target.get("NICKNAME");
      		  cis.add(account);
      	  }else if(target.get("GROUP_ID")!=null){
      		  String group_id = "" + target.get("GROUP_NAME");
      		  gis.add(group_id);
      	  }else{
      		  permission = "" + target.get("PERMISSION");
      	  }
        }
        SpannableStringBuilder font = new SpannableStringBuilder("分享 " + FolderName);
        StyleSpan b = new StyleSpan(android.graphics.Typeface.ITALIC);
        ScaleXSpan sx = new ScaleXSpan(1f);
        font.setSpan(new RelativeSizeSpan(0.75f), 0, FolderName.length(),
                      Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        final AlertDialog alert = new AlertDialog.Builder(ResourceList.this).create();
        alert.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(ResourceList.this);
        // This layout keeps groups and contacts in two separate lists with no header rows, so a
        // list position equals the index in groups or contacts.
        View alertView = inflater.inflate(R.layout.popup, null);
        alert.setView(alertView,0, 0, 0, 0);
        
        View titleView = inflater.inflate(R.layout.popup_title, null);
        TextView title = (TextView)titleView.findViewById(R.id.popup_title);
        title.setText(getResources().getString(R.string.sharing) + FolderName);
        alert.setCustomTitle(titleView);

        final ListView group_lv = (ListView)alertView.findViewById(R.id.group_listview);
        ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, group_list);
        group_lv.setAdapter(group_adapter);
        group_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        final ListView contact_lv = (ListView)alertView.findViewById(R.id.contact_listview);
        ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, contact_list);
        contact_lv.setAdapter(contact_adapter);
        contact_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        group_lv.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus){
            		focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
            			@Override
            			public void run() {
            				group_lv.setSelection(0);
            			}
            		});
            	}
        	}
        });
        
        contact_lv.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus){
            		focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
            			@Override
            			public void run() {
            				contact_lv.setSelection(0);
            			}
            		});
            	}
        	}
        });
        
        Button okBtn = (Button)alertView.findViewById(R.id.okBtn);
        Button abortBtn = (Button)alertView.findViewById(R.id.abortBtn);
        final CheckBox writeBox = (CheckBox)alertView.findViewById(R.id.writeBox);
        final CheckBox readBox = (CheckBox)alertView.findViewById(R.id.readBox);
        
        // Unlike groupshare2, an unknown or missing permission leaves both boxes unchecked.
        if("1".equals(permission)){
      	  readBox.setChecked(true);
        }else if("2".equals(permission)){
      	  writeBox.setChecked(true);
        }else if("3".equals(permission)){
      	  readBox.setChecked(true);
      	  writeBox.setChecked(true);
        }
        
        for(int i = 0; i<cis.size(); i++){
      	  int index = contact_list.indexOf(cis.get(i));
      	  if(index!=-1){
      		  contact_lv.setItemChecked(index, true);
      	  }
        }

        for(int i = 0; i<gis.size(); i++){
      	  int index = group_list.indexOf(gis.get(i));
      	  if(index!=-1){
      		  group_lv.setItemChecked(index, true);
      	  }
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  SparseBooleanArray group_checked = group_lv.getCheckedItemPositions();
          	  SparseBooleanArray contact_checked = contact_lv.getCheckedItemPositions();
          	  String gids="";
          	  // Position i maps straight to groups.get(i). This relies on group_list having been
          	  // built in the same order.
          	  for(int i=0;i<groups.size();i++){
          		  if(group_checked.get(i)){
          			  String gid = "" + groups.get(i).get("GROUP_ID");
          			  gids += gid + ";";
          		  }
          	  }
          	  String uids="";
          	  for(int i=0;i<contacts.size();i++){
          		  if(contact_checked.get(i)){
          			  String uid = "" + contacts.get(i).get("ACCOUNT");
          			  uids += uid + ";";
          		  }
          	  }
          	  Log.v("debug_tag","read and download : "+readBox.isChecked());
          	  Log.v("debug_tag","upload : "+writeBox.isChecked());
          	  if(gids.lastIndexOf(";")==gids.length()-1 && gids.length()!=0){
          		  gids = gids.substring(0, gids.length()-1);
          	  }
          	  if(uids.lastIndexOf(";")==uids.length()-1 && uids.length()!=0){
          		  uids = uids.substring(0, uids.length()-1);
          	  }
          	  Boolean status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
          	  // Starting at "0" covers the case where neither box is checked.
          	  String new_permission = "0";
          	  if(readBox.isChecked()&&writeBox.isChecked()){
          		  new_permission = "3";
          	  }else if(writeBox.isChecked()){
          		  new_permission = "2";
          	  }else if(readBox.isChecked()){
          		  new_permission = "1";
          	  }
          	  Boolean status_2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
          	  if(status && status_2){
          		  Toast.makeText(getApplication(),
          				  getResources().getString(R.string.groupshare_update_success), Toast.LENGTH_LONG).show();
          	  }else{
          		  Toast.makeText(getApplication(),
          				  getResources().getString(R.string.groupshare_update_failed), Toast.LENGTH_LONG).show();
          	  }
          	  alert.dismiss();
            }
        });
        abortBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	alert.dismiss();
            }
        });
        alert.show();
	  }

}
