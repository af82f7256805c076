/*
 * Shows one fragment at a time in the fragment container, switched by the home and ticket buttons.
 * At start the home page appears only through AgreementManager's accepted callback. On rejection
 * this class does nothing itself.
 */
package com.bellebex.sssr;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_home).setOnClickListener(v -> showFragment(new HomeFragment()));
        findViewById(R.id.btn_ticket).setOnClickListener(v -> showFragment(new ZfbTicketFragment()));

        AgreementManager.checkAndShow(this, new AgreementManager.OnAgreementListener() {
            @Override
            public void onAgreementAccepted() {
                showFragment(new HomeFragment());
            }

            @Override
            public void onAgreementRejected() {
            }
        });
    }

    /**
     * Each tap builds a new fragment and replaces the current one without adding to the back
     * stack, so a page's state is not kept across tab switches.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
