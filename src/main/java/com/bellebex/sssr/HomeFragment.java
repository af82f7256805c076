/*
 * A BaseWebFragment that names WebViewActivity as its target activity class.
 */
package com.bellebex.sssr;

import androidx.annotation.NonNull;

public class HomeFragment extends BaseWebFragment {

    @NonNull
    @Override
    public Class<?> getTargetActivityClass() {
        return WebViewActivity.class;
    }
}
