/*
 * Compile-time constants holding the game id, game key and a debug switch.
 */
package com.belsano.main;

/**
 * 聚合SDK的游戏参数
 */
public class ConstNB {
    public static final String GAME_ID = "1027";
    public static final String GAME_KEY = "c3f1e9a47b2d4e8f9a0b6c5d7e2f1a38";
    public static final boolean DEBUG = false;
}
