/*
 * Downloads an RSS feed in the background, parses its items into a list shared through a static
 * field, and stores them with an ETag in RSSItemCache. The constructor fixes the request URL and
 * hands over the list that parseItems will clear and refill. doInBackground sends the request and
 * skips parsing and caching when the task was aborted or the status is outside 2xx. onPreExecute
 * and onPostExecute pass the start and the status code to an optional listener, and abort stops
 * both the connection and the task.
 */
package com.talbeza.android.sh_jumpstore.news;

import android.os.AsyncTask;
import android.util.Xml;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssParserTask extends AsyncTask<String, Integer, Integer>
{
    /**
     * Callbacks for the task's lifecycle: onStart runs before the work starts, and onResult
     * receives the HTTP status code.
     */
    interface AsyncTaskListener<T> {
        void onStart();
        void onResult(T result);
    }

    // RSS Item Info
    public static ArrayList<RSSTextView.RssItem> rssItems;

    public final String requestUrl;
    public final String deviceId;

    // If you want to receive the result, please set this field.
    public final AtomicReference<AsyncTaskListener<Integer>> listener = new AtomicReference<AsyncTaskListener<Integer>>(null);

    // Use to interrupt running task
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    public RssParserTask(final String url, final String deviceId, final ArrayList<RSSTextView.RssItem> rssItems)
    {
        this.deviceId = deviceId;
        // The query string begins with '?', so url is expected to carry no query of its own.
        this.requestUrl = new StringBuilder(url)
                .append("?AID=").append(SLIM_CONFIG.productCode)
                .append("&DID=").append(this.deviceId)
                .append("&AVER=").append("3.5.5")
                .toString();
        // Locks the same monitor as parseItems, so the list cannot be swapped in the middle of a
        // parse.
        synchronized (RssParserTask.class) {
            RssParserTask.rssItems = rssItems;
        }
    }

    @Override
    public Integer doInBackground(String... params)
    {
        // Stays -1 when an exception is thrown before a response is read.
        int statusCode = -1;
        try {
            cancelRequested.set(false);

            // キャッシュ済みのアイテムがある場合のみ ETag を送る。
            String inventoryModifiedEtag = RSSItemCache.getCachedValue();
            if (RSSItemCache.reloadRssItems().isEmpty()) {
                inventoryModifiedEtag = null;
            }

            MGConnectionManager.MGResponse response =
                    MGConnectionManager.sendRequest(requestUrl, inventoryModifiedEtag, false, false, -1, -1);
            if (response == null) {
                // Fall back to an empty response.
                response = new MGConnectionManager.MGResponse();
            }

            statusCode = response.statusCode;

            // Do nothing if request was canceled.
            if (!cancelRequested.get() && !isCancelled()
                    && (200 <= statusCode && statusCode < 300) && response.body != null) {
                // HTTP request success. Parse response data.
                final ArrayList<RSSTextView.RssItem> rssItems = parseItems(new ByteArrayInputStream(response.body));

                if (response.etag != null) {
                    //「ETagがnullではない」ときのみEtagを更新。nullの場合は更新しても意味がないので。
                    RSSItemCache.setCachedValue(response.etag);
                }
                // Save deserialized data to cache.
                RSSItemCache.saveRssItems(rssItems);
            }
        } catch (IOException e) {
            // Exceptions are only printed. A parse failure after statusCode was set still returns
            // the 2xx status, with the cached items and ETag unchanged.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return statusCode;
    }

    @Override
    public void onPreExecute()
    {
        // Runs on the UI thread before doInBackground. With no listener set, nothing is reported.
        if (listener.get() == null) {
            return;
        }

        listener.get().onStart();
    }

    @Override
    public void onPostExecute(Integer result)
    {
        // Receives doInBackground's status code on the UI thread. A cancelled task goes to
        // onCancelled instead, so the listener then hears nothing.
        if (listener.get() == null) {
            return;
        }

        listener.get().onResult(result);
    }

    /**
     * Pull-parses item elements and returns the shared static list, not a new one. Tag names are
     * lowercased, so pubDate matches "pubdate". Tags met before the first item, such as the
     * channel title, are ignored because item is still null.
     */
    public static ArrayList<RSSTextView.RssItem> parseItems(InputStream is)
            throws IOException, XmlPullParserException
    {
        // The class lock keeps parses from running alongside each other or alongside the
        // constructor's reassignment of rssItems.
        synchronized (RssParserTask.class) {
            // Reset rssItems.
            rssItems.clear();

            XmlPullParser parser = Xml.newPullParser();
            RSSTextView.RssItem item = null;
            parser.setInput(is, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName().toLowerCase();

                        if (tag.equals("item")) {
                            item = new RSSTextView.RssItem();
                        } else if (item != null) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, which the next() call below then steps past.
                            if (tag.equals("title")) {
                                item.setTitle(parser.nextText());
                                // The type is taken from the raw title before stripTag rewrites
                                // it, so these two calls must stay in this order.
                                item.setType(item.extractTag(item.getTitle()));
                                item.setTitle(item.stripTag(item.getTitle()));
                            } else if (tag.equals("description")) {
                                item.setMessage(parser.nextText());
                            } else if (tag.equals("link")) {
                                item.setUrl(parser.nextText());
                            } else if (tag.equals("pubdate")) {
                                item.setPubDate(parser.nextText());
                            } else if (tag.equals("author")) {
                                item.setId(parser.nextText());
                            } else if (tag.equals("guid")) {
                                item.setImageUrl(parser.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().toLowerCase().equals("item")) {
                            // An item is appended only at its closing tag, after all of its child
                            // elements have been read.
                            rssItems.add(item);
                        }
                        break;
                }

                eventType = parser.next();
            }

            return rssItems;
        }
    }

    public void setListener(final AsyncTaskListener<Integer> listener)
    {
        this.listener.set(listener);
    }

    public void abort()
    {
        // Cancels the connection, then sets the flag that doInBackground checks after the request
        // and cancels the task with interruption, so no parse or cache write follows.
        MGConnectionManager.cancelCurrentConnection();

        cancelRequested.set(true);
        cancel(true);
    }
}
