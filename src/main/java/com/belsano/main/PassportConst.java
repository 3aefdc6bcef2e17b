/*
 * Constants shared by the passport classes: the server base address, the names of the three
 * preference files and the keys inside them, and the path of each account endpoint, each appended
 * to SDK_HOST when a request is built.
 */
package com.belsano.main;

/**
 * Package-private holder read only through static fields; SDK_HOST is resolved once, at class
 * load, from the belsano.sdk.host system property, falling back to the built-in host.
 */
class PassportConst {

    /**
     * SDK服务器地址
     */
    protected static final String SDK_HOST = System.getProperty("belsano.sdk.host", "https://sdk.gameplatform.example");

    /**
     * 最后登录用户名的SharedPreferences的key
     */
    protected static final String KEY_LAST_USERNAME = "BELSANO_PASSPORT_LAST_USERNAME";

    /**
     * 本地SharedPreferences存储文件
     */
    protected static final String SECURE_PREFERENCES_FILE = "newnbsdk.passport.xml";
    /**
     * Passwords sit in their own file keyed directly by username, apart from the user list and
     * last-user entry in the main file.
     */
    protected static final String SECURE_PREFERENCES_PWD_FILE = "newnbsdk.passport.pwd.xml";
    /**
     * Read and written by getToken, addToken and clearToken; login falls back to this file when a
     * user has no stored password.
     */
    protected static final String SECURE_PREFERENCES_TOKEN = "newnbsdk.passport.token.xml";

    /**
     * SharedPreferences用于存储登录过的所有用户的key
     * 数据 ：LOGIN_USERS = [username1, username2, ...]
     */
    protected static final String KEY_ALL_LOGIN_USERS = "BELSANO_PASSPORT_ALL_LOGIN_USERS";
    /**
     * SharedPreferences用于存储用户登录token的key前缀
     */
    protected static final String KEY_LOGIN_TOKEN = "BELSANO_PASSPORT_LOGIN_TOKEN";

    /**
     * 登录
     */
    protected static final String LOGIN_URI = "/passport/user/login";

    /**
     * 用户快速注册
     */
    protected static final String QUICK_REGISTER_URI = "/passport/user/register-quick";

    /**
     * 用户注册
     */
    protected static final String REGISTER_URI = "/passport/user/register";

    /**
     * 用户信息/账号绑定信息获取接口
     */
    protected static final String IS_BIND = "/passport/user/is-bind";

    /**
     * 已登录用户变更密码
     */
    protected static final String EDIT_PWD_URI = "/passport/user/edit-password";

    /**
     * 手机号修改密码
     */
    protected static final String EDIT_PWD_URI_PHONE = "/passport/mobile/reset-pass";


    /**
     * 邮箱修改密码
     */
    protected static final String EDIT_PWD_URI_EMAIL = "/passport/email/reset-pass";

    /**
     * 发送手机验证码
     */
    protected static final String PHONE_CODE = "/passport/mobile/sendcode";

    /**
     * 手机验证码验证
     */
    protected static final String PHONE_CODE_VERIFY = "/passport/mobile/verify";

    /**
     * 手机快速登录
     */
    protected static final String PHONE_FAST_LOGIN = "/passport/mobile/smslogin";

    /**
     * 手机绑定
     */
    protected static final String PHONE_BIND = "/passport/mobile/bind";


    /**
     * 发送邮箱验证码
     */
    protected static final String EMAIL_CODE = "/passport/email/sendcode";

    /**
     * 邮箱验证码验证
     */
    protected static final String EMAIL_CODE_VERIFY = "/passport/email/verify";

    /**
     * 获取本设备登录过的用户
     */
    protected static final String UDID_USERS_URI = "/passport/user/udid-users";

    /**
     * 获取游戏客服信息
     */
    protected static final String GAME_KEFU = "/platform/game/kefu";

}
