/*
 * Adapts the MY_SHELF entries of a BookshelfArray to a list view, showing each shelf's name and
 * description and, depending on mode, a check icon, delete button, move image or right arrow. Row
 * positions are translated by BookshelfArray.getShelf, so row 0 shows list index 2. The check icon
 * flips the shelf's modified flag, which in mode 4 swaps the move image for a delete button. The
 * delete button removes the shelf through BookshelfDB and passes the list index to the
 * OnRemoveListener.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

public class BookshelfListAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final int layoutId;
    public final BookshelfArray shelves;
    public OnRemoveListener removeListener;
    public int mode;

    public BookshelfListAdapter(final Context context, final int layoutId, final BookshelfArray shelves) {
        mode = 0;
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.layoutId = layoutId;
        this.shelves = shelves;
    }

    @Override
    public int getCount() {
        // The count is the number of MY_SHELF shelves while getShelf adds 2, so rows line up only
        // when the shelves from index 2 onward are exactly those MY_SHELF ones.
        return this.shelves.countMyShelves();
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public Object getItem(final int position) {
        return this.shelves.getShelf(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;
        View comp = view = ((convertView != null) ? convertView : inflater.inflate(layoutId, null));
        final ImageView checkIcon = (ImageView) comp.findViewById(R.id.shelf_check_icon);
        final TextView name = (TextView) comp.findViewById(R.id.shelf_name);
        final TextView description = (TextView) comp.findViewById(R.id.shelf_description);
        final ImageView rightArrow = (ImageView) comp.findViewById(R.id.shelf_right_arrow);
        final ImageView moveImage = (ImageView) comp.findViewById(R.id.shelf_move_image);
        final Button deleteButton = (Button) comp.findViewById(R.id.shelf_delete);
        // Listeners are attached on every bind, replacing those of a recycled row, so each one
        // captures the current position.
        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is only flipped and nothing is saved; the redraw updates the icon and
                // buttons to match.
                shelves.getShelf(position).setModified(!shelves.getShelf(position).isModified());
                notifyDataSetChanged();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // removeShelf applies the offset itself, while the listener receives the already
                // offset index, e.g. row 1 reports index 3.
                shelves.removeShelf(position, true);
                if (removeListener != null) {
                    removeListener.onRemove(shelves.toShelfIndex(position));
                }
                notifyDataSetChanged();
            }
        });
        final Bookshelf shelf = this.shelves.getShelf(position);
        name.setText(shelf.getName());
        description.setText(shelf.getDescription());
        // Mode 4 shows the check icon with either the delete button (modified) or the move image,
        // mode 1 hides every control, and mode 0 shows only the arrow. Any other mode leaves
        // visibility as it was in the recycled or freshly inflated row.
        switch (mode) {
        case 4: {
            checkIcon.setVisibility(View.VISIBLE);
            if (shelf.isModified()) {
                checkIcon.setBackgroundResource(R.drawable.option_shelf_del_vert);
                deleteButton.setVisibility(View.VISIBLE);
                moveImage.setVisibility(View.GONE);
            } else {
                checkIcon.setBackgroundResource(R.drawable.option_shelf_del_land);
                deleteButton.setVisibility(View.GONE);
                moveImage.setVisibility(View.VISIBLE);
            }
            rightArrow.setVisibility(View.GONE);
            break;
        }
        case 1: {
            checkIcon.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            moveImage.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            break;
        }
        case 0: {
            checkIcon.setVisibility(View.GONE);
            rightArrow.setVisibility(View.VISIBLE);
            moveImage.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            break;
        }
        }
        return view;
    }

    public void setRemoveListener(final OnRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public int countModified() {
        return this.shelves.countModified();
    }

    public interface OnRemoveListener {
        void onRemove(final int position);
    }
}
