/*
 * Keeps a list of advertisement placements read from JSON and shows one View per placement inside
 * a single FrameLayout, lined up with the pages the book view reports.
 * loadAdvertisementDeployments replaces the list. updateAdvertisementPages then matches each page
 * key, built as a prefix plus an ID, to an entry, creates that entry's View once through an
 * AdvertisementViewProvider and positions it. It also detaches the Views of entries that no longer
 * appear on any listed page. Within this class, an entry's mView is set when its View is added to
 * mViewContainer and reset to null when it is removed.
 */
package com.talbeza.bookreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.welvimex.android.chogazo.core.BookView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementManager {
	
	/**
	 * Adds the View shown for this placement, which stays null until updateAdvertisementPages
	 * first needs it and goes back to null whenever the View is detached.
	 */
	static class Advertisement extends AdvertisementDeployment {
		public View mView;

		public Advertisement(@NonNull String id, int afterPage) {
			super(id, afterPage);
			mView = null;
		}
	}

	/**
	 * このクラスがAdvertisementオブジェクトの広告表示用Viewを{@link FrameLayout#addView(View, ViewGroup.LayoutParams)}ですべて追加するParent Viewのオブジェクト
	 */
	@NonNull
	public final FrameLayout mViewContainer;

	/** このクラスが管理するAdvertisementオブジェクトの集合 */
	@NonNull
	public final ArrayList<Advertisement> mAdvertisements = new ArrayList<>();
	
	/**
	 * AdvertisementManagerクラスのコンストラクタ
	 * 
	 * @param viewContainer このクラスがViewを{@link FrameLayout#addView(View, ViewGroup.LayoutParams)}ですべて追加するParent Viewのオブジェクト
	 */
	public AdvertisementManager(@NonNull FrameLayout viewContainer) {
		mViewContainer = viewContainer;
	}
	
	/**
	 * Matches without building a substring: the part after the prefix must have the ID's length,
	 * and the ID must start right after the prefix. For example, key "advertisement-x7" gives
	 * idLength 16 - 14 = 2, which matches ID "x7" but not "x7b". The first match in list order
	 * wins.
	 */
	@Nullable
	private Advertisement getAdvertisement(@NonNull String pageKey) {
		// 広告ページのページキーのフォーマットは プレフィクス("advertisement-") + ID である。
		// このフォーマットと合致しないページキーの場合、何も行わず終了する。
		String prefix = "advertisement-";
		if (!pageKey.startsWith(prefix)) {
			return null;
		}
		int idLength = pageKey.length() - prefix.length();
		for (Advertisement advertisement : mAdvertisements) {
			if (advertisement.id.length() == idLength &&
					(pageKey.startsWith(advertisement.id, prefix.length()))) {
				return advertisement;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first entry in list order whose afterPage equals position, so when positions
	 * repeat the later entries are never returned; null if none matches.
	 */
	@Nullable
	public Advertisement getAdvertisement(int position) {
		for (Advertisement advertisement : mAdvertisements) {
			if (advertisement.afterPage == position) {
				return advertisement;
			}
		}
		return null;
	}
	
	/**
	 * このAdvertisementManagerオブジェクトの状態をJSONから復元します。<br/>
	 * JSONの解析に失敗した場合はfalse、それ以外はtrueを返します。
	 */
	public boolean loadAdvertisementDeployments(@Nullable String json) {
		// Views are detached before the list is cleared, because clearing first would drop the
		// only references to Views still inside mViewContainer.
		removeAllAdvertisementViews();
		mAdvertisements.clear();
		// A null JSON leaves the manager empty and counts as success.
		if (json == null) {
			return true;
		}
		
		try {
			// A missing "advertisements" array, or an entry lacking "ID" or an int "afterPage",
			// throws JSONException; entries added before the failing one stay in the list.
			JSONArray advertisements = new JSONObject(json).getJSONArray("advertisements");
			for (int i = 0; i < advertisements.length(); ++i) {
				JSONObject jsonObject = advertisements.getJSONObject(i);
				Advertisement advertisement =
						new Advertisement(jsonObject.getString("ID"), jsonObject.getInt("afterPage"));
				mAdvertisements.add(advertisement);
			}
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	
	@NonNull
	public AdvertisementDeployment [] getAdvertisementDeployments() {
		// The elements are the managed Advertisement objects themselves, seen through their base
		// type, in a newly allocated array.
		return mAdvertisements.toArray(new AdvertisementDeployment [0]);
	}

	public void removeAllAdvertisementViews() {
		for (Advertisement advertisement : mAdvertisements) {
			if (advertisement.mView != null) {
				mViewContainer.removeView(advertisement.mView);
				advertisement.mView =  null;
			}
		}
	}
	
	/**
	 * 広告ページのページステータスを元に広告の画面表示を更新する
	 * 
	 * @param viewProvider 広告表示用Viewを提供するオブジェクト
	 * @param pageStatusList 各ページのページステータスリストの保持領域。
	 */
	public void updateAdvertisementPages(@NonNull AdvertisementViewProvider viewProvider,
		@NonNull List<BookView.PageStatus> pageStatusList) {
		// 表示する広告Viewを更新
		Set<Advertisement> advertisementsToDisplay = new HashSet<>();
		// Pages whose key is not an advertisement key, or whose size differs from the container's
		// current size, are skipped, so any View they had is removed by the second pass.
		for (BookView.PageStatus pageStatus : pageStatusList) {
			Advertisement advertisementStatus = getAdvertisement(pageStatus.getKey());
			if (advertisementStatus == null ||
					mViewContainer.getWidth() != pageStatus.getSize().width ||
					mViewContainer.getHeight() != pageStatus.getSize().height)
			{
				continue;
			}

			View view = advertisementStatus.mView;
			// The entry is marked for display before its View exists, so the second pass keeps it.
			advertisementsToDisplay.add(advertisementStatus);
			
			// A View is created and attached only once per entry; later calls reuse it and only
			// reposition it.
			if (view == null) {
				// インスタンスが無ければ生成
				view = viewProvider.getAdvertisementView(advertisementStatus,
						pageStatus.getSize().width, pageStatus.getSize().height);
				advertisementStatus.mView = view;
				mViewContainer.addView(view, new ViewGroup.LayoutParams(
										pageStatus.getSize().width, pageStatus.getSize().height));
			}
			
			updateAdvertisementPage(advertisementStatus, pageStatus);
		}
		
		// Second pass: each entry holding a View that matched no listed page loses it, so an empty
		// pageStatusList removes every View. Set membership is by object identity, since neither
		// shown class overrides equals.
		for (Advertisement advertisementStatus : mAdvertisements) {
			View view = advertisementStatus.mView;
			if (view != null && !advertisementsToDisplay.contains(advertisementStatus)) {
				// 表示対象でない広告のViewは削除
				mViewContainer.removeView(view);
				advertisementStatus.mView = null;
			}
		}
	}

	/** {@link AdvertisementManager#updateAdvertisementPages} の下請けメソッド */
	private void updateAdvertisementPage(@NonNull Advertisement advertisement,
										 @NonNull BookView.PageStatus pageStatus) {
		View view = advertisement.mView;
		// A pivot at (0,0) makes the scale grow from the top-left corner. That corner is then
		// placed at the left/top of pageStatus.getDrawingArea().
		if (view != null) {
			// 広告のViewが存在するとき
			view.setPivotX(0);
			view.setPivotY(0);
			// The width ratio scales both axes, which keeps the View's aspect ratio; a ratio of
			// 0.5 draws a 1000x600 View as 500x300.
			view.setScaleX(pageStatus.getDrawingWidthRatio());
			view.setScaleY(pageStatus.getDrawingWidthRatio());
			view.setTranslationX(pageStatus.getDrawingArea().left);
			view.setTranslationY(pageStatus.getDrawingArea().top);
			view.setVisibility(View.VISIBLE);
		}
	}
	
}
