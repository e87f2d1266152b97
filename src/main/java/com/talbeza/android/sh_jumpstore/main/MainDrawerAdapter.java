/*
 * Feeds the navigation drawer's list with rows built from an XML menu resource. createFromXml
 * passes the resource's start tags to MainMenuXmlParser.addItemsFromTag, which appends ItemInfo
 * entries to a list that the constructor copies into items. Each row's view type, clickability and
 * text follow from ItemInfo.type: CATEGORY rows use a category layout, the action types a normal
 * item layout. The version text is looked up once and cached. Two badge flags decide whether a
 * notify icon appears on the news or release rows, and updateNotificationFlags changes them and
 * redraws.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ナビゲーションドロワー内のリストビューに表示するためのアダプタです。
 */
public class MainDrawerAdapter extends BaseAdapter{
    /**
     * Action bound to a row; NONE marks an item whose process attribute was missing or unknown,
     * and such a row gets no view type and is never enabled.
     */
    enum ItemType{
        NONE,
        START_ACTIVITY,
        INITIALIZE_PREFERENCE,
        SHOW_BONUS_LIST,
        SHOW_VERSION,
        CATEGORY,
    }

    /**
     * Description of one drawer row; targetClass and extras stay null for CATEGORY rows.
     */
    static class ItemInfo{
        public final MainDrawerAdapter.ItemType type;
        public final String title;
        public final int iconResourceId;
        public final Class<?> targetClass;
        public final Map<String, Object> extras;

        public ItemInfo(MainDrawerAdapter.ItemType type, String title, Class<?> subActivityClass, Map<String, Object> extras, int icon){
            this.type = type;
            this.title = title;
            this.iconResourceId = icon;
            this.targetClass = subActivityClass;
            // The caller's map is copied, so later changes to that map do not reach this item; the
            // values themselves are shared.
            this.extras = (extras == null) ? null : new HashMap<String, Object>(extras);
        }
    }

    public final Context context;
    public final LayoutInflater layoutInflater;
    public final List<MainDrawerAdapter.ItemInfo> items = new ArrayList<MainDrawerAdapter.ItemInfo>();
    /**
     * Holds versionName after the first successful lookup in getView; while it is null the lookup
     * is retried on each bind of a SHOW_VERSION row.
     */
    public String appVersion = null; // キャッシュ変数
    public boolean showNewsBadge = false;
    public boolean showReleaseBadge = false;

    public MainDrawerAdapter(Context context, List<MainDrawerAdapter.ItemInfo> list){
        this.context = context;
        this.layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Entries are copied into this adapter's own list, so adding to or removing from the
        // caller's list has no effect here.
        this.items.addAll(list);
    }

    public static MainDrawerAdapter createFromXml(Context context, int resourceId){
        List<MainDrawerAdapter.ItemInfo> list = new ArrayList<MainDrawerAdapter.ItemInfo>();
        parseXml(context, resourceId, list);
        return new MainDrawerAdapter(context, list);
    }

    /**
     * The root element is itself a START_TAG, so addItemsFromTag receives it and consumes
     * everything up to its end tag, and the loop then reaches END_DOCUMENT. A missing resource
     * leaves the list empty, and a parse error keeps the items added before it.
     */
    private static void parseXml(Context context, int menuResourceId, List<MainDrawerAdapter.ItemInfo> list){
        XmlResourceParser parser = null;
        try{
            parser = context.getResources().getXml(menuResourceId);
        } catch(Resources.NotFoundException e){
            e.printStackTrace();
        }
        if(parser == null){
            Log.e("PUBLIS", "MainMenuXmlParser:parseXml fail to create adapter");
            return;
        }
        try{
            while(true){
                int eventType = parser.next();
                // ドキュメントの終端に達したら終了
                if(eventType == XmlResourceParser.END_DOCUMENT){
                    break;
                }
                if(eventType == XmlResourceParser.START_TAG){
                    MainMenuXmlParser.addItemsFromTag(context, parser, list);
                }
            }
        } catch(XmlPullParserException e){
            e.printStackTrace();
            Log.e("PUBLIS", "MainMenuXmlParser:parseXml catch XmlPullParserException : " + e.getMessage());
        } catch(IOException e){
            e.printStackTrace();
            Log.e("PUBLIS", "MainMenuXmlParser:parseXml catch IOException : " + e.getMessage());
        }
    }

