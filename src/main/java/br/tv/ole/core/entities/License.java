/*
 * Immutable license record parsed from a JSON array by fixed position: 0 is the id, 2 and 3 are
 * the validity bounds in Unix seconds, 4 is the server URL, and 5 and 6 are the Base64 IV and AES
 * key; index 1 is not read. isValid compares the bounds with the current time, and both ends are
 * inclusive.
 */
package br.tv.ole.core.entities;

import android.util.Base64;

import java.security.Key;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Decrypted license data: id, validity period, server URL and server cipher parameters
 */
public class License {
	private final String id;
	private final long start;
	private final long end;
	private final String url;
	private final IvParameterSpec iv;
	private final Key key;

	public License(JSONArray jsonArray) throws JSONException {
		id = jsonArray.getString(0);
		start = jsonArray.getLong(2);
		end = jsonArray.getLong(3);
		url = jsonArray.getString(4);
		iv = new IvParameterSpec(Base64.decode(jsonArray.getString(5), Base64.DEFAULT));
		key = new SecretKeySpec(Base64.decode(jsonArray.getString(6), Base64.DEFAULT), "AES");
	}

	public String getId() {
		return id;
	}

	public boolean isValid() {
		// Converts to seconds to match the stored bounds; with start 100 and end 200 the license
		// is valid at 100 and at 200, but not at 201.
		final long currentTime = System.currentTimeMillis() / 1000; //seconds

		return start <= currentTime && end >= currentTime;
	}

	public String getUrl() {
		return url;
	}

	public IvParameterSpec getIv() {
		return iv;
	}

	public Key getKey() {
		return key;
	}
}
