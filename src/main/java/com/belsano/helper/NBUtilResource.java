/*
 * Finds a resource id by type and name in the app's own package; 0 means none found.
 */
package com.belsano.helper;

import android.content.Context;

/**
 * 按名字查找资源id
 */
public class NBUtilResource {
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
