/*
 * Shows a dialog where the user writes a memo for a new bookmark or edits the memo of an existing
 * one. The constructor works on a copy of the given bookmark, so the caller's item is not changed
 * by typing. onCreate loads the layout and wires the three buttons to onClick. It then fills the
 * memo field with either a generated label plus page number (add mode) or the stored memo (edit
 * mode). Save writes the text into the copy and passes it to the save listener. setSaveListener
 * must be called before Save can be pressed, because onClick calls the listener without a null
 * check.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class BookMarkEditMemo extends Dialog implements View.OnClickListener {
    public Button cancelButton;
    public Button saveButton;
    public Button clearButton;
    public EditText memoEditText;
    /**
     * Index of the edited bookmark in the caller's list; only passed on in edit mode and stays -1
     * otherwise.
     */
    public int position = -1;
    public boolean addMode = false;
    public OnBookmarkSaveListener saveListener = null;
    // 作品ページ
    public int pageNumber = -1;
    public final BookMarkListItem bookmark;

    public BookMarkEditMemo(Context context, BookMarkListItem bookmark, int position, int pageNumber, boolean add_mode) {
        super(context, android.R.style.Theme_Holo_Light_NoActionBar);
        addMode = add_mode;
        if (addMode) {
            // Only the last three digits are kept, e.g. 1234 becomes 234; outside add mode
            // pageNumber stays -1.
            this.pageNumber = pageNumber % 1000;
        }
        // Memo changes go to this copy, and the caller only sees them through the save listener.
        this.bookmark = new BookMarkListItem(bookmark);
        // Registers this dialog with MGDialogManager under the given context.
        MGDialogManager.registerDialogContext(this, context);
        this.position = position;
        MGDialogManager.registerDialogContext(this, context);
    }

    public void setSaveListener(OnBookmarkSaveListener listener) {
        saveListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Buttons are compared by identity; all three are looked up in onCreate.
        if (v == cancelButton) {
            dismiss();
        } else if (v == saveButton) {
            bookmark.setMemo(memoEditText.getText().toString());
            boolean result = false;
            if (addMode) {
                // Add mode lets the listener decide where to store the item, while edit mode
                // passes the original list index.
                result = saveListener.onBookmarkSave(bookmark);
            } else {
                result = saveListener.onBookmarkSaveAtIndex(bookmark, position);
            }
            // A false result keeps the dialog open with the typed text, so the user can retry or
            // cancel.
            if (result)
                dismiss();
        } else if (v == clearButton) {
            // Passing null empties the field; the bookmark copy is not touched until Save.
            memoEditText.setText(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_memo_edit);
        saveButton = (Button)findViewById(R.id.bookmarkmemo_button_save);
        saveButton.setOnClickListener(this);
        cancelButton = (Button)findViewById(R.id.bookmarkmemo_button_cancel);
        cancelButton.setOnClickListener(this);
        clearButton = (Button)findViewById(R.id.bookmarkmemo_button_clear);
        clearButton.setOnClickListener(this);
        memoEditText = (EditText)findViewById(R.id.bookmarkmemo_edittext_memo);
        TextView dialogTitle = (TextView)findViewById(android.R.id.title);
        if (addMode) {
            // ページ番号の数字を全角数字に変換する
        	StringBuilder pageNumStr = new StringBuilder(Integer.toString(pageNumber));
			for (int i = 0; i < pageNumStr.length(); i++) {
				int ch = pageNumStr.charAt(i);
				if (ch >= '0' && ch <= '9') {
					// Shifts each ASCII digit to the full-width range starting at U+FF10, e.g.
					// "23" becomes "２３"; other characters such as a minus sign stay as they are.
					pageNumStr.setCharAt(i, (char) (ch - '0' + '\uff10'));
				}
			}
            // The default memo is the reader_bookmark string directly followed by the converted
            // page number.
            memoEditText.setText(getContext().getString(R.string.reader_bookmark) + pageNumStr.toString());
            saveButton.setText(getContext().getResources().getString(R.string.bookmark_save));
            dialogTitle.setText(getContext().getResources().getString(R.string.bookmark_add_bookmark));
        } else {
            memoEditText.setText(bookmark.getMemo());
            saveButton.setText(getContext().getResources().getString(R.string.bookmark_done));
            dialogTitle.setText(getContext().getResources().getString(R.string.bookmark_edit_bookmark));
        }
        // The keyboard starts hidden, and the window resizes instead of being covered when the
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Touching outside closes the dialog without saving, the same as Cancel.
        setCanceledOnTouchOutside(true);
    }
}
