/*
 * Carries one push-notification payload: a request code, the next recovery time as a long, a work
 * ID, title, body text and two image strings. The constructor sets all seven values at once in
 * declaration order, and getters read them back. The fields stay public and non-final, so they can
 * also be changed after construction.
 */
package com.talbeza.android.sh_jumpstore.common.connect.gson;

/**
 * プッシュ通知データのクラス
 * nextRecoveryTime: 復帰時間
 * title: 通知タイトル
 * content: 内容
 */
public class PushNotificaitonDataForGson {

    public int requestCode;
    public long nextRecoveryTime;
    public String workId;
    public String title;
    public String content;
    public String largeIcon;
    public String bigPicture;

    public PushNotificaitonDataForGson(int requestCode, long nextRecoveryTime,
                                       String workId, String title, String content,
                                       String largeIcon, String bigPicture) {
        this.requestCode = requestCode;
        this.nextRecoveryTime = nextRecoveryTime;
        this.workId = workId;
        this.title = title;
        this.content = content;
        this.largeIcon = largeIcon;
        this.bigPicture = bigPicture;
    }

    public String getBigPicture() {
        return bigPicture;
    }

    public String getContent() {
        return content;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public long getNextRecoveryTime() {
        return nextRecoveryTime;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getTitle() {
        return title;
    }

    public String getWorkId() {
        return workId;
    }
}
