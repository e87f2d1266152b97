package com.talbeza.android.sh_jumpstore.common.connect;

/**
 * コンテンツ評価取得/送信連携クラス
 */
public class ContentsAssessmentsConnect {}
