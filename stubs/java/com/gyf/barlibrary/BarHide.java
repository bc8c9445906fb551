// Stands in for com.gyf.barlibrary.BarHide of ImmersionBar 2.x (not served): whether the system bars show.
package com.gyf.barlibrary;

public enum BarHide {
    FLAG_SHOW_BAR,
    FLAG_HIDE_BAR
}
