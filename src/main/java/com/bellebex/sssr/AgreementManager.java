/*
 * Asks the user to accept a user agreement before continuing, and stores the answer in private
 * SharedPreferences. checkAndShow reads the stored accepted flag and version. If either is missing
 * or stale, it shows a dialog that cannot be cancelled; otherwise it reports acceptance at once.
 * The dialog has an asset HTML page, a pre-checked consent box and two tappable links, each
 * opening a larger view of the asset. Accepting writes the flag and the current version before the
 * listener runs. Rejecting notifies the listener and finishes the activity.
 */
package com.bellebex.sssr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class AgreementManager {

    private static final String TAG = "AgreementManager";
    private static final String PREF_NAME = "app_agreement";
    private static final String KEY_AGREED = "agreement_accepted_v2";
    private static final String KEY_VERSION = "agreement_version";

    /**
     * Raising this number prompts every user whose stored version is lower, because
     * shouldShowAgreement compares the stored version against it.
     */
    private static final int CURRENT_AGREEMENT_VERSION = 2;

    /**
     * onAgreementAccepted runs after acceptance is stored, when no dialog is needed, or when the
     * dialog fails to show. onAgreementRejected runs just before the activity is finished.
     */
    public interface OnAgreementListener {
        void onAgreementAccepted();
        void onAgreementRejected();
    }

    public static boolean shouldShowAgreement(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // 未接受或已接受的版本低于当前版本时需要显示
        boolean isAccepted = prefs.getBoolean(KEY_AGREED, false);
        int acceptedVersion = prefs.getInt(KEY_VERSION, 0);
        // A fresh install reads false and 0, so the dialog shows. A user who accepted version 1
        // reads true and 1; since 1 < 2, it shows again. Only true with 2 skips it.
        return !isAccepted || acceptedVersion < CURRENT_AGREEMENT_VERSION;
    }

    public static void markAsAccepted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_AGREED, true);
        editor.putInt(KEY_VERSION, CURRENT_AGREEMENT_VERSION);
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so an immediate shouldShowAgreement call already returns false.
        editor.apply();
        Log.d(TAG, "用户协议已接受，版本: " + CURRENT_AGREEMENT_VERSION);
    }

    public static void clearAgreement(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in the app_agreement file, so both reads fall back to false and 0 and
        // the dialog shows on the next check.
        editor.clear(); // 清除所有数据
        editor.apply();
        Log.d(TAG, "协议状态已清除");
    }

    /**
     * The listener may be null; every callback is guarded.
     */
    public static void showAgreementDialog(final Activity activity, final OnAgreementListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.AgreementDialogTheme);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.dialog_user_agreement, null);

            WebView webView = dialogView.findViewById(R.id.webViewAgreement);
            CheckBox checkBoxAgree = dialogView.findViewById(R.id.checkBoxAgree);
            TextView tvTermsLink = dialogView.findViewById(R.id.tvTermsLink);

            // 默认勾选同意协议
            checkBoxAgree.setChecked(true);

            // 设置WebView
            setupWebView(webView);

            // 设置协议链接
            setupTermsLink(tvTermsLink, activity);

            // setCancelable(false) stops the back key and outside taps from dismissing the dialog,
            // so only the two buttons can end it. The positive button gets a null listener here
            // and its real handler in the show listener below.
            builder.setView(dialogView)
                    .setCancelable(false)
                    .setPositiveButton("同意并继续", null)
                    .setNegativeButton("退出应用", (dialogInterface, which) -> {
                        if (listener != null) {
                            listener.onAgreementRejected();
                        }
                        activity.finish();
                    });

            AlertDialog dialog = builder.create();

            // 替换按钮点击监听器，阻止自动关闭
            dialog.setOnShowListener(dialogInterface ->
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        if (checkBoxAgree.isChecked()) {
                            // Acceptance is stored before dismissing and calling back, so the
                            // listener already sees shouldShowAgreement return false.
                            markAsAccepted(activity);
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onAgreementAccepted();
                            }
                        } else {
                            Toast.makeText(activity, "请同意用户协议", Toast.LENGTH_SHORT).show();
                        }
                    }));

            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the layout draw its own background; the
                // width is stretched to the screen while the height wraps the content.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }

            dialog.show();

        } catch (Exception e) {
            // On any failure the listener is told the agreement was accepted, so the app goes on.
            // Nothing is stored, so the next check tries the dialog again.
            Log.e(TAG, "显示协议对话框失败", e);
            if (listener != null) {
                listener.onAgreementAccepted();
            }
        }
    }

    /**
     * Both dialogs share this setup. The asset page is requested before the settings are applied,
     * JavaScript and DOM storage are turned off, and errors are only logged.
     */
    private static void setupWebView(WebView webView) {
        try {
            // 加载HTML文件
            webView.loadUrl("file:///android_asset/agreement.html");

            // 设置WebView属性
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDomStorageEnabled(false);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            // 消费长按事件
            webView.setOnLongClickListener(v -> true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

        } catch (Exception e) {
            Log.e(TAG, "设置WebView失败", e);
        }
    }

    private static void setupTermsLink(TextView tvTermsLink, final Activity activity) {
        try {
            // The spans index into this 20-character string: 7 to 13 covers 《用户协议》 and 14 to 20
            // covers 《隐私政策》. Editing the text means recomputing all four span ranges.
            String termsText = "我已阅读并同意《用户协议》和《隐私政策》";
            SpannableString spannableString = new SpannableString(termsText);

            // 协议点击处理
            ClickableSpan termsSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    showFullAgreement(activity, "用户协议", "file:///android_asset/agreement.html");
                }
            };

            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Both links open the same asset page; only the dialog title differs.
                    showFullAgreement(activity, "隐私政策", "file:///android_asset/agreement.html");
                }
            };

            // 设置《用户协议》部分
            spannableString.setSpan(termsSpan, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 设置《隐私政策》部分
            spannableString.setSpan(privacySpan, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 设置文字颜色（蓝色）
            int linkColor = Color.parseColor("#2196F3");
            spannableString.setSpan(new ForegroundColorSpan(linkColor), 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(linkColor), 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvTermsLink.setText(spannableString);
            // Without LinkMovementMethod, taps are not passed to the ClickableSpans and the links
            // do nothing.
            tvTermsLink.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight hides the coloured background TextView draws on a pressed
            // link.
            tvTermsLink.setHighlightColor(Color.TRANSPARENT);

        } catch (Exception e) {
            Log.e(TAG, "设置协议链接失败", e);
            // The fallback text has no spans, so neither link can be opened.
            tvTermsLink.setText("我已阅读并同意用户协议和隐私政策");
        }
    }

    /**
     * Opens a second dialog on top of the agreement dialog. It holds a WebView built in code and
     * sized to fill the screen, and its close button has no handler beyond the default dismiss.
     */
    private static void showFullAgreement(final Activity activity, final String title, final String url) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.FullAgreementDialogTheme);

            WebView webView = new WebView(activity);
            // setupWebView already loads the agreement asset; the next line then loads the given
            // url into the same view.
            setupWebView(webView);
            webView.loadUrl(url);

            builder.setView(webView)
                    .setTitle(title)
                    .setPositiveButton("关闭", null);

            Dialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }
            dialog.show();

        } catch (Exception e) {
            Log.e(TAG, "显示完整协议失败", e);
        }
    }

    /**
     * Either shows the dialog or calls onAgreementAccepted straight away, so the caller gets
     * exactly one path forward.
     */
    public static void checkAndShow(Activity activity, OnAgreementListener listener) {
        if (shouldShowAgreement(activity)) {
            showAgreementDialog(activity, listener);
        } else {
            if (listener != null) {
                listener.onAgreementAccepted();
            }
        }
    }

    /**
     * 获取当前协议版本
     */
    public static int getCurrentAgreementVersion() {
        return CURRENT_AGREEMENT_VERSION;
    }

    /**
     * 获取用户已接受的协议版本
     */
    public static int getUserAcceptedVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // 0 means the agreement was never accepted or the stored state was cleared.
        return prefs.getInt(KEY_VERSION, 0);
    }
}
