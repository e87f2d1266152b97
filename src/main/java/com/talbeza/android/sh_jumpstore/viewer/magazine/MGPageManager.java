/*
 * Maps between logical, display and loaded page numbers for a book, picking the mapping from the
 * cover type and page-turn side in the content info. setContentsInfo builds the main BindingInfo
 * strategy, and setLookInsideInfo records whether preview reading is on and of which type.
 * replaceLookInsideTotalPageAndCoverType then derives the preview cover index, a second strategy
 * and the replaced total page count. Most queries re-read the content info from the activity's
 * purchase manager on each call, return -1 or false when it is null, and otherwise delegate to
 * bindingInfo, switching to the preview conversions when permission-type preview is active. Fields
 * are volatile so writes on one thread are visible to others.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager.LookInsideType;

public class MGPageManager {
	/**
	 * The constructor's context must be the viewer activity; its purchaseContentsManager supplies
	 * the content info that most methods read.
	 */
	public final MGViewerActivity activity;

	public MGPageManager(Context context){
		activity = (MGViewerActivity)context;
	}

	/**
	 * Set by setLookInsideDummyCoverType from getLookInsideCoverPage and 0 until then; it is also
	 * the book type of the preview strategy.
	 */
	public volatile int pageIndex = 0; // 中身みせ時の表紙タイプ
	public volatile int replacedTotalPage = 0; // 差し替えられた総ページ数
	public volatile int specifiedSubPage = 0; // 差し替え対象のサブページ
	public volatile int specifiedPage = 0; // 差し替え対象のページ情報

	public volatile BindingInfo bindingInfo = null; //本体用綴じ方向対応情報ハンドル
	public volatile BindingInfo lookInsideBindingInfo = null; //中身みせ用綴じ方向対応情報ハンドル
	public volatile ContentsInfo contentsInfo = null; //コンテンツ情報ハンドル
	public volatile boolean lookInsideEnabled = false; //立ち読みフラグ
	public volatile MGContentsManager.LookInsideType lookInsideType = null; //立ち読み種別

	/**
	 * bindingInfoとcontentsInfoをセットする
	 *
	 * @return 初期化に成功した場合はtrue
	 */
	public final boolean setContentsInfo(ContentsInfo info) {
		// Callers need a true result before using the other methods, which call bindingInfo
		// without checking it. contentsInfo is stored even when no strategy matches.
		if(null == info) {
			Log.e("PUBLIS", "MGPageManager#setBindingInfo ContentsInfo is null ");
			return false;
		}
		bindingInfo = createBindingInfo(info.coverType, info.transitSide);
		contentsInfo = info;
		if(bindingInfo == null) {
			Log.e("PUBLIS", "MGPageManager#setBindingInfo BindingInfo is null ");
			return false;
		}
		
		return true;
	}

	public final int getPageIndex(){
		return pageIndex;
	}

	/**
	 * Adds 1 to turn a zero-based page into the number shown to the user: logical page 0 shows as
	 * 1, and under permission preview the converted load page is used, so a -1 conversion failure
	 * shows as 0.
	 */
	public int getDisplayPage(int logicPage){
		if(isPermissionLookInside()) {
			return convertLookInsideLoadPage(logicPage)+1;
		}
		else{
			return logicPage+1;
		}
	}

	/**
	 * 本体用綴じ方向対応情報ハンドルを使って中身みせ時の総ページ数を取得
	 * @return 中身みせ時の総ページ数
	 */
	public final int getLookInsideTotalPageNum() {
		// 本体のコンテンツ情報を取得
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#getLookInsideTotalPageNum ContentsInfo is null");
			return -1;
		}
		// Converts the full content page count through the main strategy, using the preview cover
		// index.
		return bindingInfo.convertDisplayPage(info.pageCount, getPageIndex());
	}

	/**
	 * 総ページ数を取得する
	 */
	public int getTotalPageNum() {
		// 中身見せの権限ありの場合
		if (isPermissionLookInside()) {
			return getLookInsideTotalPageNum();
		} else {
			return getLogicalTotalPageNum();
		}
	}

	/**
	 * 中身見せの権限ありかどうかを判定
	 * @return 中身見せフラグと中身見せタイプに基づいて権限があるか判定した値
	 */
	public final boolean isPermissionLookInside() {
		// Both conditions must hold; a disabled flag or NO_PERMISSION_TYPE preview keeps the plain
		// logical page math.
		return (lookInsideEnabled && lookInsideType == LookInsideType.PERMISSION_TYPE);
	}

	/**
	 * 立ち読み時の最終ページか判定
	 * @return 立ち読み時の最終ページならtrue
	 */
	public boolean isLookInsideTailPage(final int displayPage, final int displaySubPage){
		if(!lookInsideEnabled){
			//立ち読みfalseなら最終ページではない
			return false;
		}
		else {
			// PERMISSION_TYPE checks against the preview strategy and the replaced total;
			// NO_PERMISSION_TYPE uses the main strategy on the full content; any other type is
			// logged and treated as not the tail.
			switch (lookInsideType) {
				case PERMISSION_TYPE:
					// 権限付き立ち読み
					return isBindingTailPage(displayPage, activity.purchaseContentsManager.getLookInsidePageCount(), displaySubPage);
				case NO_PERMISSION_TYPE:
					// 権限なし立ち読み
					// 表示ページと表示サブページが最終ページ配置にあったら最終ページといえる
					return isLogicalTailPage(displayPage, displaySubPage);
			}
			Log.w("PUBLIS", "MGPageManager#isLookInsideTailPage Unknown lookinside type");
			return false;
		}
	}

	/**
	 * 本体用綴じ方向対応情報ハンドルを使って最終ページを取得
	 * @param logicPage 論理ページ
	 * @return 最終ページの論理ページ
	 */
	public final int getLogicalTailPage(int logicPage){
		// 本体のコンテンツ情報を取得
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#getLogicalTailPage ContentsInfo is null");
			return -1;
		}
		return bindingInfo.getLogicalTailPage(info.pageCount);
	}

	/**
	 * 本体用綴じ方向対応情報ハンドルを使って最終ページか判定
	 * @param logicalPage 論理ページ
	 * @param logicalSubPage 論理サブページ
	 * @return ページが最終ページならtrue
	 */
	public final boolean isLogicalTailPage(int logicalPage, int logicalSubPage){
		// コンテンツ情報と論理ページとサブ配置ページを見て最終ページに存在するか判定
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#isLogicalTailPage ContentsInfo is null");
			return false;
		}
		return bindingInfo.isLogicalTailPage(info.pageCount, logicalPage, logicalSubPage);
	}

	public final int getReplacedTotalPageNum(){
		return replacedTotalPage;
	}

	/**
	 * 表示ページから論理ページへの変換用関数
	 */
	public final int getConvertRealPage(int currentPage, int currentSubPage){
		// コンテンツ情報取得
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#getConvertRealPage ContentsInfo is null");
			return -1;
		}
		return bindingInfo.getConvertRealPage(info.pageCount, currentPage, currentSubPage);
	}

	/**
	 * 中身みせ時の論理ページを取得
	 * 本体用綴じ方向対応情報ハンドルを使う
	 */
	public final int getLookInsideConvertRealPage(int currentDisplayPage, int currentDisplaySubPage) {
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#getLookInsideConvertRealPage ContentsInfo is null");
			return -1;
		}
		return bindingInfo.getLookInsideConvertRealPage(info.pageCount, currentDisplayPage, currentDisplaySubPage, getPageIndex());
	}

	/**
	 * 中身みせ用の表紙タイプと綴じ方向対応情報ハンドルを設定する
	 */
	public final boolean setLookInsideDummyCoverType(int lookInsideTotalPageNum) {
		// コンテンツ情報取得
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#setLookInsideDummyCoverType ContentsInfo is null");
			return false;
		}

		// 差し替えを行う論理ページと論理サブページを取得
		specifiedPage = activity.purchaseContentsManager.getLookInsideSpecifiedPage();    // 論理ページを取得
		specifiedSubPage = activity.purchaseContentsManager.getLookInsideSpecifiedSubPage(); // 論理サブページを取得
		if(specifiedPage < 0 || specifiedSubPage < 0){
			Log.e("PUBLIS", "MGPageManager#setLookInsideDummyCoverType cannot specified page");
			return false;
		}

		// 指定された論理ページから中身みせ用の表紙タイプを取得
		pageIndex = bindingInfo.getLookInsideCoverPage(info.pageCount, lookInsideTotalPageNum, specifiedPage, specifiedSubPage);

		// 中身みせ用の綴じ方向情報ハンドルを作成
		lookInsideBindingInfo = createBindingInfo(pageIndex, contentsInfo.transitSide);
		if( lookInsideBindingInfo == null ) {
			return false;
		}

		return true;
	}

	public final int getConvertDisplayIncludeHeadAndTailPage(int lookInsideTotalPage, int currentDisplaySubPage) {
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#getConvertDisplayIncludeHeadAndTailPage ContentsInfo is null");
			return -1;
		}
		return bindingInfo.getLookInsideLoadPage(info.pageCount, lookInsideTotalPage, currentDisplaySubPage);
	}

	/**
	 * ERROR is refused and leaves the previous settings unchanged; any other value, including
	 * null, is stored.
	 */
	public final boolean setLookInsideInfo(boolean lookInsideEnabled, LookInsideType lookInsideType) {
		if(lookInsideType == LookInsideType.ERROR) {
			Log.e("PUBLIS", "MGPageManager#setLookInsideInfo lookInsideType is error ");
			return false;
		}
		this.lookInsideEnabled = lookInsideEnabled;
		this.lookInsideType = lookInsideType;

		return true;
	}

	/**
	 * Order matters: the cover step must succeed first, because it fills specifiedPage and
	 * specifiedSubPage, which the total-page replacement reads. The replacement's own result is
	 * not checked, so true follows whenever the cover step succeeds.
	 */
	public final boolean replaceLookInsideTotalPageAndCoverType() {

		 //総ページ数取得
		int lookInsideTotalPageNum = activity.purchaseContentsManager.getLookInsidePageCount();

		// A zero or negative preview page count means there is no preview to build.
		if(lookInsideTotalPageNum <= 0){
			Log.e("PUBLIS", "MGPageManager#replaceLookInsideTotalPageAndCoverType totalPermisNum smaller than 0");
			return false;
		}

		 //表紙ページ変換
		setLookInsideDummyCoverType(lookInsideTotalPageNum);
		if(!setLookInsideDummyCoverType(lookInsideTotalPageNum)) {
			return false;
		}

		//総ページ数を変換
		setLookInsideReplaceTotalPageNum(lookInsideTotalPageNum);
		return true;
	}

	/**
	 * 中身みせ用の総ページ数を設定する
	 * 本体用綴じ方向対応情報ハンドルを使う
	 */
	private final boolean setLookInsideReplaceTotalPageNum(int lookInsideTotalPageNum) {
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo(); //コンテンツ情報取得
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#setLookInsideReplaceTotalPageNum ContentsInfo is null");
			return false;
		}

		if(specifiedPage < 0 || specifiedSubPage < 0) {
			Log.e("PUBLIS", "MGPageManager#setLookInsideReplaceTotalPageNum cannot specified page");
			return false;
		}

		// The stored total is what getReplacedTotalPageNum returns and what isBindingTailPage
		// measures against.
		replacedTotalPage = bindingInfo.getLookInsideReplaceTotalPage(info.pageCount, lookInsideTotalPageNum, specifiedPage, specifiedSubPage);
		return true;
	}

	/**
	 * With no content info, the page counts as not disabled.
	 */
	public final boolean isDisablePage(final int logicalPage) {

		// 本体のコンテンツ情報を取得
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#isDisablePage ContentsInfo is null");
			return false;
		}

		if (lookInsideEnabled && lookInsideType == LookInsideType.PERMISSION_TYPE) { // 中身見せ機能有効時の権限付き立ち読みの場合
			// 権限ありの場合はそのページがディスイネーブルページか否かチェック
			return bindingInfo.isLookInsideDisablePage(info.pageCount, logicalPage, getPageIndex());
		} else { // それ以外は論理ページがディスイネーブルか否かチェック
			return bindingInfo.isDisablePage(info.pageCount, logicalPage);
		}
	}

	//綴じ方向対応情報ハンドルを生成
	public final MGPageManager.BindingInfo createBindingInfo(int bookType, int transitSide){


		// Each pairing of book type (0 none, 1 front only, 2 back only, 3 both, per the labels
		// below) with transit side (1 right, 0 left) picks one strategy; for example, bookType 3
		// with side 0 gives MGBindingTypeLeftBoth. Any other pair is logged and yields null.
		BindingInfo bindingInfoHandler = null;
		boolean isRightBoth = (3 == bookType && 1 == transitSide);
		boolean isLeftBoth = (3 == bookType && 0 == transitSide);
		boolean isRightFront = (1 == bookType && 1 == transitSide);
		boolean isLeftFront = (1 == bookType && 0 == transitSide);
		boolean isRightNone = (0 == bookType && 1 == transitSide);
		boolean isLeftNone = (0 == bookType && 0 == transitSide);
		boolean isRightBack = (2 == bookType && 1 == transitSide);
		boolean isLeftBack = (2 == bookType && 0 == transitSide);

		if(isRightBoth) {
			//[BOOK_TYPE_BOTH][TRANSIT_SIDE_RIGHT]
			bindingInfoHandler = new MGBindingTypeRightBoth();
		} else if(isLeftBoth) {
			//[BOOK_TYPE_BOTH][TRANSIT_SIDE_LEFT]
			bindingInfoHandler = new MGBindingTypeLeftBoth();
		} else if(isRightFront){
			//[BOOK_TYPE_FRONT_ONLY][TRANSIT_SIDE_RIGHT]
			bindingInfoHandler = new MGBindingTypeRightFront();
		} else if(isLeftFront) {
			//[BOOK_TYPE_FRONT_ONLY][TRANSIT_SIDE_LEFT]
			bindingInfoHandler = new MGBindingTypeLeftFront();
		} else if(isRightNone) {
			//[BOOK_TYPE_NONE][TRANSIT_SIDE_RIGHT]
			bindingInfoHandler = new MGBindingTypeRightNone();
		} else if(isLeftNone) {
			//[BOOK_TYPE_NONE][TRANSIT_SIDE_LEFT]
			bindingInfoHandler = new MGBindingTypeLeftNone();
		} else if(isRightBack) {
			//[BOOK_TYPE_BACK_ONLY][TRANSIT_SIDE_RIGHT]
			bindingInfoHandler = new MGBindingTypeRightBack();
		} else if(isLeftBack) {
			//[BOOK_TYPE_BACK_ONLY][TRANSIT_SIDE_LEFT]
			bindingInfoHandler = new MGBindingTypeLeftBack();
		} else{
			//未知の組み合わせ
			Log.e("PUBLIS", "MGPageManager#setBindingInfo Unknown cover type ");
		}

		return bindingInfoHandler;
	}

	/**
	 * 論理ヘッドページか判定
	 */
	public final boolean isLogicalHeadPage(int logicalPage, int logicalSubPage) {
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#isLogicalHeadPage ContentsInfo is null");
			return false;
		}
		return bindingInfo.isLogicalHeadPage(info.pageCount, logicalPage, logicalSubPage);
	}

	/**
	 * 中身みせ時に実際に読み込むページを取得
	 */
	public final int convertLookInsideLoadPage(int logicPage) {
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#convertLookInsideLoadPage ContentsInfo is null");
			return -1;
		}
		// Needs the page and sub-page recorded by setLookInsideDummyCoverType; if either is
		// negative, returns -1.
		if (specifiedPage >= 0 && specifiedSubPage >= 0) {
			return bindingInfo.convertLookInsideLoadPageFull(info.pageCount, logicPage, specifiedPage, specifiedSubPage, getPageIndex());
		}
		Log.e("PUBLIS", "MGPageManager#convertLookInsideLoadPage cannot specified page");
		return -1;
	}

	/**
	 * The other page of the spread whose first page is page, as the content page to load.
	 */
	public final int getPairPage(int page) {
		// Under permission preview the next logical page is converted to its load page; otherwise
		// it is simply the next number, so page 4 pairs with 5.
		if (isPermissionLookInside()) {
			return convertLookInsideLoadPage(page + 1);
		}
		return page + 1;
	}

	/**
	 * 論理総ページ数を取得
	 */
	public final int getLogicalTotalPageNum() {
		ContentsInfo info = activity.purchaseContentsManager.getContentsInfo();
		if (info == null) {
			Log.e("PUBLIS", "MGPageManager#getLogicalTotalPageNum ContentsInfo is null");
			return -1;
		}
		return bindingInfo.getTotalPageNum(info.pageCount);
	}

	/**
	 * 中身みせ用綴じ方向対応情報ハンドルで最終ページか判定
	 */
	public final boolean isBindingTailPage(int displayPage, int lookInsideTotalPageNum, int displaySubPage) {
		if (activity.purchaseContentsManager.getContentsInfo() == null) {
			Log.e("PUBLIS", "MGPageManager#isLogicalTailPage ContentsInfo is null");
			return false;
		}
		// Uses the preview strategy and the replaced total rather than the content page count, so
		// replaceLookInsideTotalPageAndCoverType must have built lookInsideBindingInfo first.
		return lookInsideBindingInfo.isLogicalTailPage(getReplacedTotalPageNum(), displayPage, displaySubPage);
	}

	/**
	 * Strategy contract with one implementation per combination chosen in createBindingInfo; each
	 * method receives the raw content page count as its first argument.
	 */
	public interface BindingInfo{

		//総ページ数取得
		int getTotalPageNum(int totalContentsPage);

		//論理ページから表示ページに変換
		int convertDisplayPage(int totalContentsPage, int nowLogicalPage);

		//中身見せ版の読み込みページを取得
		int getLookInsideLoadPage(int totalContentsPage, int lookInsideTotalPageNum, int specifiedPage);

		//指定された論理ページから中身見せ用読み込みページを取得
		int getLookInsideCoverPage(int totalContentsPage, int lookInsideTotalPageNum, int specifiedPage,int specifiedSubPage);

		//最終的に表示するためのページを取得
		int convertLookInsideLoadPageFull(int totalContentsPage, int lookInsideTotalPageNum, int specifiedPage, int specifiedSubPage, int currentLookInsidePage);

		//最終ページの論理ページを取得
		int getLogicalTailPage(int totalContentsPage);

		//中身見せ時に表示ページから論理ページに変換
		int getLookInsideConvertRealPage(int totalContentsPage, int lookInsideTotalPage, int currentDisplaySubPage, int currentLookInsidePage);

		//ディスイネーブルページかのチェック
		boolean isDisablePage(int totalContentsPage, int logicalPage);

		//論理ヘッドページか判定
		boolean isLogicalHeadPage(int totalContentsPage, int logicalPage, int logicalSubPage);

		//立ち読み時ディズイネーブルページかの判定
		boolean isLookInsideDisablePage(int totalContentsPage, int logicalPage, int currentLookInsidePage);

		//立ち読み時変換ページを取得
		int getLookInsideReplaceTotalPage(int totalContentsPage, int lookInsideTotalPageNum, int specifiedPage,int specifiedSubPage);

		//論理テールページか判定
		boolean isLogicalTailPage(int totalContentsPage ,int logicalPage, int logicalSubPage);

		//表示ページから論理ページに変換
		int getConvertRealPage(int totalContentsPage, int currentPage, int currentSubPage);
	}
}
