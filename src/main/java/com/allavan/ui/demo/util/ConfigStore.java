package com.allavan.ui.demo.util;

/**
 * Turns config JSON into model objects with the shared Gson of AppUtils.
 */
public class ConfigStore {
    private static ConfigStore instance = null;

    public static ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    /**
     * Returns null when the json is empty or can't be read as clz.
     */
    public <T> T parse(String json, Class<T> clz) {
        try {
            return AppUtils.getGson().fromJson(json, clz);
        } catch (Exception e) {
            return null;
        }
    }
}
