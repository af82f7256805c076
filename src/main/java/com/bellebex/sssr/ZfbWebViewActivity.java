package com.bellebex.sssr;

/**
 * 车票页面打开链接用的网页界面，行为与WebViewActivity相同。
 */
public class ZfbWebViewActivity extends WebViewActivity {
}
