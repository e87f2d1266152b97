/*
 * Supplies ViewPager pages for a tutorial. Each page inflates one layout and fills it by position
 * from two parallel lists: an image resource id, and a tutorial with a title, a body and a colour
 * string. The caller must set context, imageResIds and tutorials before the pager asks for pages.
 * Page count comes from imageResIds, so tutorials needs at least as many entries.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_jumpstore.R;

import java.util.List;

public class TutorialAdapter extends PagerAdapter{
    public List<Integer> imageResIds;
    public List<TutorialTools.ContentTutorials> tutorials;
	public Context context;

    @Override
    public Object instantiateItem(View container, int position) {
        LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.tutorial_pager_item, null);
        ImageView imageView = (ImageView) itemLayout.findViewById(R.id.pager_item_image);
        LinearLayout header = (LinearLayout) itemLayout.findViewById(R.id.layout_tutorial_header);
        LinearLayout footer = (LinearLayout) itemLayout.findViewById(R.id.layout_tutorial_footer);
        TextView title = (TextView) itemLayout.findViewById(R.id.text_title_tutorial_page);
        TextView content = (TextView) itemLayout.findViewById(R.id.text_content_tutorial_page);
        final int imageResId = imageResIds.get(position);
        title.setText(tutorials.get(position).getTitle());
        content.setText(tutorials.get(position).getBody());
        // getImageName is parsed as a colour such as #RRGGBB and tints the header, footer and
        // image; a value Color.parseColor cannot read throws IllegalArgumentException.
        header.setBackgroundColor(Color.parseColor(tutorials.get(position).getImageName()));
        footer.setBackgroundColor(Color.parseColor(tutorials.get(position).getImageName()));
        imageView.setImageResource(imageResId);
        imageView.setBackgroundColor(Color.parseColor(tutorials.get(position).getImageName()));
        imageView.setVisibility(View.VISIBLE);
        // The page is added to the pager and also returned as the key that isViewFromObject
        // compares with the view.
        itemLayout.setTag(position);
        ((ViewPager) container).addView(itemLayout, 0);

        return itemLayout;
    }

    /**
     * Removes the page view that instantiateItem returned for this position.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return imageResIds.size();
    }

    public interface LoadedImageListener {
    }

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged instead of
		// keeping the existing ones.
		return POSITION_NONE;
	}
}
