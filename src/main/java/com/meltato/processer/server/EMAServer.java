/*
 * An Android Service whose lifecycle callbacks only log and defer to the base class, while its
 * static methods act as the app's entry points for background work. Each static method builds a
 * Runnable from its arguments and starts it on a new Thread, so the caller returns at once. For
 * the tasks shown here, results come back later as Handler messages rather than return values. The
 * public static fields are one shared copy for the whole process; uidPowerEntity, for example, is
 * filled by GetUIDDayEnergyByECU before it posts its success message. Three methods choose between
 * an ECU-based task and a view-based task by testing whether groupviewid is null or empty.
 */
package com.meltato.processer.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.meltato.processer.entity.ECU_UID_Position_Entity;
import com.meltato.processer.entity.ECU_UID_Power_Entity;
import com.meltato.processer.entity.Module_View_Entity;
import com.meltato.processer.thread.ChangeECUIDToUserSetting;
import com.meltato.processer.thread.CheckUpgrade;
import com.meltato.processer.thread.DayEnergy;
import com.meltato.processer.thread.DayPower;
import com.meltato.processer.thread.DownloadNewAPK;
import com.meltato.processer.thread.DrawDone;
import com.meltato.processer.thread.GetEcuListView;
import com.meltato.processer.thread.GetInstallerInfo;
import com.meltato.processer.thread.GetToken;
import com.meltato.processer.thread.GetUIDDayEnergyByECU;
import com.meltato.processer.thread.GetUIDDayEnergyByView;
import com.meltato.processer.thread.GetUIDPowerByECU;
import com.meltato.processer.thread.GetUIDPowerByView;
import com.meltato.processer.thread.GetUserInfo;
import com.meltato.processer.thread.GetViewBySystemId;
import com.meltato.processer.thread.GetViewDetailByECU;
import com.meltato.processer.thread.GetViewDetailByView;
import com.meltato.processer.thread.LifetimeEnergy;
import com.meltato.processer.thread.LoginEMAApp;
import com.meltato.processer.thread.LoginOutEMAApp;
import com.meltato.processer.thread.MonthEnergy;
import com.meltato.processer.thread.YearEnergy;
import com.meltato.processer.thread.reflashModuleData;
import com.meltato.util.UITools.SeatTable;
import com.meltato.util.upgrade.MyProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMAServer extends Service{
    private static final String TAG = "EMAServer";

    /**
     * Row and column bounds of the current view. Nothing in this class assigns them, and being
     * static they have one value shared by every caller.
     */
    public static int currentviewmaxRow;
    public static int currentviewmaxCol;
    /**
     * Starts as the string "0" rather than null, so it can be compared before any view has been
     * chosen.
     */
    public static String currentStyle="0";  //当前视图的模块路径
    public static String sharedECUFlag;  //共享ECU的标志位
    public static String nowDate;  //当前模块界面下获取的数据时间
    /**
     * A single map instance is created when the class loads and is shared by every user of
     * EMAServer.
     */
    public static Map<String,String> sharedECUList = new HashMap(); //共享ECU列表
    public static List<Module_View_Entity> moduleviewentityList;  //当前全视图下所有模块（不管在不在一个panel中）的集合
    public static Module_View_Entity nowmoduleView; //当前选中显示的模块信息
    public static List<ECU_UID_Position_Entity> positionEntityList; //当前模块的UIDPosition集合
    public static HashMap<String,List<ECU_UID_Position_Entity>> multiviewPostionEntity; //全视图显示下所有模块的UIDPosition集合
    public static String[] styleLabels;  //显示模式的名称 (moduleStyleList)
    /**
     * GetUIDDayEnergyByECU writes this on its worker thread just before it posts code 2 to
     * ModuleFragment.handler, so whoever handles that message finds the new entity here.
     */
    public static ECU_UID_Power_Entity uidPowerEntity;
    /* 接口回调 */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to the service. The static methods below need
        // no service instance at all.
        Log.v(TAG, "EMAServer onBind");
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "EMAServer onCreate");
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base Service decides the return value, so restart behaviour after the process is
        // killed is the framework default.
        Log.v(TAG, "EMAServer onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /* 对外接口 */
    public static void GetDayEnergy(String userId,String filter,String tokenId){
        // The totals arrive as a message on HomeFragment.handler, not as a return value; see
        // DayEnergy for the message codes.
        DayEnergy dayEnergyThread = new DayEnergy(userId,filter,tokenId);
        (new Thread(dayEnergyThread)).start();
    }

    public static void CheckUpgradeThread(boolean checkNetWorkFlag,boolean checkSdCardFlag,Float versionName){
        // Every call starts its own thread, so repeated calls run side by side rather than
        // replacing an earlier check.
        CheckUpgrade checkUpgradeThread = new CheckUpgrade(checkNetWorkFlag,checkSdCardFlag,versionName);
        (new Thread(checkUpgradeThread)).start();
    }

    public static void DownloadNewAPKThread(String path, String filepath, MyProgressDialog pd){
        // The task saves EMAApp.apk inside filepath and reports to
        // LoadingActivity.checkUpgradeHandler: code 5 on success, code 4 on failure. pd's progress
        // bar is updated from the worker thread while the file downloads.
        DownloadNewAPK downloadNewAPK = new DownloadNewAPK(path,filepath,pd);
        (new Thread(downloadNewAPK)).start();
    }

    public static void LoginEMAAppThread(String userName,String password ,String tokenID,String filter){
        // The credentials are passed to the LoginEMAApp task unchanged; nothing is checked here.
        LoginEMAApp loginEMAApp = new LoginEMAApp(userName,password,tokenID,filter);
        (new Thread(loginEMAApp)).start();
    }

    public static void LoginOutEMAAppThread(String userId){
        LoginOutEMAApp LoginOutEMAApp = new LoginOutEMAApp(userId);
        (new Thread(LoginOutEMAApp)).start();
    }

    public static void GetDayPower(String ecuId,String timezone,String starttime,String access_token){
        // DayPower, MonthEnergy and YearEnergy all receive the ECU id, timezone, start time and
        // token in the same order. LifetimeEnergy takes no start time.
        DayPower DayPowerThread = new DayPower(ecuId,timezone,starttime,access_token);
        (new Thread(DayPowerThread)).start();
    }

    public static void GetMonthEnergy(String ecuId,String timezone,String starttime,String access_token){
        MonthEnergy monthEnergyThread = new MonthEnergy(ecuId,timezone,starttime,access_token);
        (new Thread(monthEnergyThread)).start();
    }

    public static void GetYearEnergy(String ecuId,String timezone,String starttime,String access_token){
        YearEnergy YearPowerThread = new YearEnergy(ecuId,timezone,starttime,access_token);
        (new Thread(YearPowerThread)).start();
    }

    public static void GetLifetimeEnergy(String ecuId,String timezone,String access_token){
        LifetimeEnergy LifetimePowerThread = new LifetimeEnergy(ecuId,timezone,access_token);
        (new Thread(LifetimePowerThread)).start();
    }

    public static void GetUserInfo(String userId,String filter,String access_token){
        GetUserInfo GetUserInfoThread = new GetUserInfo(userId,filter,access_token);
        (new Thread(GetUserInfoThread)).start();
    }

    public static void GetEcuListView(String userId,String filter,String access_token){
        GetEcuListView GetEcuListViewThread = new GetEcuListView(userId,filter,access_token);
        (new Thread(GetEcuListViewThread)).start();
    }

    public static void GetInstallerInfo(String userId,String filter,String access_token){
        GetInstallerInfo GetInstallerInfoThread = new GetInstallerInfo(userId,filter,access_token);
        (new Thread(GetInstallerInfoThread)).start();
    }

    public static void ChangeECUIDToUserSetting(String defaultECUId){
        // The id reaches SettingFragment.handler as a message, so the setting is applied on the
        // handler's thread, not on the caller's.
        ChangeECUIDToUserSetting changeECUIDToUserSetting = new ChangeECUIDToUserSetting(defaultECUId);
        (new Thread(changeECUIDToUserSetting)).start();
    }

    public static void GetToken(String appId,String flag){
        GetToken getToken = new GetToken(appId,flag);
        (new Thread(getToken)).start();
    }
    public static void GetUIDDayEnergy(String eid,String sid,String groupviewid,String date,String access_token,String shareflag){
        // A null or empty groupviewid selects the ECU query, which does not receive shareflag. Any
        // other value runs the view query, which does not receive eid. For example, groupviewid ""
        // with eid "E1" starts GetUIDDayEnergyByECU for E1.
        if(groupviewid==null||groupviewid.equals("")){
            GetUIDDayEnergyByECU uidDayEnergyByECU = new GetUIDDayEnergyByECU(eid,sid,date,access_token);
            (new Thread(uidDayEnergyByECU)).start();
        }else{
            GetUIDDayEnergyByView uidDayEnergyByView = new GetUIDDayEnergyByView(groupviewid,sid,date,access_token,shareflag);
            (new Thread(uidDayEnergyByView)).start();
        }
    }
    public static void GetUIDPower(String eid,String sid,String groupviewid,String date,String access_token,String shareflag){
        // Same null-or-empty split as GetUIDDayEnergy, except that the view-based power task also
        // receives eid.
        if(groupviewid==null||groupviewid.equals("")){
            GetUIDPowerByECU uidPowerByECU = new GetUIDPowerByECU(eid,sid,date,access_token);
            (new Thread(uidPowerByECU)).start();
        }else{
            GetUIDPowerByView uidPowerByView = new GetUIDPowerByView(groupviewid,sid,eid,date,access_token,shareflag);
            (new Thread(uidPowerByView)).start();
        }
    }
    public static void GetViewDetail(String ecuId,String systemId,String groupviewid,String ecucfgorderId,String access_token,String shareflag){
        // Same test on groupviewid. Only the ECU branch uses ecuId and ecucfgorderId; both
        // branches pass shareflag.
        if(groupviewid==null||groupviewid.equals("")){
            GetViewDetailByECU viewDetailByECU = new GetViewDetailByECU(ecuId,systemId,ecucfgorderId,access_token,shareflag);
            (new Thread(viewDetailByECU)).start();
        }else{
            GetViewDetailByView getViewDetailByView = new GetViewDetailByView(groupviewid,systemId,access_token,shareflag);
            (new Thread(getViewDetailByView)).start();
        }


    }
    public static void GetViewBySystemId(String systemId,String access_token,String shareflag){

        GetViewBySystemId getViewBySystemId = new GetViewBySystemId(systemId,access_token,shareflag);
        (new Thread(getViewBySystemId)).start();

    }
    public static void reflashModuleData(int scrollx,int typeMode){  //刷新模块数据线程
        // scrollx and typeMode are handed to the reflashModuleData task unchanged.
        reflashModuleData reflashModuleData = new reflashModuleData(scrollx,typeMode);
        (new Thread(reflashModuleData)).start();
    }
    public static void drawDoneThread(SeatTable st){  //SeatTable绘制完成线程

        // Starts a watcher that waits for st to finish drawing and then notifies ModuleFragment;
        // see DrawDone for the five-second limit.
        DrawDone drawDoneThread=  new DrawDone(st);
        (new Thread(drawDoneThread)).start();
    }
}
