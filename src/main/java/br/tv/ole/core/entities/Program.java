/*
 * One schedule entry on a channel, with times in epoch milliseconds, a combined title and a
 * normalized rating. Real entries are chained both ways through setPreviousProgram and
 * setNextProgram. Fake entries ignore those links and generate one-hour neighbours on demand
 * instead. equals compares only the channel and the start time.
 */
package br.tv.ole.core.entities;

import br.tv.ole.core.persistence.entities.Channel;

import java.util.Calendar;

public class Program {
	private final Channel channel;
	private final long start;
	private final long end;
	private final String title;
	private final String rating;
	private final int intRating;
	private final boolean isFake;
	private Program previousProgram;
	private Program nextProgram;

	public Program(Channel channel, final long start, final long end, final String title, final String titleComplement, String rating) {
		this(channel, start, end, title, titleComplement, rating, false);
	}

	public Program(Channel channel, final long start, final long end, final String title, final String titleComplement, String rating, final boolean isFake) {
		this.channel = channel;
		this.start = start;
		this.end = end;
		// Title "News" with complement "Part 2" gives "News - Part 2"; a null or empty complement
		// leaves the title as it is.
		this.title = titleComplement != null && titleComplement.length() > 0 ? String.format("%s - %s", title, titleComplement) : title;
		// channel must be non-null here. Adult channels always get "18"; otherwise a digits-only
		// rating is kept, and anything else, including null, becomes "L".
		rating = channel.isAdult() ? "18" : rating != null && rating.matches("[0-9]+") ? rating : "L";
		this.rating = rating;
		// "L" maps to 0 and "14" maps to 14, so getIntRating is always a number even when
		// getRating is "L".
		this.intRating = rating.matches("[0-9]+") ? Integer.parseInt(rating) : 0;
		this.isFake = isFake;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof Program) {
			final Program program = (Program)o;
			// Two entries on the same channel with the same start are equal, whatever their end or
			// title.
			return program.channel.equals(this.channel) && program.start == this.start;
		}
		return false;
	}

	public Channel getChannel() {
		return channel;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public long getLength() {
		return end - start;
	}

	public boolean isPlaying() {
		// The interval is half-open: the entry is playing exactly at start and no longer playing
		// at end.
		return start <= System.currentTimeMillis() && end > System.currentTimeMillis();
	}

	public boolean hasEnded() {
		return end <= System.currentTimeMillis();
	}

	public int getProgress() {
		final long length = end - start;
		// With start 0, end 1000 and now 250 the result is 25; nothing clamps it, so it is
		// negative before start and above 100 after end.
		return (int) ((System.currentTimeMillis() - start) / (float) length * 100);
	}

	public String getTitle() {
		return title;
	}

	public String getRating() {
		return rating;
	}

	public int getIntRating() {
		return intRating;
	}

	public boolean isFake() {
		return isFake;
	}

	public Program getPreviousProgram() {
		final Program pp;
		// For a fake entry that has not started yet, this builds a one-hour fake entry that ends
		// where this one starts; in every other case it returns the linked previous entry, which
		// may be null.
		if (isFake && start > System.currentTimeMillis()) {
			final Calendar calStart = Calendar.getInstance();
			calStart.setTimeInMillis(start);
			final Calendar calPreviousStart = (Calendar) calStart.clone();
			calPreviousStart.add(Calendar.HOUR, -1);

			// The generated neighbour reuses this already-combined title with an empty complement,
			// so the title is not combined a second time.
			pp = new Program(
					channel,
					calPreviousStart.getTimeInMillis(),
					calStart.getTimeInMillis(),
					title,
					"",
					rating,
					true
			);
		} else {
			pp = previousProgram;
		}

		return pp;
	}

	public void setPreviousProgram(Program previousProgram) {
		this.previousProgram = previousProgram;
	}

	public Program getNextProgram() {
		final Program np;
		// Every fake entry, past or future, gets a generated next entry that starts one hour after
		// this start, not at this end, and lasts one hour; a 10:00 start gives 11:00–12:00.
		if (isFake) {
			final Calendar calStart = Calendar.getInstance();
			calStart.setTimeInMillis(start);
			calStart.add(Calendar.HOUR, 1);
			final Calendar calEnd = (Calendar) calStart.clone();
			calEnd.add(Calendar.HOUR, 1);

			np = new Program(
					channel,
					calStart.getTimeInMillis(),
					calEnd.getTimeInMillis(),
					title,
					"",
					rating,
					true
			);
		} else {
			np = nextProgram;
		}

		return np;
	}

	public void setNextProgram(Program nextProgram) {
		this.nextProgram = nextProgram;
	}
}
