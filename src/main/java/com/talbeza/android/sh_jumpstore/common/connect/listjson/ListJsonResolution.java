/*
 * Four int values named after display resolutions, each 0 until set. toString renders them in a
 * fixed order, for example "mHVGA:0, mVGA:0, mSVGA:0, mUXGA:0" when all are unset.
 */
package com.talbeza.android.sh_jumpstore.common.connect.listjson;

/**
 * ListJsonパースデータの解像度情報をセットするクラス
 *
 */
public class ListJsonResolution {

    public int mHVGA;

    public int mVGA;

    public int mSVGA;

    public int mUXGA;

    /**
     * @return オブジェクトの情報を文字列化したものを返す
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mHVGA:").append(mHVGA).append(", ");
        sb.append("mVGA:").append(mVGA).append(", ");
        sb.append("mSVGA:").append(mSVGA).append(", ");
        sb.append("mUXGA:").append(mUXGA);

        return sb.toString();
    }
}
