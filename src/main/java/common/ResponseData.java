package common;

import java.util.Map;

/**
 * Reply of a byte transport (EcuTcpDataRequest, DongleDataRequest, TcpDataRequest,
 * LXDataRequest): the raw reply bytes, the id of the request it answers, the request's extra data
 * and a status (200 once the transport returned a reply, else 0).
 */
public class ResponseData {

    private String requestId;
    private byte[] data;
    private Map<String, Object> mapData;
    private int status;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Map<String, Object> getMapData() {
        return mapData;
    }

    public void setMapData(Map<String, Object> mapData) {
        this.mapData = mapData;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
