package com.belvorix.im.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvorix.im.entity.User;
import com.belvorix.im.entity.UserElse;

import java.util.ArrayList;

/**
 * The signed-in user's local store in SharedPreferences: the access token, the user, the cached
 * list of users seen on this device and the background music flag.
 */
public class UserApi {
    private static final String PREFS = "user";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_MUSIC = "is_open_music";
    private static final String KEY_USER = "user_info";
    private static final String KEY_USER_LIST = "user_list";

    private final Context context;
    private final Gson gson = new Gson();

    public UserApi(Context context) {
        this.context = context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored token, "" before the first login. */
    public static String getAccessToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    public static void cacheAccessToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /** Background music is on until the user turns it off. */
    public static boolean getisOpenmusic(Context context) {
        return prefs(context).getBoolean(KEY_MUSIC, true);
    }

    public static void cacheisOpenmusic(Context context, boolean open) {
        prefs(context).edit().putBoolean(KEY_MUSIC, open).apply();
    }

    /** The stored user, or null before the first login. */
    public User readUserInfoFromLocal() {
        String json = prefs(context).getString(KEY_USER, null);
        return json == null ? null : gson.fromJson(json, User.class);
    }

    public void cacheUserInfo(User user) {
        prefs(context).edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    /** The cached user list, empty when nothing is cached. */
    public ArrayList<UserElse> readUserList() {
        String json = prefs(context).getString(KEY_USER_LIST, null);
        ArrayList<UserElse> list = json == null ? null
                : gson.<ArrayList<UserElse>>fromJson(json, new TypeToken<ArrayList<UserElse>>() {
                }.getType());
        return list == null ? new ArrayList<UserElse>() : list;
    }

    public void cacheUserList(ArrayList<UserElse> list) {
        prefs(context).edit().putString(KEY_USER_LIST, gson.toJson(list)).apply();
    }
}
