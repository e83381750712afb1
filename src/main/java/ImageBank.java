import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource file of entries, each a big-endian int length followed by that many bytes; image
 * entries are PNG. Entries are read in turn, or by index with open(n); a bank of count images is
 * read whole by load() and then shown with select(n), keeping a few decoded images.
 */
public final class ImageBank {
	public Image image;
	private String name;
	private DataInputStream in;
	private byte[][] raw;
	private Image[] decoded;
	private int[] decodedIndex;
	private int nextSlot;

	/**
	 * The resource "/" + name is opened at once, and a missing one throws IOException.
	 * decodedIndex -1 marks an empty slot.
	 */
	public ImageBank(char name, int count, int cacheSize) throws IOException {
		this.name = "/" + name;
		in = openResource();
		raw = new byte[count][];
		decoded = new Image[cacheSize];
		decodedIndex = new int[cacheSize];
		for (int i = 0; i < cacheSize; i++) {
			decodedIndex[i] = -1;
		}
	}

	private DataInputStream openResource() throws IOException {
		InputStream stream = getClass().getResourceAsStream(name);
		if (stream == null) {
			throw new IOException(name);
		}
		return new DataInputStream(stream);
	}

	private static byte[] readEntry(DataInputStream stream) throws IOException {
		byte[] bytes = new byte[stream.readInt()];
		stream.readFully(bytes);
		return bytes;
	}

	/**
	 * openStream, nextImage and load consume the next entries of one shared stream, so the call
	 * order decides which entry each gets.
	 */
	public DataInputStream openStream() throws IOException {
		return new DataInputStream(new ByteArrayInputStream(readEntry(in)));
	}

	public Image nextImage() throws IOException {
		byte[] bytes = readEntry(in);
		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * Skips n entries on a fresh stream, leaving the shared one untouched. The stream is closed
	 * even on failure.
	 */
	public DataInputStream open(int n) throws IOException {
		DataInputStream stream = openResource();
		try {
			for (int i = 0; i < n; i++) {
				stream.readFully(new byte[stream.readInt()]);
			}
			return new DataInputStream(new ByteArrayInputStream(readEntry(stream)));
		} finally {
			stream.close();
		}
	}

	/**
	 * Reads the next count entries and closes the stream. Later calls do nothing.
	 */
	public void load() throws IOException {
		if (in == null) {
			return;
		}
		for (int i = 0; i < raw.length; i++) {
			raw[i] = readEntry(in);
		}
		in.close();
		in = null;
	}

	/**
	 * Decoded images sit in a ring, and the oldest is replaced first. Any failure, including
	 * select before load, gives an uncached 1x1 image.
	 */
	public void select(int n) {
		try {
			for (int i = 0; i < decoded.length; i++) {
				if (decodedIndex[i] == n) {
					image = decoded[i];
					return;
				}
			}
			image = Image.createImage(raw[n], 0, raw[n].length);
			decoded[nextSlot] = image;
			decodedIndex[nextSlot] = n;
			nextSlot = (nextSlot + 1) % decoded.length;
		} catch (Exception e) {
			image = Image.createImage(1, 1);
		}
	}
}
