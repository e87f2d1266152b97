/*
 * Holds the book id, owner id, name and date of an incoming quick takeover, and turns them into a
 * comma-separated text line and back. The date is kept only as text written by the shared
 * DATE_FORMAT, and getDate parses that text again on each call. toString writes a version number
 * first and parse branches on it, so the two methods must change together if the line layout
 * changes.
 */
package com.talbeza.android.sh_jumpstore.takeover.model;

import app.common.util.log.LogHelper;

import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * クイック引き継ぎで他端末から引き継ぎを受け取る際に受け取るデータをまとめたクラス
 */
public final class TakeoverInfoData {

    public static final SimpleDateFormat DATE_FORMAT = DateUtils.isoFormat;

    public final String bookId;

    public final String ownerId;

    public final String name;

    // フォーマット済みの日付文字列を保持
    public final String dateText;

    /**
     * A null date is kept as a null dateText, so getDate then returns null without parsing.
     */
    public TakeoverInfoData(String pBookId, String pOwnerId, String pName, Date pDate) {
        bookId = pBookId;
        ownerId = pOwnerId;
        name = pName;
        if (pDate == null) {
            dateText = null;
        } else {
            dateText = DATE_FORMAT.format(pDate);
        }
    }

    /**
     * Returns a new Date parsed from dateText, or null when dateText is null or does not parse; a
     * parse failure is only printed, not thrown.
     */
    public Date getDate() {
        Date date = null;
        if (dateText == null) {
            return date;
        }

        try {
            date = DATE_FORMAT.parse(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public String getBookId() {
        return bookId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds the line that parse reads, e.g. book b1, owner o1, name N gives 1,b1,o1,N and then
     * the date text; a null field is written as the word null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.valueOf(1)); // バージョン番号
        builder.append(",");
        builder.append(bookId);
        builder.append(",");
        builder.append(ownerId);
        builder.append(",");
        builder.append(name);
        builder.append(",");
        builder.append(dateText);
        return builder.toString();
    }

    /**
     * Two takeovers match when owner id and book id are equal; name and date are ignored, and a
     * null argument gives false.
     */
    public boolean isSameTakeover(TakeoverInfoData data) {
        if (data == null) {
            return false;
        }
        if (ownerId.equals(data.getOwnerId()) && bookId.equals(data.getBookId())) {
            return true;
        }
        return false;
    }

    public static TakeoverInfoData parse(String data) {
        TakeoverInfoData takeoverInfo = null;
        if (data == null) {
            return takeoverInfo;
        }
        // Splitting uses every comma and no escaping, so values must hold no comma to round-trip;
        // split also drops trailing empty parts, so 1,a,b,, yields three parts and fails the
        // length check.
        String[] takeoverInfos = data.split(",");
        if (takeoverInfos == null || takeoverInfos.length < 1) {
            return takeoverInfo;
        }

        int version;
        try {
            version = Integer.parseInt(takeoverInfos[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return takeoverInfo;
        }

        switch (version) {
            case 1 :
                // Version 1 needs at least five parts; any parts after the fifth are ignored.
                if (takeoverInfos.length < 5) {
                    return takeoverInfo;
                }
                String bookId = takeoverInfos[1];
                String ownerId = takeoverInfos[2];
                String name = takeoverInfos[3];
                Date date;
                try {
                    date = DATE_FORMAT.parse(takeoverInfos[4]);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return takeoverInfo;
                }
                takeoverInfo = new TakeoverInfoData(bookId, ownerId, name, date);
                break;
            // An unknown version is only logged, so the method still returns null.
            default :
                LogHelper.logWithValue("TakeoverInfoData:parseTakeOverInfoData non supported version :", version, "PUBLIS");
                break;
        }

        return takeoverInfo;
    }
}
