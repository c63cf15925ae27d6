/*
 * Detailed description of a program; at construction the free-text fields are cleaned by trimming,
 * turning double whitespace into separators, ending list-like fields with a period and unescaping
 * quotes. getMedia returns the playable item: the recording itself for recordings, otherwise the
 * program's channel. Equality follows the wrapped program's equality.
 */
package br.tv.ole.core.entities;

import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.player.Media;

public final class Synopsis {
	private final Program program;
	private final long start;
	private final long end;
	private final float starRating;
	private final String title;
	private final String originalTitle;
	private final String rating;
	private final String category;
	private final String description;
	private final String country;
	private final String productionYear;
	private final String directors;
	private final String actors;
	private final String icon;

	public Synopsis(Program program, final long start, final long end, final float starRating, final String title, final String titleComplement, final String originalTitle, final String rating, String category, String description, String country, String year, String directors, String actors, final String icon) {
		// The year is cleaned only when it does not already end with "."; " 1999  2001 " becomes
		// "1999, 2001.", while "1999." is kept exactly as given.
		if (year != null && year.length() > 0 && year.charAt(year.length() - 1) != '.')
			year = (year.replaceAll("^\\s+|\\s+$","")).replaceAll("\\s\\s",", ") + ".";

		if (category != null && category.length() > 0) {
			// Trimming runs before the period check, so "Drama  Comedy " becomes "Drama, Comedy.";
			// a value made only of spaces trims to "" and gets no period.
			category = (category.replaceAll("^\\s+|\\s+$","")).replaceAll("\\s\\s",", ");
			if (category.length() > 0 && category.charAt(category.length() - 1) != '.')
				category += ".";
		}

		if (country != null && country.length() > 0) {
			country = (country.replaceAll("^\\s+|\\s+$","")).replaceAll("\\s\\s",", ");
			if (country.length() > 0 && country.charAt(country.length() - 1) != '.')
				country += ".";
		}

		if (description != null && description.length() > 0)
			description = ((description.replaceAll("^\\s+|\\s+$","")).replaceAll("\\s\\s"," ")).replace("(c)", "").replace("\\\"","\"");

		if (actors != null && actors.length() > 0)
			actors = ((((actors.replaceAll("^\\s+|\\s+$","")).replaceAll("\\s\\s"," ")).replace(",.", ".")).replace("\\\"","\""));
		if (directors != null && directors.length() > 0)
			directors = ((((directors.replaceAll("^\\s+|\\s+$","")).replaceAll("\\s\\s"," ")).replace(",.", ".")).replace("\\\"","\""));

		this.program = program;
		this.start = start;
		this.end = end;
		this.starRating = starRating;
		this.title = titleComplement != null && titleComplement.length() > 0 ? String.format("%s - %s", title, titleComplement) : title;
		this.originalTitle = originalTitle;
		// Unlike Program, there is no adult-channel override here: any rating that is not all
		// digits becomes "L".
		this.rating = rating != null && rating.matches("[0-9]+") ? rating : "L";
		this.category = category;
		this.description = description;
		this.country = country;
		this.productionYear = year;
		this.directors = directors;
		this.actors = actors;
		this.icon = icon;
	}

	public Media getMedia() {
		// A recording is returned as itself; otherwise the program's channel is returned as the
		// Media.
		return program instanceof Recording ? (Recording)program : program.getChannel();
	}

	@Override
	public boolean equals(final Object o) {
		// Delegates to the program's equals, so the Recording id rule or the Program
		// channel-and-start rule decides.
		return o instanceof Synopsis && ((Synopsis) o).program.equals(this.program);
	}

	public Program getProgram() {
		return program;
	}

	public boolean isRecording() {
		return program instanceof Recording;
	}

	public Channel getChannel() {
		return program.getChannel();
	}

	public long getStart() {
		return start;
	}

	public boolean hasStarted() {
		// Uses the synopsis's own start, which is stored separately from the program's start.
		return start <= System.currentTimeMillis();
	}

	public long getEnd() {
		return end;
	}

	public float getStarRating() {
		return starRating;
	}

	public String getTitle() {
		return title;
	}

	public String getOriginalTitle() {
		return originalTitle;
	}

	public String getRating() {
		return rating;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getCountry() {
		return country;
	}

	public String getProductionYear() {
		return productionYear;
	}

	public String getDirectors() {
		return directors;
	}

	public String getActors() {
		return actors;
	}

	public String getIcon() {
		return icon;
	}
}
