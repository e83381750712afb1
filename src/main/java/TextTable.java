import java.io.DataInputStream;
import java.io.IOException;

/** A table of text lines: an unsigned short count, then that many modified UTF-8 strings. */
public final class TextTable {
	public int count;
	private String[] lines;

	public TextTable(DataInputStream in) throws IOException {
		count = in.readUnsignedShort();
		lines = new String[count];
		for (int i = 0; i < count; i++) {
			lines[i] = in.readUTF();
		}
	}

	public String lineAt(int i) {
		// An index outside 0..count-1 gives an empty string instead of throwing.
		return i >= 0 && i < count ? lines[i] : "";
	}

	/**
	 * Breaks s into at most rows rows no wider than width pixels in GameCanvas.font. Element 0 is
	 * the number of rows used and element n the character count of row n.
	 */
	public static byte[] wrap(String s, int width, int rows) {
		byte[] rowLengths = new byte[rows + 1];
		int pos = 0;
		while (pos < s.length() && rowLengths[0] < rows) {
			// n starts at 1, so every row takes at least one character even when that character
			// alone is wider than width; pos always advances and the loop ends.
			int n = 1;
			while (pos + n < s.length() && GameCanvas.font.substringWidth(s, pos, n + 1) <= width) {
				n++;
			}
			rowLengths[++rowLengths[0]] = (byte) n;
			pos += n;
		}
		return rowLengths;
	}
}
