/*
 * Holds fixed string constants for the channel SDK integration.
 */
package com.belsano.main;

/**
 * 对接渠道SDK的参数
 */
public class ConstSDK {
    public static final String PF_KEY_TO_BELSANO = "belsano";
    public static final String TKIO_APPKEY = "6a04dab09c6ddbf8a6d3ecb13e21ecf7";
}