    @Override
    public int getCount(){
        return this.items.size();
    }

    @Override
    public Object getItem(int position){
        // An out-of-range position yields null rather than an exception, which getItemInfo and the
        // methods below turn into logged fallbacks.
        if((position < 0) || (position >= getCount())){
            Log.e("PUBLIS", "MainDrawerAdapter:getItem() invalid position : " + position);
            return null;
        } else{
            return this.items.get(position);
        }
    }

    @Override
    public long getItemId(int position){
        return position;
    }


    /**
     * 引数positionで示されるアイテムの表示タイプを返却します。
     * @param position リストアイテムのインデックスを指定します。
     * @return 通常のアイテムは0、カテゴリは1を返却します。エラー発生時は、-1を返却します。
     */
    @Override
    public int getItemViewType(int position){
        // -1 is the fallback for NONE or missing items; it equals Adapter.IGNORE_ITEM_VIEW_TYPE,
        // and getView inflates nothing for it.
        int ViewType = -1;
        MainDrawerAdapter.ItemInfo itemInfo = getItemInfo(position);

        if((itemInfo == null) || (itemInfo.type == null)){
            Log.e("PUBLIS", "MainDrawerAdapter:convertItemInfoToViewType() invalid item info");
            return ViewType;
        }
        switch(itemInfo.type){
            case START_ACTIVITY:
            case INITIALIZE_PREFERENCE:
            case SHOW_BONUS_LIST:
            case SHOW_VERSION:
                ViewType = 0;
                break;
            case CATEGORY:
                ViewType = 1;
                break;
            default:
                Log.e("PUBLIS", "MainDrawerAdapter:convertItemInfoToViewType() non supported item type : " + itemInfo.type);
        }
        return ViewType;
    }

    /**
     * Must cover every non-negative value getItemViewType returns (0 and 1), because ListView
     * sizes its recycling from it.
     */
    @Override
    public int getViewTypeCount(){
        // ドロワアダプターが持ち得るリストアイテムの表示タイプ数を返却します。
        return 2;
    }

