/*
 * Carries one outgoing call through the request classes: an id, the raw payload bytes, two maps of
 * extra values and the endpoint to call. The sendData implementations read the payload and id, and
 * receiveData copies the id and data map into the response. Setters called before sending
 * therefore change what is sent and echoed back.
 */
package com.lorsator.emapp.communication.bean;

import api.EndpointSelector;

import java.util.Map;

/**
 * 发送请求的实体类
 */
public class Request {

    /**
     * 请求标识
     */
    private String requestId;
    /**
     * 请求要发送的数据
     */
    private byte[] data;


    /**
     * 给http请求额外需要传递参数
     */
    private Map<String, Object> mapHttp;
    /**
     * 给其他回包项目额外带的数据
     */
    private Map<String, Object> mapData;

    /**
     * 调用信息
     */
    private EndpointSelector.Endpoint urls;


    /**
     * 构造方法
     */
    public Request(String requestId, byte[] data, Map<String, Object> mapHttp, Map<String, Object> mapData, EndpointSelector.Endpoint urls) {
        // References are stored as passed, so the byte array and maps stay shared with the caller.
        this.requestId = requestId;
        this.data = data;
        this.mapHttp = mapHttp;
        this.mapData = mapData;
        this.urls = urls;
    }


    public byte[] getData() {
        return data;
    }

    public Map<String, Object> getMapData() {
        return mapData;
    }

    public Map<String, Object> getMapHttp() {
        return mapHttp;
    }

    public String getRequestId() {
        return requestId;
    }

    public EndpointSelector.Endpoint getUrls() {
        return urls;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setMapData(Map<String, Object> mapData) {
        this.mapData = mapData;
    }

    public void setMapHttp(Map<String, Object> mapHttp) {
        this.mapHttp = mapHttp;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setUrls(EndpointSelector.Endpoint urls) {
        this.urls = urls;
    }
}
