/*
 * Plain holder for one purchase request, filled through setters and read back through getters,
 * with toString giving every field on one line for logging.
 */
package com.belsano.helper;

/**
 * 游戏传入的支付信息
 */
public class NBPayInfo {
    /**
     * String fields start as empty strings, so their getters return non-null until a setter is
     * handed null.
     */
    private String cpOrderId = "";
    private String goodsId = "";
    private String goodsName = "";
    private String goodsDesc = "";
    /**
     * Whole cents, so a price of 6.00 is stored as 600.
     */
    private int orderAmount; // 订单金额，单位：分
    private String unitName = "";
    /**
     * Int fields left unset stay 0.
     */
    private int goodsNum;
    private int goinNum; // 到账的游戏货币数量
    private String cpExtra = "";

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public int getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(int orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public int getGoodsNum() {
        return goodsNum;
    }

    public void setGoodsNum(int goodsNum) {
        this.goodsNum = goodsNum;
    }

    public int getGoinNum() {
        return goinNum;
    }

    public void setGoinNum(int goinNum) {
        this.goinNum = goinNum;
    }

    public String getCpExtra() {
        return cpExtra;
    }

    public void setCpExtra(String cpExtra) {
        this.cpExtra = cpExtra;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order; a string field set to null prints as null rather
        // than failing.
        return "NBPayInfo{cpOrderId=" + cpOrderId + ", goodsId=" + goodsId + ", goodsName=" + goodsName
                + ", goodsDesc=" + goodsDesc + ", orderAmount=" + orderAmount + ", unitName=" + unitName
                + ", goodsNum=" + goodsNum + ", goinNum=" + goinNum + ", cpExtra=" + cpExtra + "}";
    }
}
