package com.lorsator.emapp.communication.bean;

/**
 * The device the application is connected to (BaseApplication.connectedDevice).
 */
public class Device {
}
