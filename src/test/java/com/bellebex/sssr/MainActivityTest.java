/*
 * Starts the app through the manifest's launcher intent and drives the user agreement dialog that
 * AgreementManager shows. Accepting stores version 2 and shows the home page, and a later start
 * skips the dialog until the agreement is cleared. An unticked box keeps the dialog open while
 * exit finishes the activity. Both links in the terms text open the full agreement, and an older
 * stored version asks again.
 */
package com.bellebex.sssr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start and the user agreement, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static {
        // Sends Android log output to stdout, so the managers' Log lines appear in the test
        // output.
        ShadowLog.stream = System.out;
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity launch() throws Exception {
        // Resolving the launcher from the package manager checks that the manifest really launches
        // MainActivity; the cast at the end fails otherwise.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume; idling the main looper then runs work posted
        // during start, such as showing the dialog.
        ActivityController<?> controller = Robolectric.buildActivity(activityClass, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (MainActivity) controller.get();
    }

    private Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private AlertDialog agreementDialog() {
        // Returns the most recently created dialog from any code, so callers use it right after
        // launch, before anything else opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void acceptingTheAgreementShowsHomeThenTicketPage() throws Exception {
        MainActivity activity = launch();
        AlertDialog dialog = agreementDialog();
        assertTrue(dialog.isShowing());
        WebView agreement = dialog.findViewById(R.id.webViewAgreement);
        assertEquals("file:///android_asset/agreement.html", shadowOf(agreement).getLastLoadedUrl());

        // Clicked without touching the checkbox; the next test shows an unticked box blocks
        // acceptance, so the box starts ticked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(2, AgreementManager.getUserAcceptedVersion(context));
        assertTrue(shownFragment(activity) instanceof HomeFragment);
        // Accepting does not activate the app, so the home page still shows the not-activated
        // overlay.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_not_activated).getVisibility());

        activity.findViewById(R.id.btn_ticket).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof ZfbTicketFragment);

        // the next start goes straight to the home page
        Dialog first = ShadowDialog.getLatestDialog();
        // A second start with the agreement stored creates no new dialog, so the latest dialog is
        // still the first one.
        MainActivity again = launch();
        assertSame(first, ShadowDialog.getLatestDialog());
        assertTrue(shownFragment(again) instanceof HomeFragment);

        // Clearing the stored agreement makes the next start show a fresh dialog again.
        AgreementManager.clearAgreement(context);
        launch();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void untickedBoxKeepsTheDialogAndExitClosesTheApp() throws Exception {
        MainActivity activity = launch();
        AlertDialog dialog = agreementDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBoxAgree)).setChecked(false);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the box unticked the positive button only shows a toast; the dialog stays and
        // nothing is stored.
        assertEquals("请同意用户协议", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(AgreementManager.shouldShowAgreement(context));

        // The negative button is the exit path and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheFullAgreement() throws Exception {
        launch();
        AlertDialog dialog = agreementDialog();
        TextView terms = dialog.findViewById(R.id.tvTermsLink);
        // The terms text carries exactly two ClickableSpans, one per link.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        for (ClickableSpan link : links) {
            // Each link is clicked directly, and each must open its own dialog whose WebView loads
            // the bundled agreement asset.
            link.onClick(terms);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog full = ShadowDialog.getLatestDialog();
            assertNotSame(dialog, full);
            assertTrue(full.isShowing());
            WebView page = findWebView(full.getWindow().getDecorView());
            assertEquals("file:///android_asset/agreement.html", shadowOf(page).getLastLoadedUrl());
            // Closed so that only one full-agreement dialog is open when the next link is tried.
            full.dismiss();
        }
    }

    @Test
    public void olderAcceptedVersionShowsTheAgreementAgain() {
        // Writes the preferences as an install that accepted version 1 would have them; commit()
        // is synchronous, so the next read sees the values.
        context.getSharedPreferences("app_agreement", Context.MODE_PRIVATE).edit()
                .putBoolean("agreement_accepted_v2", true)
                .putInt("agreement_version", 1)
                .commit();
        assertTrue(AgreementManager.shouldShowAgreement(context));
        // Accepting again stores the current version, after which the dialog is no longer needed.
        AgreementManager.markAsAccepted(context);
        assertFalse(AgreementManager.shouldShowAgreement(context));
    }
}
