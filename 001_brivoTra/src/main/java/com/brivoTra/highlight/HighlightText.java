/*
 * Records every glyph PDFBox reports during text extraction, then paints filled yellow rectangles
 * over the glyphs that form occurrences of a search word. Text must be extracted first, so that
 * textPositions is filled and getCurrentPage returns a page, before highlightText draws on a
 * content stream.
 */
package com.brivoTra.highlight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class HighlightText extends PDFTextStripper {
	private final String searchWord;
	/**
	 * Accumulates positions across every page processed; nothing here clears it.
	 */
	private final List<TextPosition> textPositions;

	public HighlightText(final String searchWord) throws IOException {
		this.searchWord = searchWord;
		this.textPositions = new ArrayList<>();
	}

	@Override
	protected void processTextPosition(final TextPosition textPosition) {
		super.processTextPosition(textPosition);
		textPositions.add(textPosition);
	}

	public void highlightText(final PDPageContentStream contentStream) throws IOException {
		final PDRectangle pageSize = getCurrentPage().getBBox();
		contentStream.setNonStrokingColor(255, 255, 0);

		final StringBuilder allText = new StringBuilder();
		// owners maps each character index in allText back to the TextPosition that produced it,
		// because one position can carry several characters.
		final List<TextPosition> owners = new ArrayList<>();
		for (final TextPosition tp : textPositions) {
			final String unicode = tp.getUnicode();
			if (unicode != null) {
				allText.append(unicode);
				for (int k = 0; k < unicode.length(); k++) {
					owners.add(tp);
				}
			}
		}
		final List<TextPosition> hits = new ArrayList<>();
		// Overlapping matches are found because each new search starts one past the previous
		// match. An empty search word produces no hits.
		for (int s = searchWord.isEmpty() ? -1 : allText.indexOf(searchWord); s >= 0; s = allText.indexOf(searchWord, s + 1)) {
			for (int k = s; k < s + searchWord.length(); k++) {
				hits.add(owners.get(k));
			}
		}

		for (final TextPosition tp : textPositions) {
			String text = tp.getUnicode();

			// A glyph whose own text contains the word also matches. With an empty word, every
			// glyph that has text matches, since contains("") is true.
			if (text != null && (text.contains(searchWord) || hits.contains(tp))) {
				final float x = tp.getX();
				// Turns top-down text coordinates into PDF's bottom-up ones and lowers the result
				// to the glyph's bottom edge. For example, page height 792, y 100 and glyph height
				// 10 give 682.
				final float y = pageSize.getHeight() - tp.getY() - tp.getHeight();
				final float width = tp.getWidth();
				final float height = tp.getHeight();

				contentStream.addRect(x, y, width, height);
				contentStream.fill();
			}
		}

	}
}
