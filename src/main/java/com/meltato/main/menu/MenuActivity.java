/*
 * Hosts the main screen: a navigation drawer whose items switch among four fragments that share
 * one container, under a custom action bar with a title and a refresh button. onCreate first
 * restores sharing state into EMAServer from the "EMAAppUserInfo" preferences and creates the two
 * response handlers. It then adds the home, module and performance fragments, builds the drawer,
 * and asks EMAServer for installer info and the system view. State is shared through static
 * fields: menuFlag links the chosen drawer item to what refresh reloads, and the handlers write
 * server replies back into the same preferences. Back closes an open drawer first; otherwise it
 * offers logout, which stops EMAServer and finishes.
 */
package com.meltato.main.menu;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.meltato.R;
import com.meltato.main.data.access.HomeFragment;
import com.meltato.main.data.access.ModuleFragment;
import com.meltato.main.data.access.PerformanceFragment;
import com.meltato.main.user.setting.SettingFragment;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.BaseActivity;
import com.meltato.util.format.BaseFragment;
import com.meltato.util.format.BaseUtilClass;
import com.meltato.util.menu.ImageListAdapter;
import com.meltato.util.upgrade.MyDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * MenuActivity has 4 pages to be navigated through a drawer.
 * 
 * Inner class:
 * GetEucListhandler is internal inner class to handle messages from EMAServer
 * GetInstallerInfohandler is an internal inner class for handle getinstallerInfo response from EMAServer
 * 
 */
