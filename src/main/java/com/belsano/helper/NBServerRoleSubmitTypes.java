/*
 * Names which of three moments a submitServerAndRole call reports.
 */
package com.belsano.helper;

/**
 * 区服角色信息的提交时机
 */
public enum NBServerRoleSubmitTypes {
    SELECT_SERVER,
    CREATE_ROLE,
    ROLE_LEVELUP
}
