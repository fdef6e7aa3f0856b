package com.fenlarix.duoyinsu.entity;

public interface HttpsHelper {
    /**
     * The account server, set by the system property otpvault.server.
     */
    String SERVER = System.getProperty("otpvault.server", "https://account.otpvault.example");
    String GETMOBILECODE = SERVER + "/verify/mobile/";//手机验证码
    String LOGIN = SERVER + "/user/login_v2";//登陆
    String LOGIN1 = "https://test.otpvault.example/verify/mobile/";//登陆
    String LOGIN2 = "https://test.otpvault.example/login/?next=/";//登陆
    String GET_SECRET = SERVER + "/api/fetch";//获取密钥列表
    /**
     * Plain http on port 8080, unlike the https endpoints.
     */
    String GET_SECRET1 = "http://account.otpvault.example:8080/api/fetch";//获取密钥列表
    String GET_SECRET2 = "http://account.otpvault.example:8080/api/fetch_test";//获取密钥列表
    /**
     * DEL_SECRET, ADD_SECRET and GET_SECRET share one URL, so the request itself has to tell the
     * operations apart.
     */
    String DEL_SECRET = SERVER + "/api/fetch";//删除密钥
    String ADD_SECRET = SERVER + "/api/fetch";//添加密钥
    String HELPER = "https://h5.otpvault.example/static/as/faq.html";//帮助界面
    String ABOUT = "https://h5.otpvault.example/static/as/contact_01.html";//关于我们
}
