package com.talbeza.android.sh_jumpstore.viewer.magazine;

// 
// 雑誌ビュワーで使用する設定値を保持するためのクラス
// 
public class MGPreference {
	
	// 縦持ち時の画面固定設定の初期値。
	public static final boolean PREFERENCE_USE_SCREEN_ROTATE_LOCK = false;
	// 左スクロールUI表示設定の初期値。
	public static final boolean PREFERENCE_USE_SHOW_YUBI_ICON = true;
	// アミアミサークルUI表示設定の初期値。
	public static final boolean PREFERENCE_USE_SHOW_AMIAMI = true;
	// ページ数表示設定の初期値。
	public static final boolean PREFERENCE_USE_SHOW_PAGE_NUMBER = true;
	
	/** 画面固定設定が有効になっている場合は値が trueになります */
	public boolean mScreenRotateLock;
	/** 左スクロールが有効になっている場合は値が trueになります */
	public boolean mUseLandscapeScroll;
	/** 左スクロールUIを表示する場合は値が trueになります */
	public boolean mShowYubiIcon;
	/** アミアミサークルUIを表示する場合は値が trueになります */
	public boolean mShowAmiAmi;
	/** ページ数を表示する場合は値が trueになります */
	public boolean mShowPageNum;

}
