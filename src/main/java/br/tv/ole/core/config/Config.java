/*
 * Holds app-wide constants and a table of web-service names plus the license download address,
 * stored as RSA-encrypted chunks. loadConfig decrypts those chunks with a public key and joins
 * them into one JSON array of strings. Most getWebService getters read that array by position, and
 * a few return literal names instead. loadConfig must run before any getter, otherwise getData
 * returns an empty string. loadLicense downloads the license, unwraps its AES key with a second
 * RSA public key, decrypts the license JSON and keeps it in a shared AtomicReference; the server
 * getters reload it whenever it is missing or outside its validity window.
 */
package br.tv.ole.core.config;

import android.util.Base64;
import android.util.Log;

import br.tv.ole.core.entities.License;
import br.tv.ole.core.util.Security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class Config {
	public static final int CHANNEL_DISPLAY_HIDE_TIME = 3000;	// miliseconds
	public static final int CHANNEL_PAGER_HIDE_TIME = 5000;	// miliseconds
	public static final int INFO_PANE_HIDE_TIME = 3000;	// miliseconds
	/**
	 * 2 * 3600 * 1000 = 7,200,000 ms, which is two hours.
	 */
	public static final int UPDATE_NOTIFICATION_INTERVAL = 2 * 3600 * 1000;	// miliseconds

	public static final String PARTNER_LOGO_NAME = "partner_logo.png";
	public static final String PARTNER_BACKGROUND_NAME = "partner_background.png";

	/**
	 * Each chunk is decrypted on its own and the plaintexts are concatenated in array order, so
	 * the chunk order determines the final JSON text.
	 */
	private static byte[][] configBytes;
	/**
	 * X.509-encoded RSA public key that decrypts configBytes.
	 */
	private static byte[] configKeyBytes;
	/**
	 * Stays null until loadConfig fully succeeds; getData treats null as "no value".
	 */
	private static JSONArray config;
	/**
	 * X.509-encoded RSA public key that unwraps the AES key sent at the front of the license
	 * payload.
	 */
	private static byte[] licenseKeyBytes;
	/**
	 * Appended to the license URL by getServerURL; it is empty until loadConfig sets it.
	 */
	private static String apiVersionSuffix = "";

	/**
	 * The current license, shared across threads; the getters below also use it as their lock
	 * object.
	 */
	private static final AtomicReference<License> license = new AtomicReference<License>();

	public static final int CONNECTION_TIMEOUT = 5000; // miliseconds
	public static final int READ_TIMEOUT = 10000;      // miliseconds

	/**
	 * Index 0 of the decrypted table is the address the license is downloaded from.
	 */
	private static String getLicenseUri() {
		return getData(0);
	}

	public static String getWebServiceHeaderLicense() {
		return getData(1);
	}

	public static String getWebServiceHeaderDevice() {
		return getData(2);
	}

	public static String getWebServiceHeaderToken() {
		return getData(3);
	}

	public static String getWebServiceError() {
		return getData(4);
	}

	public static String getWebServiceCheckUpdate() {
		return getData(5);
	}

	public static String getWebServicePartnerGetLogo() {
		return getData(6);
	}

	public static String getWebServiceAppsList() {
		return getData(7);
	}

	public static String getWebServiceDeviceSessionHardwareRegister() {
		return getData(8);
	}

	public static String getWebServiceDeviceSessionPasswordRegister() {
		return getData(9);
	}

	public static String getWebServiceDeviceSessionRequest() {
		return getData(10);
	}

	public static String getWebServiceDeviceSessionRequestCheck() {
		return getData(11);
	}

	/**
	 * Returned literally rather than read from the table, so it takes no table slot and does not
	 * depend on the table contents.
	 */
	public static String getWebServiceDeviceSessionRequestActivate() {
		return "device_session_request_activate";
	}

	/**
	 * Index 12 follows 11 directly because the literal-name getter above uses no slot.
	 */
	public static String getWebServiceDeviceSessionStart() {
		return getData(12);
	}

	public static String getWebServiceDeviceSessionCheck() {
		return getData(13);
	}

	public static String getWebServiceDeviceSessionLogout() {
		return getData(14);
	}

	public static String getWebServiceDeviceSessionGetList() {
		return getData(15);
	}

	public static String getWebServiceDeviceSessionKill() {
		return getData(16);
	}

	public static String getWebServiceDeviceSessionActivationRequest() {
		return getData(17);
	}

	public static String getWebServiceDeviceSessionActivationCheck() {
		return getData(18);
	}

	public static String getWebServiceDeviceSessionActivationRegister() {
		return getData(19);
	}

	public static String getWebServiceAccountPasswordChange() {
		return getData(20);
	}

	public static String getWebServiceMessageGetLog() {
		return getData(21);
	}

	public static String getWebServiceMessageGetMessage() {
		return getData(22);
	}

	public static String getWebServiceMessageSetRead() {
		return getData(23);
	}

	public static String getWebServiceParentalControlCheck() {
		return getData(24);
	}

	public static String getWebServiceParentalControlUpdate() {
		return getData(25);
	}

	public static String getWebServiceChannelGetList() {
		return getData(26);
	}

	public static String getWebServiceChannelGetIcon() {
		return getData(27);
	}

	public static String getWebServiceChannelGetUrl() {
		return getData(28);
	}

	public static String getWebServiceChannelGetSynopsis() {
		return getData(29);
	}

	public static String getWebServiceProgramGetList() {
		return getData(30);
	}

	public static String getWebServiceRecordingGetList() {
		return getData(31);
	}

	public static String getWebServiceRecordingGetItem() {
		return getData(32);
	}

	public static String getWebServiceRecordingGetUrl() {
		return getData(33);
	}

	public static String getWebServiceRecordingSetPosition() {
		return getData(34);
	}

	public static String getWebServiceRecordingRemoveWatching() {
		return getData(35);
	}

	/**
	 * The VOD names are literals and do not depend on loadConfig having run.
	 */
	public static String getWebServiceVodGetGenres() {
		return "vod_get_genres";
	}

	public static String getWebServiceVodGetTitles() {
		return "vod_get_titles";
	}

	public static String getWebServiceVodTopTitles() {
		return "vod_top_titles";
	}

	public static String getWebServiceVodGetTitle() {
		return "vod_get_title";
	}

	public static String getWebServiceVodGetEpisodes() {
		return "vod_get_episodes";
	}

	public static String getWebServiceVodGetUrl() {
		return "vod_get_url";
	}

	public static String getWebServiceVodSetPosition() {
		return "vod_set_position";
	}

	public static String getWebServiceVodRemoveWatching() {
		return "vod_remove_watching";
	}

	/**
	 * Replaces all four stored values and rebuilds the table straight away; calling it again
	 * discards the previous table.
	 */
	public static void loadConfig(final byte[] key, final byte[][] values, final byte[] licenseKey, final String apiVersion) {
		configKeyBytes = key;
		configBytes = values;
		licenseKeyBytes = licenseKey;
		apiVersionSuffix = apiVersion;

		loadConfig();
	}

	/**
	 * On any of the caught failures the error is only printed, and config keeps its previous
	 * value, which is null on the first run.
	 */
	private static void loadConfig() {
		try {
			final StringBuilder builder = new StringBuilder();
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(configKeyBytes));
			for (final byte[] configByte : configBytes) {
				// new String(byte[]) decodes each plaintext chunk with the platform default
				// charset.
				builder.append(new String(Security.decryptRSA(configByte, key)));
			}
			// The JSON is parsed only after every chunk has been decrypted, so a chunk that fails
			// leaves config unchanged instead of half-built.
			config=new JSONArray(builder.toString());
			for (int i = 0; i < config.length(); i++) {
				Log.i("Config", config.getString(i));
			}
		} catch (NoSuchAlgorithmException | InvalidKeySpecException
				| BadPaddingException | IllegalBlockSizeException
				| InvalidKeyException | NoSuchPaddingException
				| JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" both when config is null and when the index is out of range; for example,
	 * getData(40) on a 36-entry table gives "".
	 */
	private static String getData(final int index){
		try {
			if(config!=null)
				return config.getString(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Expected payload layout after Base64 decoding: bytes 0–255 hold the RSA-wrapped AES key,
	 * bytes 256–271 hold the 16-byte IV, and the rest is AES ciphertext. For example, a 300-byte
	 * payload splits into 256 + 16 + 28 bytes. The result reports whether the license held
	 * afterwards is valid, and that may be an older one if this download fails.
	 */
	public static Boolean loadLicense() {
		try {
			Log.i("Config", "loadLicense: " + getLicenseUri());
			LicenseDownloader licenseDownloader = new LicenseDownloader(getLicenseUri());
			licenseDownloader.start();
			// start followed by join runs the download on another thread but makes this call wait
			// for it, so getLicense is read only after run has finished writing.
			licenseDownloader.join();

			byte[] encryptedLicence = licenseDownloader.getLicense();
			// 272 = 256-byte wrapped key + 16-byte IV; a null or shorter payload is ignored and
			// the current license stays in place.
			if (encryptedLicence != null && encryptedLicence.length >= 272) {
				byte[] encryptedLicenceKey = Arrays.copyOfRange(encryptedLicence, 0, 256);
				byte[] iv = Arrays.copyOfRange(encryptedLicence, 256, 272);
				byte[] encryptedLicenceData = Arrays.copyOfRange(encryptedLicence, 272, encryptedLicence.length);
				Log.i("Config", "encryptedLicenceKey: " + new String(Base64.encode(encryptedLicenceKey, Base64.NO_WRAP)));
				Log.i("Config", "iv: " + new String(Base64.encode(iv, Base64.NO_WRAP)));
				Log.i("Config", "encryptedLicenceData: " + new String(Base64.encode(encryptedLicenceData, Base64.NO_WRAP)));

				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				PublicKey licenseKey = keyFactory.generatePublic(new X509EncodedKeySpec(licenseKeyBytes));
				// The RSA-decrypted block is used directly as the raw AES key bytes.
				byte[] licenceKeyBytes = Security.decryptRSA(encryptedLicenceKey, licenseKey);
				SecretKeySpec keySpec = new SecretKeySpec(licenceKeyBytes, "AES");

				// The license is replaced only after every step succeeds; any exception leaves the
				// previous license untouched.
				license.set(new License(new JSONArray(new String(Security.decryptAES(encryptedLicenceData, keySpec, new IvParameterSpec(iv))))));
			}
		} catch (final InvalidKeySpecException | NoSuchAlgorithmException | BadPaddingException
				| IllegalBlockSizeException | NoSuchPaddingException | InvalidKeyException
				| InvalidAlgorithmParameterException | JSONException | InterruptedException e) {
			e.printStackTrace();
		}

		// check if the license is valid
		synchronized (license) {
			if (license.get() != null && license.get().isValid())
				return true;
		}
		return false;
	}

	/**
	 * Clears the license, so the next server getter triggers a fresh download through
	 * checkLicense.
	 */
	public static void unloadLicense() {
		license.set(null);
	}

	/**
	 * Uses the held license while it is valid and otherwise downloads a new one; callers already
	 * hold the same reentrant lock, so other getters wait while a download runs here.
	 */
	private static boolean checkLicense() {
		synchronized (license) {
			if ((license.get() != null && license.get().isValid()) || loadLicense())
				return true;
		}
		return false;
	}

	/**
	 * Returns null when no valid license can be held or downloaded.
	 */
	public static String getLicenseId() {
		synchronized (license) {
			if (checkLicense())
				return license.get().getId();
		}

		return null;
	}

	/**
	 * Returns the license URL followed directly by apiVersionSuffix, with no separator added;
	 * returns "" when no valid license can be obtained.
	 */
	public static String getServerURL() {
		synchronized (license) {
			if (checkLicense())
				return license.get().getUrl() + apiVersionSuffix;
		}

		return "";
	}

	/**
	 * Returns null when no valid license can be obtained.
	 */
	public static IvParameterSpec getServerIV() {
		synchronized (license) {
			if (checkLicense())
				return license.get().getIv();
		}

		return null;
	}

	/**
	 * Returns null when no valid license can be obtained.
	 */
	public static Key getServerKey() {
		synchronized (license) {
			if (checkLicense())
				return license.get().getKey();
		}

		return null;
	}
}
