package com.lorsator.emapp.communication.request;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.communication.bean.Request;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.util2.DateUtils;
import common.ResponseData;
import app.util.ApiUrls;

/**
 * Client type "TCP": sends the request bytes over a new TCP connection to port 8899 of the local
 * IP and reads one newline-terminated reply line (no APS frame). Connect timeout 3 s, read
 * timeout 50 s. Returns null when the connection fails or closes before the line ends.
 */
public class TcpDataRequest implements IDataRequest<byte[], ResponseData> {

    private void setConnectedStatus(String flag) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("time", DateUtils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
        extras.put("flag", flag);
        BaseApplication.setExtras(extras);
    }

    @Override
    public byte[] sendData(Request request) {
        String localIp = BaseApplication.getApStorageInfo().getLocalIp();
        try (Socket socket = new Socket()) {
            socket.connect(ApiUrls.deviceAddress(localIp, 8899), 3000);
            socket.setSoTimeout(50000);
            socket.getOutputStream().write(request.getData());
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                reply.write(b);
                if (b == '\n') {
                    setConnectedStatus("true");
                    return reply.toByteArray();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setConnectedStatus("false");
        return null;
    }

    @Override
    public ResponseData receiveData(byte[] reply, Request request) {
        ResponseData data = new ResponseData();
        data.setMapData(request.getMapData());
        data.setRequestId(request.getRequestId());
        data.setData(reply);
        if (reply != null) {
            data.setStatus(200);
        }
        return data;
    }
}
