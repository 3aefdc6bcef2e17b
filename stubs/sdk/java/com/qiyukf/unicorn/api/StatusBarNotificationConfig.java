// Stand-in for the QiYu customer-service SDK (com.qiyukf.unicorn.api): the notification settings,
// used with their defaults (the stand-in shows no notifications).
package com.qiyukf.unicorn.api;

public class StatusBarNotificationConfig {
}
