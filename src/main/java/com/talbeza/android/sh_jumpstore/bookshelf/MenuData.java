/*
 * One shelf menu row holding a title, a description, an optional action and a checked flag. It
 * implements Checkable so the adapter can mark the selected row.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.widget.Checkable;

/**
 * 本棚メニューの項目データを保持するクラス。
 */
public class MenuData implements Checkable {
    public String title;
    public String description;
    public OnActionListener action;
    public boolean checked;

    /**
     * 表示内容とアクションを指定して本クラスを構築する。
     * 
     * @param title    表示タイトル文字列
     * @param description    説明文字列
     * @param action    選択時のアクション
     */
    public MenuData(String title, String description, OnActionListener action) {
        this.title = title;
        this.description = description;
        this.action = action;
        // Rows start unchecked, and MenuListAdapter.selectItem is what checks one.
        this.checked = false;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public OnActionListener getAction() {
        return this.action;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked, so an override of it also applies to toggle.
        setChecked(!checked);
    }
    
    /**
     * 動作選択時のイベントリスナ。
     */
    public interface OnActionListener {
        /**
         * メニュー選択時のアクション。
         */
        boolean onAction();
    }
}
