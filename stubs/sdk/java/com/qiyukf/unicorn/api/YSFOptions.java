// Stand-in for the QiYu customer-service SDK (com.qiyukf.unicorn.api): the options given to Unicorn.init.
package com.qiyukf.unicorn.api;

public class YSFOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
}
