/*
 * Builds the book reader's table-of-contents dialog. When the dialog is created it asks the
 * IIndexUtils set beforehand for the book's sections and turns each one into a SectionItem. The
 * items are shown in the index_list ListView. A tap closes the dialog and hands the tapped
 * SectionItem to the IOpenPositionCallback, whose value() gives the position string to jump to.
 * With no indexUtils, or a null section list, the index is empty.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.SectionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Index (table of contents) of the book reader: lists the sections of the open book with their
 * page numbers, and a tap jumps the reader to the section.
 */
public class IndexDialog extends Dialog {

    /** Opens the book at the chosen entry. */
    public interface IOpenPositionCallback {
        void openPositionCallback(IIndexListItem selectedindex);
    }

    /** Reads the sections of the open book from its page view. */
    public interface IIndexUtils {
        BookPageView.PageInfo getTopPageInfo();

        List<SectionData> listSectionInfoWithPageData();
    }

    /** Fills an index from a book's navigation list. */
    public interface IndexListCreater {
        void populateList(IndexDialog dialog, List<BookMarkListItem> list);
    }

    /** Told which index entry was taken. */
    public interface OnDoneIndexAdoptionListener {
        void onIndexAdopted(BookMarkListItem item);
    }

    /** One section of the index. */
    public static class SectionItem implements IIndexListItem {
        public final String title;
        public final String position;
        public final int pageNumber;

        public SectionItem(String title, String position, int pageNumber) {
            this.title = title;
            this.position = position;
            this.pageNumber = pageNumber;
        }

        @Override
        public String value() {
            return position;
        }

        @Override
        public int sectionPageNumber() {
            return pageNumber;
        }

        @Override
        public String toString() {
            // Without a page number (Integer.MIN_VALUE) only the title is listed. Otherwise the
            // row shows the title, two spaces and the page, so "Chapter 1" on page 12 shows as
            // "Chapter 1  12". ArrayAdapter uses this text for each row.
            return pageNumber == Integer.MIN_VALUE ? title : title + "  " + pageNumber;
        }
    }

    public final MGOnlineContentsListItem contentsItem;
    public final IOpenPositionCallback callback;
    public final SyncManager syncManager;
    /**
     * Must be set through setIndexUtils before onCreate runs, since the section list is read only
     * there. Null leaves the index empty.
     */
    public IIndexUtils indexUtils = null;
    /**
     * The adapter and the click handler use this same list, so a row's list position is also its
     * index here.
     */
    public final ArrayList<SectionItem> items = new ArrayList<SectionItem>();

    public IndexDialog(Context context, MGOnlineContentsListItem contentsItem, IOpenPositionCallback callback,
            SyncManager syncManager) {
        super(context);
        this.contentsItem = contentsItem;
        this.callback = callback;
        this.syncManager = syncManager;
    }

    public void setIndexUtils(IIndexUtils indexUtils) {
        this.indexUtils = indexUtils;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.index_title);
        setContentView(R.layout.index_dialog);

        // Cleared first so that running onCreate again does not list the sections twice.
        items.clear();
        if (indexUtils != null) {
            List<SectionData> sections = indexUtils.listSectionInfoWithPageData();
            if (sections != null) {
                for (SectionData section : sections) {
                    // Each SectionData becomes one row, in the order the page view returns them.
                    // Its URI becomes the jump position, and its page number may be
                    // Integer.MIN_VALUE.
                    items.add(new SectionItem(section.getTitle(), section.getUri(), section.getPageNumber()));
                }
            }
        }
        ListView list = (ListView) findViewById(R.id.index_list);
        list.setAdapter(new ArrayAdapter<SectionItem>(getContext(), android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the callback runs, so the reader moves to the section
                // with the index already gone.
                dismiss();
                if (callback != null) {
                    // Indexing items by the clicked position works because the adapter was built
                    // over this same list.
                    callback.openPositionCallback(items.get(position));
                }
            }
        });
    }
}
