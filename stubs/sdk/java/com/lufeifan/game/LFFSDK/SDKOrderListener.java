// Stand-in for the LFFSDK game SDK (com.lufeifan.game.LFFSDK): answer of LFFSdk.recharge, the order id.
package com.lufeifan.game.LFFSDK;

public interface SDKOrderListener {
    void order(String orderid);
}
