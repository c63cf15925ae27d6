/*
 * Immutable playback address holding the media, the parsed URI, a user agent, a token and a start
 * position. Instances are created only through the factory, which returns null for a null or empty
 * URL. getType chooses HLS or DASH from the extension of the last path segment.
 */
package br.tv.ole.core.entities;

import android.net.Uri;

import br.tv.ole.core.player.Media;

public class MediaAddress {

	private final Uri uri;
	private final String token;
	private final String userAgent;
	private final Media media;
	private final long position;

	private MediaAddress(final Media media, final String url, final String userAgent, final String token, final long position) {
		this.media = media;
		this.uri = Uri.parse(url);
		// A null or empty user agent falls back to a fixed default string.
		this.userAgent = userAgent != null && userAgent.length() > 0 ? userAgent : "OleTV";
		this.token = token;
		this.position = position;
	}

	public static MediaAddress mediaAddressFactory(final Media media, final String url, final String userAgent, final String token, final long position) {
		// Rejecting empty URLs here means every instance has a non-empty URL behind uri.
		if (url != null && url.length() > 0)
			return new MediaAddress(media, url, userAgent, token, position);
		return null;
	}

	public enum MediaAddressType {
		HLS,
		DASH,
		UNKNOWN
	}

	public Media getMedia() {
		return media;
	}

	/**
	 * Matching ignores case, so a last segment "INDEX.M3U8" gives HLS and "manifest.mpd" gives
	 * DASH. Only the path segment is checked, so a query string does not affect the result; a URI
	 * with no path segment gives UNKNOWN.
	 */
	public MediaAddressType getType() {
		if (uri.getLastPathSegment() != null) {
			String lastPathSegment = uri.getLastPathSegment().toLowerCase();
			if (lastPathSegment.endsWith(".m3u8")) {
				return MediaAddressType.HLS;
			} else if (lastPathSegment.endsWith(".mpd")) {
				return MediaAddressType.DASH;
			}
		}

		return MediaAddressType.UNKNOWN;
	}

	public Uri getUri() {
		return uri;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getToken() {
		return token;
	}

	public long getPosition() {
		return position;
	}
}
