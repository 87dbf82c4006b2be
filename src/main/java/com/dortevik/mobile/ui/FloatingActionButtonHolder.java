/*
 * Lets a host hand out its floating action button to other code.
 */
package com.dortevik.mobile.ui;

import android.support.design.widget.FloatingActionButton;

public interface FloatingActionButtonHolder {

    FloatingActionButton getFloatingActionButton();
}
