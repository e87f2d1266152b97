/*
 * Bottom-sheet dialog in which the user picks the bookshelf view mode (grid or list), sort type
 * and sort order. Each setting is kept twice, as the value the sheet opened with and a pending
 * value; clicks change only the pending value and redraw the check marks. When the sheet is
 * dismissed, onDismiss compares the two copies, reports each difference to the listener and then
 * calls onSettingsChanged once if anything differed. Which sort-type constant a click picks, and
 * which sort items are hidden, depend on ShelfState.currentShelfType at that moment. The setters
 * reset both copies and do not redraw the check marks.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.util.ScreenUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ShelfDisplaySettingsDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    public TextView gridModeView;
    public TextView listModeView;

    public TextView recentReadView;
    public TextView recentBuyView;
    public TextView seriesView;
    public TextView authorView;
    public TextView recentReleaseView;

    public TextView sortOrderAscView;
    public TextView sortOrderDescView;

    /**
     * Filled in onCreateView; it is null before then, so updateSortTypeIcons must not run earlier.
     */
    public TextView[] sortTypeViews;

    public View expandedOffsetView;

    /**
     * Callbacks come in the order declared, with onSettingsChanged last; onViewModeChanged carries
     * no value, so the chosen mode is available only in the public pendingViewMode field.
     */
    public interface SettingsChangedListener {
        void onViewModeChanged();
        void onSortTypeChanged(Bookshelf.SortType sortType);
        void onSortOrderChanged(Bookshelf.SortOrder sortOrder);
        void onSettingsChanged();
    }

    // コールバックはダイアログクローズ時に呼ぶため、それまで変更はPendingに保持しておく
    public PseudoSlideLayout.ViewMode viewMode = PseudoSlideLayout.ViewMode.GRID;
    /**
     * Field initializers run in order, so each pending copy starts equal to its base value; the
     * sort values are taken from ShelfConfig when the dialog is constructed.
     */
    public PseudoSlideLayout.ViewMode pendingViewMode = viewMode;
    public Bookshelf.SortType sortType = ShelfConfig.sortType;
    public Bookshelf.SortType pendingSortType = sortType;
    public Bookshelf.SortOrder sortOrder = ShelfConfig.sortOrder;
    public Bookshelf.SortOrder pendingSortOrder = sortOrder;

    public SettingsChangedListener listener;

    /**
     * The listener is kept only in a field and is not restored if the fragment is recreated, so
     * after recreation it is null and changes made in the sheet are not reported.
     */
    public ShelfDisplaySettingsDialog() {
    }

    /**
     * Only this constructor sets a listener; without one, onDismiss reports nothing.
     */
    public ShelfDisplaySettingsDialog(SettingsChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Setting both copies makes the new value the baseline, so no change is reported unless the
     * user then picks something else.
     */
    public void setViewMode(PseudoSlideLayout.ViewMode viewMode) {
        this.viewMode = viewMode;
        this.pendingViewMode = viewMode;
    }

    public void setSortType(Bookshelf.SortType sortType) {
        this.sortType = sortType;
        this.pendingSortType = sortType;
    }

    public void setSortOrder(Bookshelf.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        this.pendingSortOrder = sortOrder;
    }

    @Override
    public void onClick(View v) {
        // Each case changes only a pending value and redraws its group's check marks; nothing is
        // reported until the dialog is dismissed.
        switch (v.getId()) {
            case R.id.item_view_mode_grid:
                pendingViewMode = PseudoSlideLayout.ViewMode.GRID;
                updateViewModeIcons();
                return;

            case R.id.item_view_mode_list:
                pendingViewMode = PseudoSlideLayout.ViewMode.LIST;
                updateViewModeIcons();
                return;

            case R.id.item_sort_type_recent_read:
                // The shelf type is read at click time; on the series shelf this picks
                // SERIES_SHELF_LAST_OPEN_DATE, and updateSortTypeIcons marks the same item for
                // both variants.
                if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                    pendingSortType = Bookshelf.SortType.SERIES_SHELF_LAST_OPEN_DATE;
                } else {
                    pendingSortType = Bookshelf.SortType.LAST_OPEN_DATE;
                }
                updateSortTypeIcons();
                return;

            case R.id.item_sort_type_recent_buy:
                if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                    pendingSortType = Bookshelf.SortType.SERIES_SHELF_PURCHASED_DATE;
                } else {
                    pendingSortType = Bookshelf.SortType.PURCHASED_DATE;
                }
                updateSortTypeIcons();
                return;

            case R.id.item_sort_type_series:
                if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                    pendingSortType = Bookshelf.SortType.SERIES_SHELF_TITLE_HURIGANA;
                } else {
                    pendingSortType = Bookshelf.SortType.SERIES;
                }
                updateSortTypeIcons();
                return;

            case R.id.item_sort_type_author:
                if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                    pendingSortType = Bookshelf.SortType.SERIES_SHELF_AUTHOR;
                } else {
                    pendingSortType = Bookshelf.SortType.AUTHOR;
                }
                updateSortTypeIcons();
                return;

            case R.id.item_sort_type_recent_release:
                // The release sort has no series-shelf variant (and its item is hidden there).
                pendingSortType = Bookshelf.SortType.SERIAL_VOLUME;
                updateSortTypeIcons();
                return;

            // Sort order has no per-shelf variant, so the order cases set a value directly.
            case R.id.item_sort_order_asc:
                pendingSortOrder = Bookshelf.SortOrder.ASC;
                updateSortOrderIcons();
                return;

            case R.id.item_sort_order_desc:
                pendingSortOrder = Bookshelf.SortOrder.DESC;
                updateSortOrderIcons();
                return;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment itself attaches the returned view.
        View view = inflater.inflate(R.layout.shelf_display_settings_dialog, container ,false);

        gridModeView = view.findViewById(R.id.item_view_mode_grid);
        listModeView = view.findViewById(R.id.item_view_mode_list);
        recentReadView = view.findViewById(R.id.item_sort_type_recent_read);
        recentBuyView = view.findViewById(R.id.item_sort_type_recent_buy);
        seriesView = view.findViewById(R.id.item_sort_type_series);
        authorView = view.findViewById(R.id.item_sort_type_author);
        recentReleaseView = view.findViewById(R.id.item_sort_type_recent_release);
        sortOrderAscView = view.findViewById(R.id.item_sort_order_asc);
        sortOrderDescView = view.findViewById(R.id.item_sort_order_desc);
        expandedOffsetView = view.findViewById(R.id.expanded_offset_view);

        gridModeView.setOnClickListener(this);
        listModeView.setOnClickListener(this);
        recentReadView.setOnClickListener(this);
        recentBuyView.setOnClickListener(this);
        seriesView.setOnClickListener(this);
        authorView.setOnClickListener(this);
        recentReleaseView.setOnClickListener(this);
        sortOrderAscView.setOnClickListener(this);
        sortOrderDescView.setOnClickListener(this);

        // This array is used only to clear every sort-type check mark before the selected one is
        // marked.
        sortTypeViews = new TextView[] {
                recentReadView,
                recentBuyView,
                seriesView,
                authorView,
                recentReleaseView
        };

        // On the all, series and my shelves the release sort is hidden; on an each-series shelf,
        // author and series are hidden instead; any other shelf type, such as NONE, hides nothing.
        switch(ShelfState.currentShelfType) {
            case ALL_SHELF:
            case SERIES_SHELF:
            case MY_SHELF:
                recentReleaseView.setVisibility(View.GONE);
                break;
            case EACH_SERIES_SHELF:
                authorView.setVisibility(View.GONE);
                seriesView.setVisibility(View.GONE);
                break;
        }

        // Check marks are drawn from the pending values, so a view created again shows choices
        // already made in this instance.
        updateViewModeIcons();
        updateSortTypeIcons();
        updateSortOrderIcons();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        if (getDialog() instanceof BottomSheetDialog) {
            final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog)getDialog();
            // material 1.0.0's dialog has no getBehavior(), and it makes its sheet only when this
            // view is set as its content (after onViewCreated): the behavior is taken from the sheet
            // when the dialog shows.
            bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The sheet is looked up by the material library's own container id, which
                    // exists only once the dialog has set its content.
                    FrameLayout sheet = (FrameLayout) bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);

                    // In portrait, the sheet does not size to its content and the placeholder view
                    // at its top keeps the offset (material 1.0.0 has no setExpandedOffset); in
                    // landscape, the placeholder view is hidden.
                    if (!ScreenUtils.isLandscape(view.getContext())) {
                        behavior.setFitToContents(false);
                    } else {
                        expandedOffsetView.setVisibility(View.GONE);
                    }
                    // skipCollapsed makes a downward drag from expanded go straight to hidden
                    // instead of stopping at the peek height, and the sheet opens fully expanded.
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // ビューが破棄されていなければダイアログを閉じる (DialogFragment.onDismiss がこれを行う)
        super.onDismiss(dialog);
        // With no listener, any pending changes are dropped without notice.
        if (listener == null) {
            return;
        }

        // A choice that is changed and then changed back is not reported; for example, grid to
        // list and back to grid leaves pendingViewMode equal to viewMode.
        boolean isViewModeChanged = pendingViewMode != viewMode;
        boolean isSortTypeChanged = pendingSortType != sortType;
        boolean isSortOrderChanged = pendingSortOrder != sortOrder;

        if (isViewModeChanged) {
            listener.onViewModeChanged();
        }

        if (isSortTypeChanged) {
            listener.onSortTypeChanged(pendingSortType);
        }

        if (isSortOrderChanged) {
            listener.onSortOrderChanged(pendingSortOrder);
        }

        // onSettingsChanged is called once, after all specific callbacks, however many settings
        // changed.
        if (isViewModeChanged || isSortTypeChanged || isSortOrderChanged) {
            listener.onSettingsChanged();
        }
    }

    /**
     * The relative drawable slots are start, top, end and bottom, so each item keeps its mode icon
     * at the start and only the selected one gets the check mark at the end.
     */
    public final void updateViewModeIcons() {
        if (pendingViewMode == PseudoSlideLayout.ViewMode.GRID) {
            listModeView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_shelf_view_mode_list, 0, 0, 0);
            gridModeView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_shelf_view_mode_grid,
                    0,
                    R.drawable.ic_shelf_display_setting_item_checked,
                    0);
        } else {
            listModeView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_shelf_view_mode_list,
                    0,
                    R.drawable.ic_shelf_display_setting_item_checked,
                    0);
            gridModeView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_shelf_view_mode_grid, 0, 0, 0);
        }
    }

    /**
     * Every sort-type check mark is cleared first, so at most one item is marked after each
     * redraw.
     */
    public final void updateSortTypeIcons() {
        for (TextView view : sortTypeViews) {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        TextView textView = null;
        // Unmapped values leave nothing checked.
        switch (pendingSortType) {
            case LAST_OPEN_DATE:
            case SERIES_SHELF_LAST_OPEN_DATE:
                textView = recentReadView;
                break;
            case PURCHASED_DATE:
            case SERIES_SHELF_PURCHASED_DATE:
                textView = recentBuyView;
                break;
            case SERIES:
            case SERIES_SHELF_TITLE_HURIGANA:
                textView = seriesView;
                break;
            case AUTHOR:
            case SERIES_SHELF_AUTHOR:
                textView = authorView;
                break;
            // SERIAL_VOLUME has a single constant, so the release item is marked whatever the
            // shelf type.
            case SERIAL_VOLUME:
                textView = recentReleaseView;
                break;
        }

        if (textView != null) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_shelf_display_setting_item_checked, 0);
        }
    }

    /**
     * The else branch covers DESC, so exactly one of the two order items always shows the check
     * mark.
     */
    public final void updateSortOrderIcons() {
        if (pendingSortOrder == Bookshelf.SortOrder.ASC) {
            sortOrderDescView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            sortOrderAscView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_shelf_display_setting_item_checked, 0);
        } else {
            sortOrderAscView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            sortOrderDescView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_shelf_display_setting_item_checked, 0);
        }
    }
}
