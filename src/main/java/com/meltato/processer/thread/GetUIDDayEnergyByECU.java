/*
 * POSTs eid, date, sid and the access token to the per-UID day-energy endpoint and turns the reply
 * into an ECU_UID_Power_Entity stored in EMAServer.uidPowerEntity. On code 1 it builds a 30-day
 * date list ending at date, plus a map from each UID to its comma-separated values, and then posts
 * what 2 to ModuleFragment.handler. Any other code, an empty body or an exception posts what 0 and
 * leaves the shared entity unchanged. The field is written before the message is sent, so the
 * handler can read it as soon as it sees code 2.
 */
package com.meltato.processer.thread;

import android.os.Message;

import com.meltato.main.data.access.ModuleFragment;
import com.meltato.processer.entity.ECU_UID_Power_Entity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class GetUIDDayEnergyByECU implements Runnable {
    private String ecuId;
    private String date;
    private String systemId;
    private String access_token;
    public GetUIDDayEnergyByECU(String ecuId, String systemId, String date,String access_token) {
        this.ecuId=ecuId;
        this.date=date;
        this.systemId=systemId;
        this.access_token=access_token;
    }

    @Override
    public void run() {
        Message message = Message.obtain();
        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(ConnectParam.getUIDDayEnergyByECUURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            String urlParameters = "eid=" + URLEncoder.encode(String.valueOf(ecuId), "UTF-8") +
                    "&date=" + URLEncoder.encode(String.valueOf(date), "UTF-8") +
                    "&sid=" + URLEncoder.encode(String.valueOf(systemId), "UTF-8") +
                    "&access_token=" + URLEncoder.encode(String.valueOf(access_token), "UTF-8");
            conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            //Get Response
            InputStream is = conn.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            //按行读取Response数据流
            while((line = rd.readLine()) != null) {
                response.append(line);
            }
            JSONObject jsonObject = null;
            // An empty body leaves jsonObject null, which is reported as what 0.
            if(!response.toString().equals("")){
                jsonObject = new JSONObject(response.toString());
            }
            rd.close();
            ECU_UID_Power_Entity energyEntity= new ECU_UID_Power_Entity();
            if(jsonObject!=null){
                message.what = Integer.valueOf(jsonObject.get("code").toString());
                if(message.what ==1){
                    String data = jsonObject.get("data").toString();
                    // The data string holds entries separated by '*', each of the form
                    // "uid/v1,v2,...". For "A1/3,4*B2/5" the loop below maps A1 to [3,4] and B2 to
                    // [5].
                    String[] dataArray = data.split("\\*");
                    String time = dataArray[dataArray.length-1];
                    StringBuffer buff = new StringBuffer();
                    //日期的数量固定为30天
                    for(int t=0;t<30;t++){
                        //以date为基准向前推算日期
                        Calendar cal =Calendar.getInstance();
                        // date must be in yyyyMMdd form. A parse failure throws ParseException and
                        // ends in the catch with what 0.
                        cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(date));
                        // The offset is -(29-t), so t=0 gives date minus 29 days and t=29 gives
                        // date itself, and the list runs oldest first. Calendar handles month and
                        // year rollover.
                        cal.add(Calendar.DATE, -(29-t));
                        String day = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
                        // Every day is followed by a comma, so the finished string ends with a
                        // trailing comma.
                        buff.append(day);
                        buff.append(",");
                    }
                    energyEntity.setTimeCount(30);
                    energyEntity.setTime(buff.toString());
                    HashMap<String,String[]> uidpowermap = new HashMap();
                    for(int t=0;t<dataArray.length;t++){
                        String uidenergy = dataArray[t];
                        // The UID is the text before the first '/'. An entry with no '/' gives pos
                        // -1, substring then throws, and the whole reply becomes what 0.
                        int pos = uidenergy.indexOf("/");
                        String uid = uidenergy.substring(0,pos);
                        String power = uidenergy.substring(pos+1);
                        String[] powerlist= power.split(",");
                        // If a UID appears twice, the later entry's values replace the earlier
                        // ones.
                        uidpowermap.put(uid,powerlist);
                    }
                    energyEntity.setUidpower(uidpowermap);
                    EMAServer.uidPowerEntity = energyEntity;
                    // The server's code 1 is replaced by 2, which is the success code
                    // ModuleFragment receives.
                    message.what = 2;
                }else{
                    message.what = 0;
                }
            }else{
                message.what = 0;
            }
        } catch (Exception e) {
            message.what=0;
            e.printStackTrace();
        } finally {
            FormPost.close(rd, conn);
        }
        //发送到界面进行UI处理
        ModuleFragment.handler.sendMessage(message);    }
}