public class MenuActivity extends BaseActivity
		implements AdapterView.OnItemClickListener {
	private static FragmentManager fragmentManager;
	/**
	 * "1" means performance and "2" means module; any other value, set for home and settings,
	 * makes refresh fetch day energy.
	 */
	private static String menuFlag;
	@SuppressLint("StaticFieldLeak")
	private static DrawerLayout mDrawerLayout;
	@SuppressLint("StaticFieldLeak")
	private static ListView mDrawerList;
	private static String[] mPlanetTitles;
	@SuppressLint("StaticFieldLeak")
	private static TextView actionBarCustomerText;
	@SuppressLint("StaticFieldLeak")
	private static ImageButton refresh;
	private static String tokenId;
	private static String localUserId;
	private static MyDialog logoutDialog;
	/**
	 * Public and static so that code outside the activity can reach them; they are recreated on
	 * each onCreate with a weak link to the new activity.
	 */
	public static GetEucListhandler getEucListhandler;
	public static GetInstallerInfohandler getInstallerInfohandler;
	/**
	 * Created only when needed and set back to null right after each commit, so every fragment add
	 * gets a fresh transaction.
	 */
	private static FragmentTransaction mTransaction;
	private static SharedPreferences perference;
	
	/*
	 * (non-Javadoc)
	 * @see com.meltato.util.format.BaseActivity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("CommitTransaction") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawerlayout);
		initlogoutDialog();
		perference = getSharedPreferences("EMAAppUserInfo",
				MODE_PRIVATE);
		// Initialize the sharedECUFlag in EMAServer from the stored shareId.
		String shareId = perference.getString("shareId", null);
		String ecuIdList;
		if( shareId!= null&&!"".equals(shareId)){
			// The first 12 characters of shareId are the shared key and the rest is the flag. For
			// a 13-character id ending in "2", the flag is "2" and the key is the first 12
			// characters. An id shorter than 12 characters throws here.
			String flag = shareId.substring(12);
			EMAServer.sharedECUFlag = flag;
			// Only flag "2" puts an entry in sharedECUList: the first ECU number of the first
			// stored system is mapped to the 12-character key. Nothing is added if the ECU list or
			// the system list is missing.
			if ("2".equals(flag)) {
				ecuIdList = perference.getString("ecuId", null);
				if (ecuIdList != null && !ecuIdList.equals("")) {
					String systemIdJSON = perference.getString("systemId",
							null);
					JSONArray systemIdArrayList = JSON
							.parseArray(systemIdJSON);
					if (systemIdArrayList != null) {
						ArrayList<String> ecuNoList = BaseUtilClass
								.dealWithJSONObjectAboutECUList(ecuIdList,
										(String) systemIdArrayList.get(0));
						EMAServer.sharedECUList.put(ecuNoList.get(0),
								shareId.substring(0,12));
					}
				}
			}
		}else {
			// Empty rather than null, so GetViewBySystemId receives "" when nothing is shared.
			shareId="";
		}
		getEucListhandler = new GetEucListhandler(this);
		getInstallerInfohandler = new GetInstallerInfohandler(this);
		fragmentManager = getFragmentManager();
		// add the fragments at once, only the home fragment visible
		chooseFragmentByTag("HomeFragment", "HomeFragment");
		chooseFragmentByTag("ModuleFragment", "HomeFragment");		
		chooseFragmentByTag("PerformanceFragment", "HomeFragment");
		initDrawerlayout();
		/*
		 * set the menu flag, which the refresh button uses to know
		 * what the current fragment is
		 */
		menuFlag = "0";
		localUserId = perference.getString("userId", null);
		tokenId = perference.getString("tokenId", null);
		// Stays "" when no system list is stored; otherwise it is the first entry of the stored
		// JSON array.
		String systemId="";
		String systemIdJSON=perference.getString("systemId",null);
		JSONArray systemIdArrayList = JSON.parseArray(systemIdJSON);
		if (systemIdArrayList != null) {
			systemId = (String)systemIdArrayList.get(0);
		}
		EMAServer.GetInstallerInfo(localUserId, "i", tokenId);
		EMAServer.GetViewBySystemId(systemId, "", shareId);
	}

	/**
	 * choose the specific fragment which needs to be shown by tag
	 * @param tag current fragment needs to be shown
	 * @param currentFragment current visible fragment
	 */
	private static void chooseFragmentByTag(String tag,String currentFragment) {
		// A missing fragment is created from its tag, added under that tag to viewpager1 and
		// committed at once, so later lookups by tag find it. An existing fragment is not
		// re-added; BaseFragment.setVisibleToUser is told to show it. An unknown tag leaves mode
		// at -1 and does nothing.
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			Log.w(tag, "does not exist");
			int mode=-1;
			switch(tag){
			case "HomeFragment":
				mode=0;
				break;
			case "PerformanceFragment":
				mode=1;
				break;
			case "SettingFragment":
				mode=2;
				break;
			case "ModuleFragment":
				mode=3;
				break;
		 }
			switch(mode){
				case 0:
					if (mTransaction == null) {
						mTransaction = fragmentManager.beginTransaction();
					}
					fragment = HomeFragment.newInstance("1");
					mTransaction.add(R.id.viewpager1, fragment, tag);
					if(!tag.equals(currentFragment)){
						// Only the fragment being navigated to keeps its visible hint on; the ones
						// added in the background are marked not visible to the user.
						fragment.setUserVisibleHint(false);
					}
					// commitAllowingStateLoss lets the add go through even after the activity
					// state is saved, and executePendingTransactions runs it now rather than
					// later.
					mTransaction.commitAllowingStateLoss();
					mTransaction = null;
					fragmentManager.executePendingTransactions();

					break;
				case 1:
					if (mTransaction == null) {
						mTransaction = fragmentManager.beginTransaction();
					}
					fragment = PerformanceFragment.newInstance("0");
					mTransaction.add(R.id.viewpager1, fragment, tag);
					if(!tag.equals(currentFragment)){
						fragment.setUserVisibleHint(false);
					}
					mTransaction.commitAllowingStateLoss();
					mTransaction = null;
					fragmentManager.executePendingTransactions();
					break;
				case 2:
					if (mTransaction == null) {
						mTransaction = fragmentManager.beginTransaction();
					}
					fragment = SettingFragment.newInstance("0");
					mTransaction.add(R.id.viewpager1, fragment, tag);
					if(!tag.equals(currentFragment)){
						fragment.setUserVisibleHint(false);
					}
					mTransaction.commitAllowingStateLoss();
					mTransaction = null;
					fragmentManager.executePendingTransactions();
					break;
				case 3:
					if (mTransaction == null) {
						mTransaction = fragmentManager.beginTransaction();
					}
					fragment = ModuleFragment.newInstance("0");
					mTransaction.add(R.id.viewpager1, fragment, tag);
					if(!tag.equals(currentFragment)){
						fragment.setUserVisibleHint(false);
					}
					mTransaction.commitAllowingStateLoss();
					mTransaction = null;
					fragmentManager.executePendingTransactions();
					break;
			}
		} else {
			Log.w(tag, "is exist");
					int mode=-1;
			switch(tag){
				case "HomeFragment":
					mode=0;
					break;
				case "PerformanceFragment":
					mode=1;
					break;
				case "SettingFragment":
					mode=2;
					break;
				case "ModuleFragment":
					mode=3;
					break;
			}
			switch(mode){
				case 0:
					BaseFragment.setVisibleToUser("HomeFragment");
					break;
				case 1:
					BaseFragment.setVisibleToUser("PerformanceFragment");
					break;
				case 2:
					BaseFragment.setVisibleToUser("SettingFragment");
					break;
				case 3:
					BaseFragment.setVisibleToUser("ModuleFragment");
					break;
			}
		}
	}

	/**
	 * initialize the navigation drawer
	 */
	private void initDrawerlayout() {
		// The "menu" string array supplies the titles used by selectItem at indexes 0 to 3, so it
		// needs at least four entries.
		mPlanetTitles = getResources().getStringArray(R.array.menu);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// set up the drawer's list view with items and click listener
		ImageListAdapter adapter = new ImageListAdapter(this);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(this);
		View actionBarCustomerView = getLayoutInflater()
				.inflate(R.layout.customer_title2,
						(ViewGroup) findViewById(R.id.customer_title2),false);
		actionBarCustomerText = (TextView) actionBarCustomerView
				.findViewById(R.id.head_center_text2);
		// The typeface is loaded from the asset path stored in R.string.textfont.
		actionBarCustomerText.setTypeface(Typeface.createFromAsset(getAssets(),  
				getResources().getString(R.string.textfont)), Typeface.BOLD);
		actionBarCustomerText.setText(mPlanetTitles[0]);
		refresh = (ImageButton) actionBarCustomerView.findViewById(R.id.refresh);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			ActionBar.LayoutParams param = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(actionBarCustomerView, param);
		}
		// A transparent scrim keeps the content behind the open drawer from being dimmed.
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.transparent));
	}
	/**
	 * the method to handle the open and close of drawer layout
	 * @param v the parent view of drawer layout
	 */
	public void OpenOrCloseMenu(View v) {
		// The View argument matches the form of a layout onClick handler; the method only toggles
		// the drawer.
		if (!mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.openDrawer(mDrawerList);
		} else {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectItem(position);

	}
	/**
	 * handle clicks on drawer navigating items
	 * @param position the index of clicked item's list
	 */
	@SuppressLint("CommitTransaction") 
	private static void selectItem(int position) {
		// Positions 0 to 3 map to home, performance, module and settings. Settings sets menuFlag
		// to "0" and hides refresh, so refresh cannot reload anything while it is shown.
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
		switch (position) {
		case 0:
			menuFlag = "0";
			actionBarCustomerText.setText(mPlanetTitles[0]);
			refresh.setVisibility(View.VISIBLE);
			chooseFragmentByTag("HomeFragment", "HomeFragment");
			break;
		case 1:
			menuFlag = "1";
			actionBarCustomerText.setText(mPlanetTitles[1]);
			refresh.setVisibility(View.VISIBLE);
			chooseFragmentByTag("PerformanceFragment", "PerformanceFragment");
			break;
		case 2:
			menuFlag = "2";
			actionBarCustomerText.setText(mPlanetTitles[2]);
			refresh.setVisibility(View.VISIBLE);
			// ModuleFragment's static openLoading and stopPlay run before that fragment is shown.
			ModuleFragment.openLoading();
			ModuleFragment.stopPlay();
			chooseFragmentByTag("ModuleFragment", "ModuleFragment");
			break;
		case 3:
			menuFlag = "0";
			actionBarCustomerText.setText(mPlanetTitles[3]);
			// Hide refresh button when go into setting fragment
			refresh.setVisibility(View.GONE);
			chooseFragmentByTag("SettingFragment", "SettingFragment");
			break;
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w("Destroyed", "MenuActivity is destroyed!");
	}
	/**
	 * handle the click events of refresh button
	 * @param v parent view of refresh button 
	 */
	public void refreshHomeActivity(View v) {
		// The home branch asks EMAServer for day energy only when a user id was stored at
		// onCreate.
		if (menuFlag.equals("1")) {
			PerformanceFragment.refresh();
		} else if (menuFlag.equals("2")) {
			ModuleFragment.refresh(true);
		} else {
			if (localUserId != null) {
				EMAServer.GetDayEnergy(localUserId, "total", tokenId);
			}
		}

	}

	public static class GetEucListhandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep a finished activity in memory;
		 * messages that arrive after it is gone are dropped.
		 */
		WeakReference<MenuActivity> mActivityReference;

		public GetEucListhandler(MenuActivity activity) {
			mActivityReference = new WeakReference<MenuActivity>(activity);
		}
        /**
		 * deal with the response of GetEucList from EMAServer
		 */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MenuActivity menuActivity = mActivityReference.get();
            if (menuActivity == null) {
                return;
            }
            JSONObject result;
            switch (msg.what) {
                case 1:
                    // The "ecuMap" value must be a JSON object string; each of its keys is copied
                    // as a string into the preferences. A parse failure is only printed, and the
                    // edits are not applied because apply is never reached.
                    String ecuMapString = msg.getData().getString("ecuMap");
                    try {
                        result = new JSONObject(ecuMapString);
                        SharedPreferences.Editor edit = perference.edit();
                        Iterator<String> keyList = result.keys();
                        while (keyList.hasNext()) {
                            String key = keyList.next();
                            edit.putString(key, result.getString(key));
                        }
                        edit.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
		}
	}
	
	/*
	 * the inner class of MenuActivity to handler the getInstallerInfo's return by EMAServer
	 */
	public static class GetInstallerInfohandler extends Handler {
		WeakReference<MenuActivity> mActivityReference;

		public GetInstallerInfohandler(MenuActivity activity) {
			mActivityReference = new WeakReference<MenuActivity>(activity);
		}
        /**
		 * deal with the response of GetInstallerInfo from EMAServer
		 */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MenuActivity menuActivity = mActivityReference.get();
            if (menuActivity == null) {
                return;
            }
            Bundle bundle;
            switch (msg.what) {
                case 1: {
                    // Keys missing from the bundle store null, which SharedPreferences.Editor
                    // treats as removing that key.
                    SharedPreferences.Editor edit = perference.edit();
                    bundle = msg.getData();
                    edit.putString("installerName",
                            bundle.getString("installerName"));
                    edit.putString("installerEmail",
                            bundle.getString("installerEmail"));
                    edit.putString("installerTel",
                            bundle.getString("installerTel"));
                    edit.apply();
                }
                default:
                    break;
            }
		}
	}
	 /**
     * the logout dialog
     */
	private void initlogoutDialog(){
       
        // Built once in onCreate and reused by each back press. OK stops the EMAServer service and
        // finishes the activity; Cancel only dismisses the dialog.
        MyDialog.Builder builder = new MyDialog.Builder(this);
        builder.setPositiveButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        stopService(new Intent(MenuActivity.this, EMAServer.class));
                        logoutDialog = null;
                        finish();
                    }
                });
        builder.setMessage(getResources().getString(R.string.logout));
        builder.setTitle(getResources().getString(R.string.logout_title));
        builder.setNegativeButton(getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
        logoutDialog = builder.create();		
        
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed(){
		// Back first closes an open drawer; only with the drawer closed does it show the logout
		// dialog.
		if(mDrawerLayout.isDrawerOpen(mDrawerList)){
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		else{
			logoutDialog.show();
		}
	}	
}
