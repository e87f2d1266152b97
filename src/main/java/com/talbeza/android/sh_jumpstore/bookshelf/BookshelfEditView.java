/*
 * Provides the form for creating or renaming a bookshelf. bindShelf fills the fields and chooses
 * which button shows; a click on either button validates the name and description, writes them
 * into the bound shelf and reports it to the OnEditListener. bindShelf must run before any click,
 * because onClick writes into shelf. Validation messages appear as toasts, each one replacing the
 * last.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookshelfEditView extends LinearLayout implements View.OnClickListener {
    public final TextView titleView;
    public final EditText nameEdit;
    public final EditText descriptionEdit;
    public final Button createButton;
    public final Button doneButton;
    public Bookshelf shelf;
    public OnEditListener editListener;
    public Toast toast;

    @Override
    public void onClick(final View v) {
        final String name = nameEdit.getText().toString();
        // 末尾の空白を取り除く
        final Pattern htmlPattern = Pattern.compile("^(.+?)[ \t\n]*$");
        final Matcher htmlMatcher = htmlPattern.matcher(name);
        final String nam = htmlMatcher.find() ? htmlMatcher.group(1) : name;
        if (nam.length() == 0) {
            showMessage(R.string.shelf_msg_no_name);
            nameEdit.requestFocus();
            return;
        }
        // The limits count bytes in the platform default charset, UTF-8 on Android, not
        // characters: 22 three-byte Japanese characters make 66 bytes and are rejected.
        if (nam.getBytes().length > 64) {
            showMessage(R.string.shelf_msg_name_too_long);
            nameEdit.requestFocus();
            return;
        }
        final String desc = descriptionEdit.getText().toString();
        if (desc.getBytes().length > 128) {
            showMessage(R.string.shelf_msg_desc_too_long);
            descriptionEdit.requestFocus();
            return;
        }
        // The validation above runs for both buttons. The two cases differ only in the isNewShelf
        // flag sent to the listener, and the shelf is changed in place even when no listener is
        // set.
        switch (v.getId()) {
        case R.id.shelf_edit_create:
            shelf.setName(nam);
            shelf.setDescription(desc);
            if (editListener != null) {
                editListener.onShelfEdited(shelf, true);
            }
            break;
        case R.id.shelf_edit_done:
            shelf.setName(nam);
            shelf.setDescription(desc);
            if (editListener != null) {
                editListener.onShelfEdited(shelf, false);
            }
            break;
        }
    }

    public BookshelfEditView(final Context context) {
        super(context);
        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.shelf_edit_view, this);
        titleView = (TextView) findViewById(R.id.shelf_edit_view_title);
        nameEdit = (EditText) findViewById(R.id.shelf_edit_name);
        descriptionEdit = (EditText) findViewById(R.id.shelf_edit_description);
        (createButton = (Button) findViewById(R.id.shelf_edit_create)).setOnClickListener(this);
        (doneButton = (Button) findViewById(R.id.shelf_edit_done)).setOnClickListener(this);
    }

    public void bindShelf(final Bookshelf shelf) {
        if (shelf == null) {
            titleView.setText(R.string.shelf_add_shelf);
            // Only the create button shows for a new shelf.
            createButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            // A null shelf gets a new MY_SHELF with a random UUID, default texts and the global
            // ShelfConfig sort settings; it is not saved here, only passed to the listener on
            // create.
            this.shelf = new Bookshelf(null, getContext().getString(R.string.shelf_add_default_name),
                    getContext().getString(R.string.shelf_add_default_description), ShelfConfig.sortType,
                    Bookshelf.ShelfType.MY_SHELF, BookshelfDB.getInstance(), ShelfConfig.sortOrder);
        } else {
            titleView.setText(R.string.shelf_rename_shelf);
            createButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            this.shelf = shelf;
        }
        nameEdit.setText(this.shelf.getName());
        descriptionEdit.setText(this.shelf.getDescription());
        // Clearing focus on all four views leaves nothing focused from an earlier binding.
        nameEdit.clearFocus();
        descriptionEdit.clearFocus();
        createButton.clearFocus();
        doneButton.clearFocus();
    }

    public void setOnEditListener(final OnEditListener editListener) {
        this.editListener = editListener;
    }

    public final void showMessage(final int stringId) {
        // Cancelling the previous toast keeps a run of validation failures from queuing messages
        // one after another.
        if (toast != null) {
            toast.cancel();
        }
        (toast = Toast.makeText(getContext(), stringId, Toast.LENGTH_SHORT)).show();
    }

    public interface OnEditListener {
        /**
         * isNewShelf is true only when the create button was clicked.
         */
        boolean onShelfEdited(final Bookshelf shelf, final boolean isNewShelf);
    }
}
