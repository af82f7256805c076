/*
 * Points the shared BaseWebFragment flow at ZfbWebViewActivity and loads the server's
 * zfb_index.php page.
 */
package com.bellebex.sssr;

import androidx.annotation.NonNull;

public class ZfbTicketFragment extends BaseWebFragment {

    @NonNull
    @Override
    public Class<?> getTargetActivityClass() {
        return ZfbWebViewActivity.class;
    }

    @Override
    public void loadWebPage() {
        super.loadWebPage("https://app-server.example/zfb_index.php");
    }
}
