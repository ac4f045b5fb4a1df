package com.allavan.ui.demo.model;

/**
 * One row of the permission page.
 */
public class PermissionEntry {
    public String permission;
    public String label;
    public String description;
    public boolean granted;
}
