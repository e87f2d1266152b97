/*
 * Renders a standard text ad once into an off-screen bitmap sized by NetAd's standard dimensions:
 * a title line, a description line and a small icon. On each draw it copies that bitmap,
 * horizontally centred, into a full-view bitmap and paints the result. onSizeChanged has to run
 * before onDraw, because it creates the bitmap and canvas that onDraw uses. A touch opens the ad's
 * body URL.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

public class NetAdStandardAdView extends View {
    public int width;
    public int height;

    public Canvas canvas;

    public Bitmap bitmap;

    public Bitmap backBitmap;

    public Canvas backCanvas;

    public Bitmap adImage;

    /**
     * The icon is scaled into a 36 by 36 square whose top-left corner is at (6, 6).
     */
    public final Rect imageRect = new Rect(6, 6, 42, 42);

    public Context context;

    public int backgroundColor;

    public String linkUrl;

    public String titleText;

    public String descriptionText;

    public int screenWidth;

    public int bannerHeight;

    public NetAdStandardAdView(Context context, Ad ad) {
        super(context);

        this.context = context;
        this.backgroundColor = ad.backgroundColor;
        this.linkUrl = ad.body;
        // The title comes from the ad's linkUrl (JSON "line1") and the description from clickUrl
        // (JSON "line2"), each cut to 38 characters.
        this.titleText = truncate(ad.linkUrl);
        this.descriptionText = truncate(ad.clickUrl);
        this.screenWidth = NetAd.getStandardWidth(this.context);
        this.bannerHeight = NetAd.getStandardHeight(this.context);
        // The text positions below use a fixed height of 48.
        this.bannerHeight = 48;

        this.backBitmap =
                Bitmap.createBitmap(NetAd.getStandardWidth(this.context),
                        NetAd.getStandardHeight(this.context), Bitmap.Config.ARGB_8888);
        this.backCanvas = new Canvas(this.backBitmap);

        this.adImage = ad.getBitmap();

        this.backCanvas.drawColor(this.backgroundColor);
        int textSpacing1 = 7;
        int textSpacing2 = 7;
        // The text starts at x = 49, just right of the icon, which ends at x = 42.
        float textX = 49;

        Paint topPaint = new Paint();
        topPaint.setStyle(Paint.Style.STROKE);
        topPaint.setColor(Color.WHITE);
        topPaint.setAntiAlias(true);
        topPaint.setTextSize(14.0F);
        Paint.FontMetrics metrix = topPaint.getFontMetrics();
        if (titleText != null) {
            // Ascent is negative, so the baseline lands the tops of the glyphs about 7 px below
            // the top edge. For example, an ascent of -13 gives a baseline of 20.
            this.backCanvas.drawText(titleText, textX, textSpacing1 - metrix.ascent, topPaint);
        }
        if (descriptionText != null) {
            // The description baseline sits 7 px above the 48 px height, at y = 41.
            this.backCanvas.drawText(descriptionText, textX, this.bannerHeight - textSpacing2, topPaint);
        }
        if (this.adImage != null) {
            int imageWidth = this.adImage.getWidth();
            int imageHeight = this.adImage.getHeight();
            Rect bitmapRect = new Rect(0, 0, imageWidth, imageHeight);
            // The whole image is stretched into imageRect regardless of its aspect ratio.
            this.backCanvas.drawBitmap(this.adImage, bitmapRect, this.imageRect, null);
        }
    }

    /**
     * Keeps at most the first 38 characters. Null stays null, so the matching drawText is skipped.
     */
    public final String truncate(String input) {
        if (input == null) {
            return null;
        }
        int length = input.length();
        if (length > 38) {
            length = 38;
        }
        return input.substring(0, length);
    }

    @Override
    public void onDraw(Canvas viewCanvas) {
        // Centres the banner in the view. For example, a width of 480 and a screenWidth of 320
        // give 240 - 160 = 80. In a narrower view the offset is negative and both sides are
        // cropped.
        int left = (this.width / 2 - this.screenWidth / 2);
        for (int offset = 0; offset < 1; offset++) {
            this.canvas.drawBitmap(this.backBitmap, left, 0.0F, null);
        }

        viewCanvas.drawBitmap(this.bitmap, 0.0F, 0.0F, null);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw,
                              int oldh) {
        this.width = w;
        this.height = h;
        // Each size change replaces the view bitmap with a new black one of the new size.
        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.canvas.drawColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch behaves as in the banner view: only ACTION_DOWN opens the link, and every event
        // is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (linkUrl == null) {
                return true;
            }
            Uri uri = Uri.parse(linkUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
        return true;
    }
}
