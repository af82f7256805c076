/*
 * Makes each activity that extends this class show a plain white status bar with dark icons and no
 * action bar. It does this by undoing translucent and fullscreen window flags during onCreate.
 */
package com.bellebex.sssr;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    // 华为全屏修复
    public void fixHuaweiFullScreenIssue() {
        Window window = getWindow();

        // 1. 清除所有可能导致问题的全屏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The status bar colour set below has no effect while a translucent-status flag is set, so
        // these flags are cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 2. 设置系统UI标志
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE
        );

        // 3. 强制显示系统栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The later setSystemUiVisibility call replaces the whole flag set rather than adding to
        // it, so only LIGHT_STATUS_BAR remains, which gives dark icons on this white bar.
        window.setStatusBarColor(Color.WHITE);

        // 4. 设置浅色状态栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );

        // 5. 隐藏ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    // 在onCreate中调用
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate so the window exists; subclasses get it only if they call
        // super.onCreate.
        fixHuaweiFullScreenIssue();
    }
}
