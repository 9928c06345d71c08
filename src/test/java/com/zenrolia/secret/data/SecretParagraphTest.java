/*
 * Checks that SecretParagraph.getParagraphs drops leading and trailing blank lines and treats a
 * run of blank lines as one break, and that combineParagraphs rejoins the paragraphs with one
 * blank line.
 */
package com.zenrolia.secret.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class SecretParagraphTest {
	@Test
	public void splitsOnBlankLinesAndJoinsWithOne() {
		List<SecretParagraph> ps = SecretParagraph.getParagraphs("\n\na\nb\n\n\nc\n\n");
		assertEquals(2, ps.size());
		// "c" sits at offset 8 of the input (two newlines, then "a\nb", then three newlines), so
		// startindex counts from the raw, untrimmed text.
		assertEquals(8, ps.get(1).startindex);
		assertEquals("a\nb\n\nc", SecretParagraph.combineParagraphs(ps));
		ps = SecretParagraph.getParagraphs("\r\na\r\n\r\nb\r\nc");
		assertEquals(2, ps.size());
		// Only the separator between paragraphs becomes "\n\n"; the "\r\n" inside the second
		// paragraph is kept as written.
		assertEquals("a\n\nb\r\nc", SecretParagraph.combineParagraphs(ps));
	}
}
