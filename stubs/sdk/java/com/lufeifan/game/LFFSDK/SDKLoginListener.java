// Stand-in for the LFFSDK game SDK (com.lufeifan.game.LFFSDK): answer of LFFSdk.init, the game url.
package com.lufeifan.game.LFFSDK;

public interface SDKLoginListener {
    void loginGame(String url);
}
