// Stand-in for the LFFSDK game SDK (com.lufeifan.game.LFFSDK): the game's server, role and recharge
// events, implemented by the app.
package com.lufeifan.game.LFFSDK;

public interface SDKUpdateListener {
    void loginServer(String serverid, String servername);

    void updateLevel(String serverid, String nickname, int level);

    void updateNick(String serverid, String nickname);

    void recharge(String serverid, int amount, String orderid, String custom);
}
