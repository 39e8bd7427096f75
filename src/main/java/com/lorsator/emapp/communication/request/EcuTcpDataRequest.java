/*
 * Sends a payload to a device over a new TCP connection on each call and reads back one framed
 * reply. sendData connects to the address ApiUrls.deviceAddress builds from the stored local IP
 * and port 8899, then writes the data. It reads chunks until the total reaches the length
 * announced in the frame header plus one, and checks that the frame starts with "APS" and ends
 * with a newline. Every outcome except a failed connect is recorded through setConnectedStatus,
 * and the socket is closed in finally on every path. receiveData wraps the returned array, the
 * request id and the data map into a ResponseData.
 */
package com.lorsator.emapp.communication.request;

import android.util.Log;

import common.ByteUtils;
import common.ResponseData;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.communication.bean.Request;

import app.util2.DateUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import app.util.ApiUrls;

public class EcuTcpDataRequest implements IDataRequest<byte[], ResponseData> {

    private static final String TAG = "EcuTcpDataRequest";

    /**
     * Byte count of the latest read, reset to 0 at the start of each send.
     */
    private int reply_length;

    private void setConnectedStatus(String flag) {
        Date now = new Date(System.currentTimeMillis());
        Map<String, Object> extras = new HashMap<>();
        extras.put("time",DateUtils.formatDate(now, "yyyy-MM-dd HH:mm:ss"));
        extras.put("flag", flag);
        BaseApplication.setExtras(extras);
    }
    private int getReply_length() {
        return reply_length;
    }
    private void setReply_length(int reply_length) {
        this.reply_length = reply_length;
    }

    @Override
    public ResponseData receiveData(byte[] reply, Request request) {
        Log.i(TAG, "receive:" + request.getRequestId() + " reply:" + Arrays.toString(reply));
        String requestId = request.getRequestId();
        Map<String, Object> map = request.getMapData();
        ResponseData data = new ResponseData();
        data.setMapData(map);
        data.setRequestId(requestId);
        data.setData(reply);
        if (reply != null) {
            data.setStatus(200);
        }
        return data;
    }

    @Override
    public byte[] sendData(Request request) {
        byte data[] = request.getData();//要发送的数据
        setReply_length(0);
        //定义在try语句外面，这样在finally语句中可以调用
        Socket socket = null;

        try {
            // 需要服务器的ip地址和端口号，才能获得正确的Socket对象
            String localIp = BaseApplication.getApStorageInfo().getLocalIp();
            socket = new Socket();
            //设置连接超时和读取超时时间
            try {
                // Connecting waits at most 3 s; after that, each read may block up to 50 s before
                // a timeout exception reaches the outer catch.
                socket.connect(ApiUrls.deviceAddress(localIp, 8899), 3000);
                socket.setSoTimeout(50000);
            } catch (Exception e) {
                // 连接失败时不修改连接状态
                System.out.println(e.toString());
                return null;
            }


            OutputStream out = socket.getOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            dout.write(data,0,data.length);

            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
            DataInputStream dis = new DataInputStream(bis);

            int reply_total = 0;
            byte reply_temp[] = new byte[65535];
            // reply collects all chunks; on success the full 65535-byte buffer is returned, and
            // the bytes after reply_total stay zero.
            byte reply[] = new byte[65535];
            int reply_expect = 0;

            // At most 64 reads are made; running out falls through to the "false" status below.
            for (int i = 0; i < 64; i++) {
                setReply_length(dis.read(reply_temp));

                // The expected length is read once, from the four bytes at offset 5 through
                // ByteUtils.readInt, as soon as a chunk of at least 9 bytes arrives.
                if (reply_expect == 0 && getReply_length() >= 9) {
                    reply_expect = ByteUtils.readInt(reply_temp,5,4);
                }
                // The frame is complete when expected + 1 equals the total after this chunk. With
                // an expected value of 20, a first chunk of 12 bytes is stored, and a second of 9
                // completes it because 20 + 1 = 9 + 12. This check runs before the short-chunk
                // check, so a last chunk under 9 bytes is accepted when it completes the frame.
                if (reply_expect+1 == getReply_length() + reply_total) {
                    System.arraycopy(reply_temp, 0, reply, reply_total, getReply_length());
                    reply_total += getReply_length();
                    // Besides its length, a valid frame must start with "APS" and end with a
                    // newline byte.
                    if (ByteUtils.readString(reply,0,3).equals("APS") && reply_total >= 9) {
                        if(ByteUtils.readString(reply,reply_total-1,1).equals("\n")) {
                            //设置连接成功
                            setConnectedStatus("true");
                            // 正常返回回报
                            return reply;
                        }else {
                            System.out.println("Length is incorrect.");
                            setConnectedStatus("false");
                            return null;
                        }
                    } else {
                        System.out.println("Length is too short.");
                        setConnectedStatus("false");
                        return null;
                    }

                } else if (getReply_length() < 9) {
                    // A chunk under 9 bytes that does not finish the frame fails, and so does -1,
                    // which read returns at end of stream.
                    System.out.println("Length is too short2.");
                    setConnectedStatus("false");
                    return null;
                } else {
                    System.arraycopy(reply_temp, 0, reply, reply_total, getReply_length());
                    reply_total += getReply_length();
                }
            }
            // 读取次数用尽仍未收到完整回报
            setConnectedStatus("false");

        } catch (Exception e) {
            System.out.println(e.toString());
            setConnectedStatus("false");
        } finally {
            // This also runs after the early returns, so every socket that was created is closed.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return null;
    }

}
