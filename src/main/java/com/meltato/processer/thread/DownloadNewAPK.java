/*
 * Downloads path with a GET and saves the body as EMAApp.apk inside the filepath directory, moving
 * pd's progress bar as bytes arrive. On HTTP 200 and a complete read, the dialog is cancelled and
 * LoadingActivity.checkUpgradeHandler receives what 5 with the saved File under "file". Any other
 * status code, or any exception, gives what 4. The streams are closed in finally whatever the
 * outcome.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.meltato.load.LoadingActivity;
import com.meltato.util.upgrade.MyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadNewAPK implements Runnable {
    private String path;
    private String filepath;
    private MyProgressDialog pd;

    public DownloadNewAPK(String path, String filepath, MyProgressDialog pd) {
        this.path=path;
        this.filepath=filepath;
        this.pd=pd;
    }

    @Override
    public void run() {
        // Gives this worker thread a Looper. prepare throws if the thread already has one, which a
        // fresh Thread started by EMAServer does not.
        Looper.prepare(); //生成Loop
        Message message = Message.obtain();
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File file = new File(filepath);
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            //判断请求是否成功
            if (conn.getResponseCode() == 200) {
                //获取APK大小
                int length = conn.getContentLength();
                //设置进度条的最大进度
                pd.progressBar.setMax(100);
                is = conn.getInputStream();
                // Creates the filepath directory when it is missing, because apkFile is placed
                // inside it.
                if (!file.exists()) {
                    file.mkdir();
                }
                //文件名定义
                File apkFile = new File(filepath, "EMAApp.apk");
                fos = new FileOutputStream(apkFile);
                int count = 0;
                int process = 0;
                //创建字节
                byte[] buffer = new byte[1024];
                int numread;
                while((numread = is.read(buffer)) != -1){
                    fos.write(buffer, 0, numread);
                    //写后计数累加，已经读取的值
                    count += numread;
                    //已经读取数据和总文件大小的百分比
                    process = (int)(((float)count / length) * 100);
                    pd.progressBar.setProgress(process);
                }
                //刷新文件
                fos.flush();
                //关闭读取流
                fos.close();
                is.close();
                pd.cancel();
                //安装新的Apk
                message.what=5;
                Bundle bundleData =new Bundle();
                // File is Serializable, so the handler can read it back with
                // getSerializable("file").
                bundleData.putSerializable("file",apkFile);
                message.setData(bundleData);
            }else {
                //返回值不等于200，下载失败
                message.what=4;
            }
        }catch (Exception e) {
            e.printStackTrace();
            message.what=4;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //发送到界面开始进行UI处理
        LoadingActivity.checkUpgradeHandler.sendMessage(message);
        Looper.myLooper().quit();
        Looper.loop();//消息循环
    }
}
