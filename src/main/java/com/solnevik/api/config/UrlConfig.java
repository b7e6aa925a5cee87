/*
 * Holds the server's three host bases and its fixed request paths as public static strings. Only
 * the hosts are non-final, so they can be reassigned while the paths cannot. A request URL is
 * formed by appending a path to a host.
 */
package com.solnevik.api.config;

/**
 * Server hosts and paths. ApiManager.init picks URL_ROOT; the hosts are settings a run may point
 * elsewhere.
 */
public class UrlConfig {
    /**
     * Non-final, so a new value assigned at run time applies to every URL built after the
     * assignment.
     */
    public static String URL_ROOT = "https://api.example";
    public static String URL_CMS = "https://cms.example";
    public static String URL_LOG = "https://log.example";

    /**
     * Every path begins with a slash and no host ends with one, so plain concatenation such as
     * URL_ROOT + UserLogin gives exactly one slash between them.
     */
    public static final String UserLogin = "/api/UserLogin";
    public static final String UserSync = "/api/UserSync";
    public static final String UserSyncStream = "/api/UserSyncStream";
    public static final String UserHeartbeat = "/api/UserHeartbeat";
    public static final String UserUploadScore = "/api/UserUploadScore";
    public static final String UserGetUserRank = "/api/UserGetUserRank";
    public static final String ChannelpayOrder = "/api/ChannelpayOrder";
    public static final String ChannelpayGetAppVersion = "/api/ChannelpayGetAppVersion";
    public static final String ConfigSync = "/api/ConfigSync";
    public static final String Serverinfo = "/api/Serverinfo";
    public static final String DedeemConsume = "/api/DedeemConsume";
    public static final String RedeemConsume = "/api/RedeemConsume";
    public static final String RedeemUserConsume = "/api/RedeemUserConsume";
    public static final String feedback = "/api/feedback";
    public static final String FeedbackAddExtraData = "/api/FeedbackAddExtraData";
    public static final String getActivitiesWithChannel = "/api/getActivitiesWithChannel";
    public static final String gameAnoncementsWithChannel = "/api/gameAnoncementsWithChannel";
    public static final String GoogleValidate = "/api/GoogleValidate";
    public static final String UserGoogleValidate = "/api/UserGoogleValidate";
    public static final String GamekeyinfoUpload = "/api/GamekeyinfoUpload";
    public static final String datareport = "/api/datareport";
}
