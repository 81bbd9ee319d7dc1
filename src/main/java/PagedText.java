/*
 * Shows text in two ways: wrapped lines paged linesPerPage at a time, or typewriter pages split
 * from braced and bracketed markup. In the typewriter mode, drawTyping reveals one character per
 * call on the cursor row. advance steps through starting, finishing the current screen, scrolling
 * within a page and moving to the next page. page indexes groups of wrapped lines in the first
 * mode and whole pages in the second.
 */
import javax.microedition.lcdui.Canvas;

public final class PagedText
{
	public String text = null;

	private String[] lines;

	public String[] pages;

	public int page;
	private int lastPage;
	public int scrollPos;
	public boolean running;
	private char openBracket = '[';
	private char closeBracket = ']';
	private char openBrace = '{';
	private char closeBrace = '}';
	private int linesPerPage = 3;
	private int charsPerLine = 8;
	private int color = 16777215;
	public int x;
	public int y;
	public boolean finished;
	public int revealed;
	public int cursor;

	public final void initPaged(String text, int x, int y, int linesPerPage, int charsPerLine, int color, boolean wrap)
	{
            	this.linesPerPage = linesPerPage;
		this.charsPerLine = charsPerLine;
		this.x = x;
		this.y = y;
		this.color = color;
		this.pages = GameCanvasBase.wrapText(text, this.charsPerLine, wrap);
	}

	public final void drawPage(int alignment) {
		if (pages != null) {
			for (int row = 0; row < linesPerPage; row++) {
				GameCanvasBase.log(new StringBuffer(" i ").append(row).toString());
				if (row + page * linesPerPage < pages.length) {
					GameCanvasBase.drawColoredString(pages[(row + page * linesPerPage)], x, y + row * GameCanvasBase.lineHeight, alignment, color);
				}
			}
		}
	}

	public final void drawPageAt(int drawX, int drawY, int alignment) {
		if (pages != null) {
			for (int row = 0; row < linesPerPage; row++) {
				GameCanvasBase.log(new StringBuffer(" i ").append(row).toString());
				if (row + page * linesPerPage < pages.length) {
					GameCanvasBase.drawColoredString(pages[(row + page * linesPerPage)], drawX, drawY + row * GameCanvasBase.lineHeight, alignment, color);
				}
			}
		}
	}

	public final void nextPage() {
		page += 1;
		// The last page index is (pages.length - 1) / linesPerPage; 7 lines at 3 per page give 2,
		// so page wraps from 2 to 0.
		if (page > (pages.length - 1) / linesPerPage) {
			page = 0;
		}
	}

	public final void prevPage() {
		page -= 1;
		if (page < 0) {
			page = ((pages.length - 1) / linesPerPage);
		}
	}

	/**
	 * Returns the last page index, not a count: 7 lines at 3 per page give 2.
	 */
	public final int pageCount() {
		return (pages.length - 1) / linesPerPage;
	}

	public final void setBracketedText(String text, int x, int y, int linesPerPage, int charsPerLine, int color, int default_unit)
	{
		this.lines = GameCanvasBase.splitString(text, openBracket, closeBracket);
		this.pages = GameCanvasBase.splitString(text, openBrace, closeBrace);
		this.linesPerPage = (byte)linesPerPage;
		this.charsPerLine = (byte)charsPerLine;
		this.x = x;
		this.y = y;
		this.color = color;
		// A non-zero default_unit means charsPerLine was given in pixels. It is divided by the
		// width of 'A' for unit 2, or by cjkCharWidth otherwise; 120 pixels at width 12 give 10.
		if (default_unit != 0) {
			this.charsPerLine = (byte)(charsPerLine / (default_unit == 2 ? GameCanvasBase.font.charWidth('A') : GameCanvasBase.cjkCharWidth));
		}
		resetTyping();
		GameCanvasBase.log(new StringBuffer("colV ").append(charsPerLine).toString());
	}

	public final int lineWidth() {
		if ((lines != null) && (lines[page] != null)) {
			return lines[page].length() * (GameCanvasBase.cjkCharWidth + 4);
		}
		return 0;
	}

	public final void drawLine(int drawX, int drawY, int alignment) {
		if (!running) {
			return;
		}
		if (lines != null)
			GameCanvasBase.drawColoredString(lines[page], drawX, drawY, alignment, color);
	}

	public final void drawTyping() {
		if (!running) {
			return;
		}
		String str = pages[page];
		// lastPage is this page's last scroll screen: 50 characters at 3 lines of 8 give 49 / 24 =
		// 2.
		this.lastPage = ((str.length() - 1) / (linesPerPage * charsPerLine));
		int perPage = linesPerPage * charsPerLine;
		for (int row = 0; row < linesPerPage; row++) {
			int start = scrollPos * perPage + row * charsPerLine;
			int end = scrollPos * perPage + (row + 1) * charsPerLine;
			if (start <= str.length()) {
				if (end > str.length()) {
					end = str.length();
				}
				// Rows above cursor are drawn whole. The cursor row shows revealed characters,
				// growing by one per call, and the return hides the rows below. When the string
				// runs out, cursor jumps to linesPerPage so every row is drawn whole.
				if (cursor == row) {
					GameCanvasBase.drawColoredString(str.substring(start, start + revealed), x, y + GameCanvasBase.lineHeight * row, 0, color);
					if (start + revealed < str.length()) {
						revealed += 1;
					} else {
						cursor=linesPerPage;
					}

					if (revealed >= charsPerLine) {
						cursor += 1;
						revealed = 0;
						if (cursor == linesPerPage) {
							cursor = linesPerPage;
							break;
						}
					}
					// Rows after the one being typed are not drawn yet
					return;
				} else {
					GameCanvasBase.drawColoredString(str.substring(start, end), x, y + GameCanvasBase.lineHeight * row, 0, color);
				}
			}
		}
	}

	private void resetTyping() {
		cursor = 0;
		revealed = 0;
	}

	public final void onKey(int key) {
		switch (key) {
		case 2:
		case 5:
		case 7:
		case Canvas.KEY_NUM5:
			advance();
		}
	}

	public final void clear() {
		lastPage = 0;page = 0;pages = null;lines = null;finished = false;running = false;
	}

	/**
	 * Each call takes one step. It starts when not running, or finishes the current screen at once
	 * if typing is still going. Otherwise it scrolls or moves to the next page; past the last page
	 * it returns to page 0 and stops.
	 */
	public final void advance() {
		if (finished) {
			return;
		}
		if (!running) {
			running = !running;
			return;
		}
		if (cursor != linesPerPage) {
			cursor = linesPerPage;
			return;
		}
		if (scrollPos >= lastPage) {
			page += 1;
			scrollPos = 0;
			resetTyping();
		} else {
			scrollPos += 1;
			resetTyping();
		}
		if (page >= pages.length) {
			page = 0;
			running = false;
			resetTyping();
		}
	}
}
