// Stand-in for the QiYu customer-service SDK (com.qiyukf.unicorn.api): the user the chats belong to.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
}
