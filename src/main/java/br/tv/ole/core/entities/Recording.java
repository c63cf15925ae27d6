/*
 * A recorded program that can also be played as Media, adding an id, an optional icon URL and a
 * resume position. Its identity is the id, not the channel-and-start rule used by Program.
 */
package br.tv.ole.core.entities;

import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.player.Media;

public class Recording extends Program implements Media {
	private final String id;
	private final String iconUrl;
	private long position;

	public Recording(Channel channel, final String id, final long start, final long end, final String title,
					 final String titleComplement, final String rating, final String iconUrl) {
		// Without an explicit position, the position starts at -1.
		this(channel, id, start, end, title, titleComplement, rating, iconUrl, -1);
	}

	public Recording(Channel channel, final String id, final long start, final long end, final String title,
					 final String titleComplement, final String rating, final String iconUrl, final long position) {
		super(channel, start, end, title, titleComplement, rating);
		this.id = id;
		// A null icon, an empty one and the literal text "null" all become null.
		this.iconUrl = iconUrl == null || iconUrl.length() == 0 || iconUrl.equals("null") ? null : iconUrl;
		this.position = position;
	}

	@Override
	public boolean equals(final Object o) {
		// Replaces Program's channel-and-start equality with equality of ids.
		return this == o || o instanceof Recording && ((Recording) o).id.equals(this.id);
	}

	public String getId() {
		return id;
	}

	@Override
	public String getIconUrl() {
		return iconUrl;
	}

	public long getPosition() {
		return position;
	}

	public boolean setPosition(final long value) {
		// Only a positive value that differs from the current one is stored; 0, negative values
		// and the current value are ignored and return false, so the result tells whether anything
		// changed.
		if (value > 0 && value != position){
			this.position = value;
			return true;
		}
		return false;
	}

	@Override
	public boolean isRadio() {
		return false;
	}

	@Override
	public boolean isAdult() {
		// Takes the adult flag from the channel.
		return getChannel().isAdult();
	}
}
