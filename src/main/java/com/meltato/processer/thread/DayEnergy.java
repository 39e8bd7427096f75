/*
 * Sends the user id, filter and access token as a form-encoded POST to the day-energy endpoint and
 * turns the JSON reply into a Message for HomeFragment.handler. The reply's code becomes
 * message.what. Only code 1 attaches a Bundle with the day, month, year, all and current power
 * values, each defaulting to "0" when its key is absent. An empty body, a failed request or any
 * parse error gives what 0 with no data. The message is sent whether or not the request succeeded,
 * after the finally block has run.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.main.data.access.HomeFragment;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DayEnergy implements Runnable {
    private  String userId;    //用户ID
    private  String filter;  //过滤
    private  String tokenId; //ID验证码
    public DayEnergy(String userId,String filter,String tokenId) {
        this.userId=userId;
        this.filter=filter;
        this.tokenId=tokenId;
    }

    @Override
    public void run() {
        Message message = Message.obtain();
        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(ConnectParam.getDayEnergyURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // String.valueOf turns a null field into the text "null", so encode never receives
            // null. All three values travel in one urlencoded body.
            String urlParameters = "userId=" + URLEncoder.encode(String.valueOf(userId), "UTF-8") +
                    "&filter=" + URLEncoder.encode(String.valueOf(filter), "UTF-8") +
                    "&access_token=" + URLEncoder.encode(String.valueOf(tokenId), "UTF-8");
            // After URL encoding the body is pure ASCII, so its byte count equals its character
            // count, whatever the platform charset.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes writes the low byte of each char. That is exact here because the encoded
            // string is ASCII only.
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
            // An empty body leaves jsonObject null, which is reported further down as what 0.
            if(!response.toString().equals("")){
                jsonObject = new JSONObject(response.toString());
            }
            rd.close();
            if(jsonObject!=null){
                // The code is read with toString and Integer.valueOf, so either a JSON number or a
                // numeric string works. A non-numeric code throws and ends in the catch with what
                // 0.
                message.what = Integer.valueOf(jsonObject.get("code").toString());
                // Any code other than 1 is passed on as message.what but carries no Bundle.
                if(message.what ==1){
                    JSONObject jsonObjectData = (JSONObject)(jsonObject.get("data"));
                    //获取DayEnergy、MonthEnergy、YearEnergy、LifeEnergy数据
                    Bundle bundleData=new Bundle();
                    // opt returns null only for an absent key. A JSON null value passes this test
                    // and is stored as its string form.
                    if(jsonObjectData.opt("day")!=null){
                        bundleData.putString("DayEnergy",jsonObjectData.get("day").toString());
                    }else{
                        bundleData.putString("DayEnergy","0");
                    }
                    if(jsonObjectData.opt("month")!=null){
                        bundleData.putString("MonthEnergy",jsonObjectData.get("month").toString());
                    }else {
                        bundleData.putString("MonthEnergy","0");
                    }
                    if(jsonObjectData.opt("year")!=null){
                        bundleData.putString("YearEnergy",jsonObjectData.get("year").toString());
                    }else{
                        bundleData.putString("YearEnergy","0");
                    }
                    if(jsonObjectData.opt("all")!=null){
                        bundleData.putString("AllEnergy",jsonObjectData.get("all").toString());
                    }else{
                        bundleData.putString("AllEnergy","0");
                    }
                    if(jsonObjectData.opt("power")!=null){
                        bundleData.putString("CurrentEnergy",jsonObjectData.get("power").toString());
                    }else{
                        bundleData.putString("CurrentEnergy","0");
                    }
                    message.setData(bundleData);
                }
            }else{
                message.what = 0;
            }
        } catch (Exception e) {
            message.what=0;
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike, before the message is sent.
            FormPost.close(rd, conn);
        }
        //发送到界面进行UI处理
        HomeFragment.handler.sendMessage(message);
    }
}
