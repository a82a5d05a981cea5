/*
 * Holds the comment list as given, without copying it, and looks up values by field name.
 */
package com.belnovik.streaming.codec.vorbis;

import java.util.List;

/**
 * The user comments of a Vorbis comment header. Comments are kept as given,
 * in the form {@code KEY=value}.
 */
public class VorbisCommentHeader {

	private final List<String> comments;

	public VorbisCommentHeader(List<String> comments) {
		this.comments = comments;
	}

	/**
	 * Field names are matched without regard to case, as the Vorbis comment specification
	 * requires.
	 *
	 * @param key field name, e.g. {@code TITLE}
	 * @return the value of the first comment with that field name, or null when there is none
	 */
	public String getFirstComment(String key) {
		for (String comment : comments) {
			int separator = comment.indexOf('=');
			// The separator must sit exactly at the key's length, so TITLE matches "title=Song"
			// and returns "Song" but does not match "TITLEX=a"; a comment without '=' gives -1 and
			// never matches.
			if (separator == key.length() && comment.regionMatches(true, 0, key, 0, separator)) {
				return comment.substring(separator + 1);
			}
		}
		return null;
	}
}
