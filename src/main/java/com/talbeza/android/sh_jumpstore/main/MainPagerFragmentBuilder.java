/*
 * Turns a page description, made of a fragment type and an untyped argument, into a PagerFragment.
 * It looks up the FragmentBuilder registered for that type in MainPagerFragmentConfig.builders and
 * hands it the shared managers, the base URL, the parent view and the argument. FragmentBuilder is
 * the contract each page type implements and registers; BuildFragmentInfo is the description the
 * adapter keeps for each page. A missing description or an unregistered type is logged and
 * reported as null.
 */
package com.talbeza.android.sh_jumpstore.main;

import app.common.util.log.LogHelper;

import android.util.Log;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.pagerview.PagerFragment;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * メイン画面のPagerFragmentを生成する
 */
public class MainPagerFragmentBuilder {

    /** メイン画面のフラグメントのビルダーインターフェース */
    public interface FragmentBuilder {
        /**
         * {@link MainPagerFragmentConfig.FragmentType} を返却する
         * @return 自身の{@link MainPagerFragmentConfig.FragmentType}
         */
        MainPagerFragmentConfig.FragmentType getFragmentType();

        /**
         * 指定した {@link PagerFragment} を生成して返却する
         * @param downloadManager {@link MGDownloadManager}
         * @param databaseManager {@link MGDatabaseManager}
         * @param purchaseContentsManager {@link MGPurchaseContentsManager}
         * @param accountManager {@link MGAccountManager}
         * @param coinManager {@link CoinManager}
         * @param networkConnection {@link NetworkConnection}
         * @param parentView 親となるView
         * @param argument ビルドする為に必要な引数
         * @return 生成した{@link PagerFragment}
         */
        PagerFragment buildFragment(
                MGDownloadManager downloadManager,
                MGDownloadServiceManager downloadServiceManager,
                MGDatabaseManager databaseManager,
                MGFileManager fileManager,
                MGPurchaseContentsManager purchaseContentsManager,
                MGTaskManager taskManager,
                MGAccountManager accountManager,
                SyncManager syncManager,
                CoinManager coinManager,
                NetworkConnection networkConnection,
                String baseUrl,
                ViewGroup parentView,
                Object argument
        );
    }

    /**
     * Pairs a page's FragmentType with the argument its builder needs. The argument is opaque
     * here; only the builder registered for fragmentType reads it.
     */
    static class BuildFragmentInfo {
        public MainPagerFragmentConfig.FragmentType fragmentType;
        public Object argument;

        public BuildFragmentInfo(MainPagerFragmentConfig.FragmentType type, Object argument) {
            fragmentType = type;
            this.argument = argument;
        }
    }

    /**
     * {@link BuildFragmentInfo} の種別に応じた {@link PagerFragment} を生成する
     * @param buildFragmentInfo 生成するフラグメントの情報
     * @return 生成した{@link PagerFragment} 生成できない場合はnull
     */
    static PagerFragment buildPagerViewFragment(
            MGDownloadManager downloadManager,
            MGDownloadServiceManager downloadServiceManager,
            MGDatabaseManager databaseManager,
            MGFileManager fileManager,
            MGPurchaseContentsManager purchaseContentsManager,
            MGTaskManager taskManager,
            MGAccountManager accountManager,
            SyncManager syncManager,
            CoinManager coinManager,
            NetworkConnection networkConnection,
            String baseUrl,
            ViewGroup parentView,
            BuildFragmentInfo buildFragmentInfo
    ) {
        // A missing description is logged as an error and yields null instead of throwing.
        if (buildFragmentInfo == null) {
            Log.e("PUBLIS", "MainPagerFragmentBuilder:buildPagerViewFragment buildFragmentInfo is null");
            return null;
        }

        // The lookup uses the enum as key; a type with no registered builder gets null here.
        FragmentBuilder builder = MainPagerFragmentConfig.builders.get(buildFragmentInfo.fragmentType);
        if (builder == null) {
            Log.e("PUBLIS",
                    LogHelper.newBuilder("MainPagerFragmentBuilder:buildPagerViewFragment non-supported fragment : ")
                            .append(buildFragmentInfo.fragmentType).toString());
            return null;
        }

        // Only the argument comes from the description. The builder receives every other
        // dependency exactly as the caller passed it, and its result is returned as is.
        return builder.buildFragment(
                downloadManager,
                downloadServiceManager,
                databaseManager,
                fileManager,
                purchaseContentsManager,
                taskManager,
                accountManager,
                syncManager,
                coinManager,
                networkConnection,
                baseUrl,
                parentView,
                buildFragmentInfo.argument
        );
    }
}
