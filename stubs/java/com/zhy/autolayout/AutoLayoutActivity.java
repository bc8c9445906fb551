// Stands in for com.zhy.autolayout.AutoLayoutActivity (not served). The library scales px sizes in layouts by
// the screen against design_width/design_height; here it is a plain AppCompatActivity: sizes stay as written.
package com.zhy.autolayout;

import android.support.v7.app.AppCompatActivity;

public class AutoLayoutActivity extends AppCompatActivity {
}
