/*
 * Wraps one private SharedPreferences file for reading and writing booleans, strings and ints by
 * key. The constructor opens the file named SKU_DETAIL, and getInstance points the same object at
 * another named file instead. Every put goes through one reused editor and calls commit, which
 * writes synchronously, so the value is stored before the call returns.
 */
package com.solnevik.googlepay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SPUtils {
    private Context context;

    private SharedPreferences sp;
    /**
     * Created together with sp for the currently opened file. Both must be replaced together, as
     * getInstance does, or writes would go to the previous file while reads come from the new one.
     */
    private SharedPreferences.Editor editor;

    public SPUtils(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("SKU_DETAIL", Context.MODE_PRIVATE);
        editor = sp.edit();
    }


    public void getInstance(Context context, String name) {
        this.context = context;
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * 存放Boolean
     */
    public void putBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 获取 Boolean ,如果拿不到，返回传入的默认值
     */
    public boolean getBoolean(String key, Boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * 存取String
     */
    public void putString(String key, String value) {
        if (key == null) {
            return;
        }
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 获取String,如果拿不到，返回传入的默认值
     */
    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 获取int,如果拿不到，返回传入的默认值
     */
    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    /**
     * 得到保存数据的Map
     */
    public Map<String, ?> getAll() {
        return sp.getAll();
    }


}
