/*
 * Plain data holder with public fields only: an app name and strategy string, a list of filters
 * (each with a key, integer values, a position and integer ids) and a list of permission items.
 * Each item carries display text, links, an icon URL, an int permission code, a granted string,
 * titled entry groups, timing strings and clicks. There is no behaviour, so any field stays null
 * or zero until whatever fills the object sets it.
 */
package com.allavan.ui.demo.model;

import java.util.List;

public class PermissionConfig {
    public List<Filter> filters;
    public List<PermissionItem> items;
    public String appName;
    public String strategy;

    public static class Filter {
        public String key;
        public List<Integer> values;
        public String position;
        public List<Integer> ids;
    }

    public static class PermissionItem {
        public String label;
        public String description;
        public String tip;
        public String note;
        public String link;
        public String iconUrl;
        public int permission;
        public String granted;
        public List<ItemGroup> groups;
        public List<Link> itemLinks;
        public String hint;
        public int id;
        public String type;
        public String resourceUrl;
        public String packageName;
        public String startTime;
        public String endTime;
        public String clicks;

        public static class Link {
            public String url;
            public String text;
        }

        public static class ItemGroup {
            public String title;
            public List<String> entries;
        }
    }
}
