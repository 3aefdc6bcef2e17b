/*
 * Declares the calls a game makes into the SDK: setup with a Context and an NBResult callback,
 * account actions (login, logout, switch account, bind phone), server and role reporting, payment,
 * exit, and forwarding of Activity lifecycle and window events. Only signatures are fixed here; no
 * call order is enforced.
 */
package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Map;

/**
 * BELSANO SDK对游戏开放的接口
 */
public interface BELSANOInterface {
    void registerListener(Context context, NBResult gameNBResult);

    void init(Context context, NBResult gameNBResult);

    void login();

    void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info);

    void pay(NBPayInfo payInfo);

    void logout();

    void switchAccount();

    void exit();

    boolean isExitGame();

    void bindPhone();

    void onStart();

    void onRestart();

    void onPause();

    void onResume();

    void onStop();

    void onDestory();

    void finish();

    void onNewIntent(Intent intent);

    void onAttachedToWindow();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onWindowFocusChanged(boolean hasFocus);

    void onSaveInstanceState(Bundle outState);
}
