/*
 * Checks the page-facing SharedPreferencesPlugin after the app has started. Typed values
 * round-trip, missing keys give defaults, single keys and whole stores can be removed, the store
 * can be switched by name, and arrays and dictionaries are kept as JSON text. sp names each
 * callback after its method plus "Done", and stored reads one typed value while asserting
 * resultCode 1.
 */
package com.daldetec.sharedpreferenceslibrary;

import com.alibaba.fastjson.JSONObject;
import com.veltenia.app.HostedApp;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The page's stored values, through the SharedPreferencesPlugin that MainActivity attached. */
public class SharedPreferencesPluginTest extends HostedApp {

    @Before
    public void startApp() {
        start();
    }

    private JSONObject sp(String method, Object params) throws Exception {
        // For example, putString replies through putStringDone.
        return call("SharedPreferencesPlugin", method, method + "Done", params);
    }

    private Object stored(String type, String key, Object defaultValue) throws Exception {
        // The getter is "get" plus the type, so "Int" calls getInt.
        JSONObject result = sp("get" + type, json("key", key, "defaultValue", defaultValue));
        assertEquals(1, result.getIntValue("resultCode"));
        return result.get("data");
    }

    @Test
    public void valuesRoundTripEncryptedUnderHashedKeys() throws Exception {
        assertEquals("保存成功", sp("putString", json("key", "name", "value", "张三")).getString("resultMsg"));
        sp("putInt", json("key", "age", "value", 42));
        sp("putBoolean", json("key", "vip", "value", true));
        sp("putLong", json("key", "time", "value", 1700000000000L));

        assertEquals("张三", stored("String", "name", "none"));
        assertEquals(42, stored("Int", "age", 0));
        assertEquals(true, stored("Boolean", "vip", false));
        // Compared through Number, so the check does not depend on which boxed type the JSON parse
        // returns.
        assertEquals(1700000000000L, ((Number) stored("Long", "time", 0)).longValue());

        // The raw file must hold four entries with no plain "name" key and no plain values, which
        // is what the hashed keys and encryption in the test name mean here.
        Map<String, ?> file = app.getSharedPreferences("shared_preferences_qhnx", 0).getAll();
        assertEquals(4, file.size());
        assertFalse(file.containsKey("name"));
        assertFalse(file.containsValue("张三"));
        assertFalse(file.containsValue("42"));
    }

    @Test
    public void missingKeyGivesTheDefault() throws Exception {
        assertEquals("none", stored("String", "absent", "none"));
        assertEquals(7, stored("Int", "absent", 7));
        assertEquals(true, stored("Boolean", "absent", true));
        // A small number such as 9 may come back from the JSON as an Integer, so it is compared
        // through Number.
        assertEquals(9L, ((Number) stored("Long", "absent", 9)).longValue());
    }

    @Test
    public void removeOneKeyThenClearTheStore() throws Exception {
        sp("putString", json("key", "a", "value", "1"));
        sp("putString", json("key", "b", "value", "2"));

        assertEquals(1, sp("removeByKey", json("key", "a")).getIntValue("resultCode"));
        // After removal the default comes back, while b is untouched.
        assertEquals("gone", stored("String", "a", "gone"));
        assertEquals("2", stored("String", "b", "gone"));

        assertEquals(1, sp("clearSharedPreferencesData", json()).getIntValue("resultCode"));
        assertEquals("gone", stored("String", "b", "gone"));
    }

    @Test
    public void switchingTheStoreByName() throws Exception {
        sp("putString", json("key", "k", "value", "first"));

        // Switching the name points later calls at another file, where k is absent until it is
        // written.
        sp("setSharedPreferencesName", json("sharedPreferencesName", "second_store"));
        assertEquals("second_store", sp("getSharedPreferencesName", json()).getString("data"));
        assertEquals("none", stored("String", "k", "none"));
        sp("putString", json("key", "k", "value", "second"));

        // Switching back finds the first store's value, so each name keeps its own data.
        sp("setSharedPreferencesName", json("sharedPreferencesName", "shared_preferences_qhnx"));
        assertEquals("first", stored("String", "k", "none"));
    }

    @Test
    public void arraysAndDictionariesAsJsonText() throws Exception {
        assertEquals(1, sp("saveArrayWithParams", json("key", "list", "value", "[1,2,3]")).getIntValue("resultCode"));
        assertEquals("[1,2,3]", sp("getArrayWithParams", json("key", "list")).getString("data"));
        assertEquals(1, sp("saveDictionaryWithParams", json("key", "map", "value", "{\"a\":1}")).getIntValue("resultCode"));
        assertEquals("{\"a\":1}", sp("getDictionaryWithParams", json("key", "map")).getString("data"));

        // An empty key, a missing value and a missing key each fail with resultCode 0.
        assertEquals(0, sp("saveArrayWithParams", json("key", "", "value", "[1]")).getIntValue("resultCode"));
        assertEquals(0, sp("saveDictionaryWithParams", json("key", "map")).getIntValue("resultCode"));
        JSONObject noKey = sp("getArrayWithParams", json("key", ""));
        assertEquals(0, noKey.getIntValue("resultCode"));
        // A failed read carries no data: the field is either absent or null.
        assertTrue(!noKey.containsKey("data") || noKey.get("data") == null);
        assertEquals(0, sp("getDictionaryWithParams", json()).getIntValue("resultCode"));
    }
}
