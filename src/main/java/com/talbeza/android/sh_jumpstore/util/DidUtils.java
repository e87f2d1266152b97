/*
 * Builds a device identifier string in one of several formats chosen by a DidType value. getDid
 * takes the primary type from SLIM_CONFIG and getStoredDid the secondary one, and both go through
 * generateDid, which fills a StringBuilder using appendUdid, appendSerial and appendSha256.
 * appendUdid and getStoredDid share a private SharedPreferences file whose single key caches the
 * telephony device ID once it has been read. When neither a device ID nor a MAC address is
 * available, appendSerial supplies the build serial or throws IllegalStateException.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.util.MDUtils;

import java.security.NoSuchAlgorithmException;

public class DidUtils {
    /** Deviceを示す識別IDのフォーマットの種類 */
	public enum DidType {
		DID_BASE_UDID,
		DID_BASE_MACADD_PASS_FILTER,
		DID_BASE_UDID_PASS_FILTER,
		DID_BASE_SSAID,
		DID_BASE_ANDROIDID_PASS_FILTER,
        DID_EXTEND
	}

    /**
     * 標準のDIDを返す
     */
    public static String getDid(final Context context){
        return generateDid(context, SLIM_CONFIG.primaryDidType);
    }

	/**
	 * 2つめのDIDの形式が設定されていれば、その形式のDIDを返す。
	 * 未設定の場合、API 28 より新しい端末で端末IDが保存済みであれば DID_BASE_UDID_PASS_FILTER 形式のDIDを返す。
	 * @return 該当するDIDがない場合は null
	 */
	public static String getStoredDid(final Context context){
		// Stays null when no secondary type is configured and either the SDK is 28 or lower or no
		// device ID is cached, so callers must handle null.
		String ret = null;
		final DidType secondaryDidType = SLIM_CONFIG.secondaryDidType;

		if(secondaryDidType != null){
			ret = generateDid(context, secondaryDidType);
		}else if(Build.VERSION.SDK_INT > 28){
            final SharedPreferences pref1 = context.getSharedPreferences("KEY_DEVICE_ID", Context.MODE_PRIVATE);
            final String cache = pref1.getString("KEY_DEVICE_ID", null);
            if(cache != null){
                ret = generateDid(context, DidType.DID_BASE_UDID_PASS_FILTER);
            }
        }

		return ret;
	}

	/**
	 * 指定した形式のDIDを取得する。
	 * 
	 * @return nullを返さない
	 */
	public static String generateDid(final Context context, final DidType didType) {
		// For DID_BASE_ANDROIDID_PASS_FILTER and DID_EXTEND nothing is appended, so the result is
		// an empty string rather than null.
		final StringBuilder subid_sb = new StringBuilder();
		switch (didType) {
		case DID_BASE_SSAID:
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Concatenating with "" turns a null ANDROID_ID into the text "null" before hashing
			// instead of throwing.
			appendSha256(androidId + "", subid_sb);
			break;
		case DID_BASE_UDID:
			// Unlike the pass-filter variant, the raw device ID or serial is returned here without
			// hashing.
			appendUdid(context, subid_sb);
			break;
		case DID_BASE_UDID_PASS_FILTER:
            final StringBuilder udid = new StringBuilder();
            // A separate builder keeps the raw ID out of the result, so only the digest and suffix
            // land in subid_sb.
            appendUdid(context, udid);
            
			appendSha256(udid.toString(), subid_sb);
			break;
		case DID_BASE_MACADD_PASS_FILTER:
		    final StringBuilder subStr = new StringBuilder();
			WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = mWifi.getConnectionInfo();
			// When getMacAddress returns null, the serial is hashed instead, which can throw
			// IllegalStateException if no serial is readable.
			String mac = info.getMacAddress();
			if(mac != null){
				subStr.append(mac);
			}else{
			    appendSerial(subStr);
			}
			appendSha256(subStr.toString(), subid_sb);
			break;
		case DID_BASE_ANDROIDID_PASS_FILTER:
        case DID_EXTEND:
            // この形式では何も追加しない
            break;
        default:
			// Reached only if a DidType constant has no case above.
			throw new IllegalStateException("Unknown DID_TYPE");
		}
		return subid_sb.toString();
	}

	/**
	 * Resolution order is the cached ID, then TelephonyManager.getDeviceId, then the build serial.
	 * A usable telephony ID is cached with apply(), which saves asynchronously, so later calls
	 * return early without touching TelephonyManager.
	 */
	public static void appendUdid(final Context context, final StringBuilder subid_sb) {
        final SharedPreferences pref = context.getSharedPreferences("KEY_DEVICE_ID", Context.MODE_PRIVATE);
        String deviceId = pref.getString("KEY_DEVICE_ID", null);
        if (deviceId != null) {
            subid_sb.append(deviceId);
            return;
        }

        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                deviceId = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // Empty strings and "unknown" in any case count as unavailable and are not cached.
            if (deviceId == null || deviceId.equalsIgnoreCase("unknown") || deviceId.length() == 0) {
                deviceId = null;
            } else {
                final SharedPreferences.Editor editor = pref.edit();
                editor.putString("KEY_DEVICE_ID", deviceId);
                editor.apply();
            }
        } catch (final RuntimeException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (deviceId == null) {
            appendSerial(subid_sb);
        } else {
            subid_sb.append(deviceId);
        }
    }

    public static void appendSerial(final StringBuilder subid_sb) {
        String serial = null;
        // Below Android 8.0 the static Build.SERIAL field is read; from 8.0 Build.getSerial()
        // needs a permission, and a SecurityException leaves serial null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
        } else {
            try {
                serial = Build.getSerial();
            } catch (final SecurityException se) {
                se.printStackTrace();
            }
        }
        // Unlike appendUdid, an unavailable value here throws, so the UDID and MAC formats can
        // fail instead of returning a string.
        if (serial == null || serial.length() == 0 || serial.equalsIgnoreCase("unknown")) {
            throw new IllegalStateException("serial isn't available");
        }
        subid_sb.append(serial);
    }
	
	/**
	 * 文字列に対しSHA256処理を行い、16進表示文字列として出力。加えて"ACSPUBECO"を末尾に追加
	 * @param hashValue SHA256処理を行う対象の文字列
	 * @param subid_sb 処理された文字列を格納するStringBuilderオブジェクト
	 */
	public static void appendSha256(final String hashValue, final StringBuilder subid_sb) {
		try {
			// The text is encoded with the platform default charset before digesting. A null
			// digest or a NoSuchAlgorithmException leaves subid_sb unchanged, so the caller can
			// receive an empty identifier; otherwise the upper-cased hex digest is followed by the
			// fixed suffix.
			byte[] sha256 = MDUtils.digest2(hashValue.getBytes(), "SHA256");
			if(sha256 == null) return;
			subid_sb.append(MDUtils.toHex(sha256).toUpperCase());
			subid_sb.append("ACSPUBECO");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
}
