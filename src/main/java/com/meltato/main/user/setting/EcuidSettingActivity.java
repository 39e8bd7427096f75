/*
 * Lets the user pick the active ECU from the list stored in the "EMAAppUserInfo" preferences.
 * initView parses the stored ECU ids with the user id into a list and shows it with
 * MyECUListAdapter, marking the saved default. If no default is saved, the first entry becomes the
 * default. A row tap moves the check mark, passes the id to EMAServer.ChangeECUIDToUserSetting and
 * saves it as "defultECU". An empty or unparsable list shows a short toast instead of a list.
 */
package com.meltato.main.user.setting;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltato.R;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.BaseUtilClass;
import com.meltato.util.menu.MyECUListAdapter;
import com.meltato.util.slideview.SwipeBackActivity;

import java.util.ArrayList;

/**
 * @description The class EcuidSettingActivity for choose different ecu
 *
 */
public class EcuidSettingActivity extends SwipeBackActivity{
	private Context context;
	/**
	 * Static, and reassigned on every onCreate to the same named preference file.
	 */
	private static SharedPreferences preferences;
	/**
	 * Loaded once in initView and set to the first entry if it is empty. Row clicks save a new
	 * default to preferences but do not change this field.
	 */
	private static String defultECU;
	private boolean closeFlag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecu_setting);
		context = this;
		// Opened before initView, which reads the default ECU, the ECU id list and the user id
		// from it.
		preferences = context.getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
		initView();
		initActionBar();
	}
	
	private void initActionBar() {
        // set custom to actionbar
        View actionBarCustomerView = getLayoutInflater().inflate(
                R.layout.customer_title3, (ViewGroup) findViewById(R.id.customer_title2),
                false);
        TextView actionBarCustomerText = (TextView) actionBarCustomerView
                .findViewById(R.id.head_center_text3);
        Typeface open = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.textfont));
        actionBarCustomerText.setTypeface(open, Typeface.BOLD);
        actionBarCustomerText.setText(getResources().getString(R.string.setting_ecu));

        // show the custom view in the actionbar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ActionBar.LayoutParams param = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarCustomerView, param);
        }
    }
	
	public void CloseActivity(View v){
		if(closeFlag){
    		this.finish();
    		closeFlag = false;
    		SettingFragment.ClickFlag = true;
    	}
	}
	
	/**
	 * function：choose the different ecu
	 */
	private void initView(){
		// A null or empty string both count as no saved default below.
		defultECU = preferences.getString("defultECU", null);
		ListView listView = (ListView) findViewById(R.id.ecu_setting_ecuListView);
		/*get list of ecuid,and check whether there is errors*/
        String ecuids = preferences.getString("ecuId", null);
        String userId = preferences.getString("userId", null);
		// Null and an empty result are handled the same way: no adapter is set and the toast
		// appears.
		ArrayList<String> ecuListTemp = BaseUtilClass.dealWithJSONObjectAboutECUList(ecuids, userId);

		TextView ecu_setting_name = (TextView) findViewById(R.id.ecu_setting_name);

        Typeface myType = Typeface.createFromAsset(getResources()
                .getAssets(),
                this.getResources().getString(R.string.textfont2));
        ecu_setting_name.setTypeface(myType);

        if(ecuListTemp != null && !ecuListTemp.isEmpty()){
        	// Example: list [A, B] with no saved default gives default A, which is written back at
        	// once so the next visit starts from A.
        	if(defultECU == null || defultECU.equals("")){
        		defultECU = ecuListTemp.get(0);
            	/*update the ecuid in the preference*/
        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putString("defultECU", defultECU);
        		// apply() commits to memory at once and writes to disk in the background, so the
        		// click handler does not wait on storage.
        		editor.apply();
        	}
        	// The adapter is given the default so it can mark that row as checked when it draws
        	// the list.
        	MyECUListAdapter adaper = new MyECUListAdapter(context,ecuListTemp, defultECU);
        	listView.setAdapter(adaper);

        	/*set the listener*/
        	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		// Kept across clicks as the adapter position of the previously checked row.
        		int item = 0;
	    			@Override
	    			public void onItemClick(AdapterView<?> parent, View v,
	    					int position, long id) {

	    				/*clear all sub items of checked status*/
	    				for(int i=0;i < parent.getChildCount();i++){
	    					// Only rows currently on screen are children, so this pass hides the
	    					// check mark on visible rows only.
	    					ImageView layDetail = (ImageView) parent.getChildAt(i).findViewById(R.id.ecu_setting_image);
	    					layDetail.setVisibility(View.GONE);
		    				if(layDetail.getVisibility() == View.INVISIBLE){
		    					item = i;
		    				}
	    				}

	    				ImageView layDetail;
	    				// Turns the stored adapter position into a child index. Example: item 5
	    				// with first visible position 3 gives child 2. A row scrolled off screen
	    				// gives null and is skipped.
	    				View prevRow = parent.getChildAt(item - parent.getFirstVisiblePosition());
	    				if(prevRow != null){
	    					layDetail = (ImageView) ((RelativeLayout) prevRow).findViewById(R.id.ecu_setting_image);
	    					layDetail.setVisibility(View.INVISIBLE);
	    				}

	    				/*set status of current item*/
    					layDetail = (ImageView) v.findViewById(R.id.ecu_setting_image);
	        			// The tapped row's mark is shown last, so it stays visible after the rows
	        			// above were hidden.
	        			layDetail.setVisibility(View.VISIBLE);

    					item = position;
    					/*set checked ecuid*/
    					TextView txtItem = (TextView) v.findViewById(R.id.ecu_setting_info);
    					// The chosen id is read from the row's text view, not from the list, so it
    					// is whatever the adapter displayed.
    					String ecuid = txtItem.getText().toString();


    					// When EMAServer.sharedECUFlag equals "2", the tapped id is replaced by
    					// the default loaded at start. Both the server call and the saved
    					// preference then keep that default.
    					if("2".equals(EMAServer.sharedECUFlag)){
    						ecuid = defultECU;
    					}
    					// The server class is updated first, then the same id is stored under
    					// "defultECU" for the next launch.
    					EMAServer.ChangeECUIDToUserSetting(ecuid);
    					/*update the ecuid in the preference*/
    					SharedPreferences.Editor editor = preferences.edit();
    					editor.putString("defultECU", ecuid);
    					editor.apply();
	    			}
        	});

        }else{
        	// Shown when parsing gave null or no entries. The list view is then left without an
        	// adapter or click listener.
        	Toast.makeText(context, "can't get ECUlist", Toast.LENGTH_SHORT).show();
        }
    }
	
	
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.w("Destroyed", "EcuidSettingActivity is destroyed!");

    }

}
