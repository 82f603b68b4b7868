/*
 * Abstract activity base whose static getContext returns GameActivity.current().
 */
package com.norvavex.bronline.game.core;

import androidx.activity.ComponentActivity;

import com.lorneto.launcher.game.GameActivity;

public abstract class JNIActivity extends ComponentActivity {
    public static JNIActivity getContext() {
        return GameActivity.current();
    }
}
