// Stand-in for the QiYu customer-service SDK (com.qiyukf.unicorn.api): told the number of unread messages.
package com.qiyukf.unicorn.api;

public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
