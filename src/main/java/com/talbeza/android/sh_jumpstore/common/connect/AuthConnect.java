package com.talbeza.android.sh_jumpstore.common.connect;

/**
 * Auth Connection 連携クラス
 */
public class AuthConnect {}
