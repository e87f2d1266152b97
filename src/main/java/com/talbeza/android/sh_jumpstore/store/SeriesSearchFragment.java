/*
 * Shows a series search screen: a search box that passes submitted text to an OnSearchListener,
 * above a list of results fetched from WorksInfoConnect 50 at a time. Fetching starts in
 * onCreateView when a query argument exists. It continues through ProgressListView's
 * canLoadMore/loadMore callbacks, and networkObserver restarts it when the connection returns
 * while autoLoadEnabled is set. Every fetch goes through requestSeriesList, and all three paths
 * share its state: the loading flag, pageNumber and hasMoreItems. showError shows a centered error
 * view only while no page has loaded yet.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.store.model.SeriesItem;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SeriesSearchFragment extends Fragment
        implements AdapterView.OnItemClickListener, ProgressListView.AddListItemListener {

    public ProgressListView listView;
    /**
     * Shown in onCreateView when a query exists and in requestSeriesList when pageNumber is 0;
     * hidden by both request callbacks and by showError.
     */
    public View progressBar;  // 現在は初回ロード時にのみ用いている
    public SeriesBrowseAdapter adapter;

    /**
     * Read from the "search_query" argument in onCreate and URL-encoded on every request; when
     * null, no request is made and the NO_CONTENT state is shown instead.
     */
    public String searchQuery;
    public View clearButton;
    public EditText editText;
    /**
     * Receives the submitted text; the fragment never assigns the new text to searchQuery, so the
     * box is reset to searchQuery after each submit.
     */
    public OnSearchListener searchListener;
    public interface OnSearchListener {
        void onSearch(String text);
    }

    // 表示する内容に関わるステート
    enum ErrorType {
        NO_CONTENT, // 検索にヒットなし
        NETWORK     // ネットワークエラー、システムエラー
    }

    public TextView errorText;
    public View errorView;
    public ImageView errorImage;

    /**
     * Stored by the first loadMore call and never cleared, so after that every request's success
     * or failure is reported to it, including retries started by networkObserver; the first
     * request from onCreateView runs before it is set.
     */
    public ProgressListView.NotifyAddListItemResultListener notifyAddListItemResultListener;

    // 読み込み済みのページ数。0から始まる
    public int pageNumber = 0;
    /**
     * Set before the network call and cleared in either callback; a requestSeriesList call made
     * while it is true is dropped, not queued.
     */
    public boolean loading = false;  // ロード中か
    public boolean hasMoreItems = true;  // まだ次の項目があるか
    /**
     * Cleared whenever a request starts; in this class it is set true again only in the offline
     * branch of onCreateView.
     */
    public boolean autoLoadEnabled = true;  // 自動で次ページをロードすることが可能か

    /**
     * App-wide connection object; networkObserver is added in onCreate and removed in onDestroy,
     * so the two calls must stay paired.
     */
    public NetworkConnection networkConnection;

    // ネットワークの接続状況を監視し、接続を回復したら次のページのロードを試みる
    public Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Every notification is cast to ObserverNotificationInfo; types other than the network
            // connection observer are ignored by the check below.
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                if (autoLoadEnabled) {
                    ObserverNotificationInfo.NetworkConnectionInfo networkInfo = info.networkConnectionInfo;
                    if (networkInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType
                            .NETWORK_CONNECTED) {
                        // Goes through requestSeriesList, so if a fetch is already running the
                        // loading guard drops this one.
                        requestSeriesList(pageNumber + 1);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchQuery = getArguments().getString("search_query");
        }
        // Needs an attached activity whose application is a PBApplication.
        networkConnection = ((PBApplication)getActivity().getApplication()).getNetworkConnection();
        networkConnection.addObserver(networkObserver);
        // Keeps the soft keyboard hidden when the screen opens, so the results are not covered.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_search, container, false);
        // タイトルをセットする
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(R.string.search_series_title);

        progressBar = view.findViewById(R.id.progress_bar);

        editText = view.findViewById(R.id.edit_text);
        clearButton = view.findViewById(R.id.clear_button);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 ) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A null keyEvent passes; a non-null event continues only if getAction() equals
                // ACTION_DOWN or the value of KEYCODE_ENTER, so key-up events return false and a
                // search fires once per press.
                if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN
                        && keyEvent.getAction() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    // Empty text is not submitted; returning false leaves the action to the
                    // default handling.
                    if (textView.getText() == null || textView.getText().length() == 0) {
                        return false;
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    if (searchListener != null) {
                        searchListener.onSearch(textView.getText().toString());
                        // The submitted text goes to the listener, then the box shows this
                        // fragment's own query again; e.g. showing "abc", typing "xyz" and
                        // submitting passes "xyz" and redisplays "abc".
                        editText.setText(searchQuery);
                        editText.clearFocus();
                    }

                    // The action is consumed and the keyboard hidden even when no listener is set.
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        if (searchQuery != null) {
            // Setting the text fires the TextWatcher above, so the clear button becomes visible
            // for a non-empty query.
            editText.setText(searchQuery);
        }

        listView = (ProgressListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // Adapterをセットする。adapterの用意
        adapter = new SeriesBrowseAdapter(getContext());
        // The fragment instance keeps its fields when its view is rebuilt, so paging restarts here
        // to match the new empty adapter.
        pageNumber = 0;
        hasMoreItems = true;
        listView.setAdapter(adapter);
        // Lets the list call canLoadMore and loadMore when it needs the next page.
        listView.setAddListItemListener(this);
        // 初回読み込みではフッターのプログレスバーを使わない。
        listView.setUseFooterProgressBar(false);

        // Footer message shown when a later page fails; cleared for the no-hit result so nothing
        // is shown there.
        listView.setErrorMessageForFailToAddItem(getString(R.string.search_result_get_error));

        errorView = view.findViewById(R.id.store_error_view);
        errorView.setVisibility(View.GONE);
        errorText = (TextView) view.findViewById(R.id.error_text);
        errorImage = (ImageView) view.findViewById(R.id.error_image);

        if (searchQuery != null) {  // 未入力ではなければ
            progressBar.setVisibility(View.VISIBLE);
            // Offline: no request is sent and the progress bar stays up; autoLoadEnabled lets
            // networkObserver send the first-page request once the connection returns.
            if (MGConnectionManager.isNetworkOffline()) {
                // 接続を回復したときにnetworkObserverから読み込みを開始する。
                autoLoadEnabled = true;
            } else {
                requestSeriesList(pageNumber + 1);
            }
        } else {
            // 検索キーワードが未入力の場合は読み込みを試みず、ヒットなしのエラーステートを表示する。
            showError(ErrorType.NO_CONTENT);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter so the destroyed list view no longer references it.
        listView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer stays registered until here, after onDestroyView, which is why the request
        // callbacks and showError check getActivity.
        networkConnection.deleteObserver(networkObserver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapterから何番目のitemがクリックされたのかわかる
        SeriesItem item = adapter.getItem(position);
        // The clicked row's workIdToken is passed to SeriesActivity under "KEY_WORK_ID_TOKEN".
        Intent intent = new Intent(getContext(), SeriesActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", item.workIdToken);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        networkConnection.resumeConnection();
    }

    @Override
    public void onStart() {
        super.onStart();
        networkConnection.registerConnectivityReceiver();
    }

    public void setSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    @Override
    public boolean canLoadMore() {
        // Becomes false after a short page or a no-hit result, which stops the list from calling
        // loadMore.
        return hasMoreItems;
    }

    @Override
    public void loadMore(ProgressListView.NotifyAddListItemResultListener listener) {
        // Kept so the callbacks of this and later requests can report to the list.
        notifyAddListItemResultListener = listener;
        requestSeriesList(pageNumber + 1);
    }

    // 指定したページの読み込み。最初のページの場合はフラグメント中央のプログレスバーを表示する。
    // 成功時には"pageNumber"をインクリメントし、結果をnotifyAddListItemResultListenerに通知する。
    public final void requestSeriesList(final int readPageNumber) {
        // 読み込み中は新たな読み込みを開始しない
        if (loading) {
            return;
        }

        String encodedQuery;
        try {
            // If encoding fails the method returns before loading is set, so no state changes and
            // no listener is notified.
            encodedQuery = StringUtils.encodeUrl(searchQuery);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "SeriesSearchFragment:requestAddSeriesList() The search query conversion failed");
            return;
        }

        // ロード開始
        loading = true;
        // Blocks networkObserver retries while this request is in flight.
        autoLoadEnabled = false;
        // 最初のページの場合フラグメント中央のプログレスバーを表示
        if (pageNumber == 0) {
            // Only the first page uses the center bar; later pages use the footer bar enabled
            // after the first success.
            progressBar.setVisibility(View.VISIBLE);
        }

        // Asks for page readPageNumber with 50 items per page; the 50 must match the short-page
        // test in onSuccess.
        WorksInfoConnect.instance.searchSeriesList(
                encodedQuery,
                null,
                readPageNumber,
                50,
                new WorksInfoConnect.GetSeriesListForSearchListener() {

                    // タイトルやキーワードを検索して作品のリストを取得した結果
                    @Override
                    public void onSuccess(int errorCode, final List<SeriesItem> seriesItemList) {
                        // Result is dropped if the fragment is no longer attached; loading is left
                        // unchanged in that case.
                        if (getActivity() == null) {
                            return;
                        }

                        // ロード終了
                        loading = false;
                        // プログレスバーを降ろす
                        progressBar.setVisibility(View.GONE);

                        // Results are appended, so pages accumulate in request order.
                        adapter.addItems(seriesItemList);
                        // ページカウンターをインクリメント
                        pageNumber++;
                        // A short page marks the end: 50 items keeps hasMoreItems true, 37 sets it
                        // false. A final page of exactly 50 leaves it true, so one more request is
                        // made.
                        if (seriesItemList.size() < 50) {
                            // 取得数が1ページ分に満たない場合は次のページが無いものとする
                            hasMoreItems = false;
                        }

                        if (notifyAddListItemResultListener != null) {
                            notifyAddListItemResultListener.onAddResult(true);
                        }
                        // 次ページの読み込み中にはフッターにプログレスバーを表示させる。
                        listView.setUseFooterProgressBar(true);
                    }

                    // 作品リスト取得時に何らかのエラーが発生した際に呼び出されるコールバック
                    @Override
                    public void onFailure(WorksInfoConnect.WorksInfoConnectResult result, int statusCode) {
                        if (getActivity() == null) {
                            return;
                        }

                        // ロード終了
                        loading = false;
                        // プログレスバーを降ろす
                        progressBar.setVisibility(View.GONE);

                        // Offline, HTTP and unknown failures all show the network error; only the
                        // no-work result is treated as an empty search.
                        switch (result) {
                            case RESULT_FAILED_OFFLINE:  // ネットワークがオフライン
                                showError(ErrorType.NETWORK);
                                Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList offline error.");
                                break;
                            case RESULT_FAILED_HTTP_ERROR:  // サーバーとの通信に失敗した
                                showError(ErrorType.NETWORK);
                                Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList connect error.");
                                break;
                            case RESULT_FAILED_NO_WORK_DATA:  // 該当する作品が無い
                                // エラーメッセージはNO_CONTENTに設定
                                hasMoreItems = false;
                                // No hits ends paging and removes the footer failure message.
                                listView.setErrorMessageForFailToAddItem(null);
                                // Shows the centered no-hit view only if nothing has loaded; on
                                // later pages it just ends paging.
                                showError(ErrorType.NO_CONTENT);
                                Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList no work error.");
                                break;
                            default:
                                showError(ErrorType.NETWORK);
                                Log.e("PUBLIS", "SeriesSearchFragment:requestAddSeriesList unexpected error.");
                                break;
                        }
                        if (notifyAddListItemResultListener != null) {
                            // Reports the failure so the list can stop its footer progress and
                            // show its message.
                            notifyAddListItemResultListener.onAddResult(false);
                        }
                    }
                }
        );
    }

    // エラー状態を表示する。
    public final void showError(ErrorType type) {
        // Views may belong to a destroyed layout once the activity is gone, so nothing is touched.
        if (getActivity() == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        // 画面中央のエラーメッセージは、まだ1ページも読み込んでいないときにのみ表示する。
        if (pageNumber != 0) {
            // After at least one page has loaded, errors do not cover the list; only the progress
            // bar is hidden.
            return;
        }

        switch (type) {
            case NO_CONTENT:  // ヒットなし
                errorImage.setImageResource(-1);
                // No-hit shows text without an image; the network error uses an image.
                errorImage.setVisibility(View.GONE);
                errorText.setText(R.string.no_item_found);
                break;
            case NETWORK:  // サーバ通信エラー
                errorImage.setImageResource(R.drawable.search_korosensei);
                errorImage.setVisibility(View.VISIBLE);
                errorText.setText(R.string.search_result_get_error);
                break;
        }
        // Made visible only after the image and text have been set for the given type.
        errorView.setVisibility(View.VISIBLE);
    }
}