    @Override
    public boolean isEnabled(int position){
        MainDrawerAdapter.ItemInfo info = getItemInfo(position);
        if((info == null) || (info.type == null)){
            Log.e("PUBLIS", "MainDrawerAdapter:isEnabled() fail to get item type. position : " + position);
            return false;
        }
        // Only START_ACTIVITY, INITIALIZE_PREFERENCE and SHOW_BONUS_LIST rows respond to taps;
        // headers, the version row and NONE rows do not.
        boolean isClickable = true;
        switch(info.type){
            case START_ACTIVITY:
                isClickable = true;
                break;
            case INITIALIZE_PREFERENCE:
                isClickable = true;
                break;
            case SHOW_BONUS_LIST:
                isClickable = true;
                break;
            case SHOW_VERSION:
                isClickable = false;
                break;
            case CATEGORY:
                isClickable = false;
                break;
            case NONE:
            default:
                isClickable = false;
                break;
        }
        return isClickable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A recycled convertView is reused as is; ListView passes only one of the same view type,
        // so its layout already matches this row.
        View view = convertView;
        if(view == null){
            int viewType = getItemViewType(position);
            switch(viewType){
                case 0:
                    view = this.layoutInflater.inflate(R.layout.main_drawer_list_item, null);
                    break;
                case 1:
                    view = this.layoutInflater.inflate(R.layout.main_drawer_list_category, null);
                    break;
                default:
                    Log.e("PUBLIS", "MainDrawerAdapter:inflateView() non supported view type : " + viewType + " position : " + position);
                    break;
            }
        }
        // Reached with null when the view type was -1 and nothing was inflated.
        if(view == null){
            Log.e("PUBLIS", "MainDrawerAdapter:getView() fail to inflate view. position : " + position);
            return view;
        }

        // アイテム情報に応じて表示内容を設定する
        MainDrawerAdapter.ItemInfo info = getItemInfo(position);
        if((info == null) || (info.type == null)){
            Log.e("PUBLIS", "MainDrawerAdapter:getView() fail to get item type. position : " + position);
            return view;
        }
        // Both layouts need item_title; item_icon, item_title2 and notify_item_icon are optional
        // and are null-checked.
        TextView titleView = view.findViewById(R.id.item_title);
        if(titleView == null){
            Log.e("PUBLIS", "MainDrawerAdapter:getView() titleView is null. position : " + position);
            return view;
        }
        ImageView iconView = view.findViewById(R.id.item_icon);
        TextView titleView2 = view.findViewById(R.id.item_title2);
        // readIcon gives -1 when no icon is set, so a positive id marks a real resource. INVISIBLE
        // keeps the icon's space, and both branches set visibility because a recycled view may
        // still show an earlier row's icon.
        if(info.iconResourceId > 0){
            if(iconView != null){
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(info.iconResourceId);
            }
        } else{
            if(iconView != null){
                iconView.setVisibility(View.INVISIBLE);
            }
        }
        switch(info.type){
            case INITIALIZE_PREFERENCE:
            case SHOW_BONUS_LIST:
                // title2 is cleared for every row other than the version row, so text from a
                // recycled version row does not linger.
                if(titleView2 != null){
                    titleView2.setText("");
                }
                titleView.setText(info.title);
                break;
            case SHOW_VERSION:
                // On NameNotFoundException the cache stays null and title2 shows an empty string;
                // otherwise title2 shows versionName prefixed with v.
                if(appVersion == null){
                    String packageName = this.context.getPackageName();
                    PackageManager manager = this.context.getPackageManager();
                    try{
                        PackageInfo packageInfo =
                            manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                        appVersion = packageInfo.versionName;
                    } catch(PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                        appVersion = null;
                    }
                }
                if(titleView2 != null){
                    titleView2.setText(appVersion != null ? "v" + appVersion : "");
                }
                titleView.setText(info.title);
                break;
            default:
                if(titleView2 != null){
                    titleView2.setText("");
                }
                titleView.setText(info.title);
        }

        View notifyIcon = view.findViewById(R.id.notify_item_icon);
        if(notifyIcon != null){
            // Reset first because views are recycled; the badge is keyed to the icon resource, so
            // only rows using ic_menu_news or ic_menu_release can show it.
            notifyIcon.setVisibility(View.INVISIBLE);
            if(info.iconResourceId == R.drawable.ic_menu_news){
                if(showNewsBadge){
                    notifyIcon.setVisibility(View.VISIBLE);
                }
            } else if(info.iconResourceId == R.drawable.ic_menu_release){
                if(showReleaseBadge){
                    notifyIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        return view;
    }

    public MainDrawerAdapter.ItemInfo getItemInfo(int position){
        Object obj = getItem(position);
        // instanceof is false for null, so out-of-range positions also end in the null branch.
        if((obj != null) && (obj instanceof MainDrawerAdapter.ItemInfo)){
            return (MainDrawerAdapter.ItemInfo)obj;
        } else{
            Log.e("PUBLIS", "MainDrawerAdapter:getItemInfo() fail to get item info. position : " + position);
            return null;
        }
    }

    /**
     * バッジ表示フラグを更新します。
     * @param newsBadge ニュースバッジ表示のフラグ
     * @param releaseBadge リリースバッジ表示のフラグ
     */
    public void updateNotificationFlags(boolean newsBadge, boolean releaseBadge){
        showNewsBadge = newsBadge;
        showReleaseBadge = releaseBadge;
        // notifyDataSetChanged makes the list rebind its visible rows, which is when getView
        // applies the new flags.
        notifyDataSetChanged();
    }

    public void removeLastItem(){
        // On an empty list the index is -1 and ArrayList.remove throws IndexOutOfBoundsException;
        // no notifyDataSetChanged is issued here.
        this.items.remove(this.items.size() - 1);
    }
}
