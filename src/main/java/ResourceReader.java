/*
 * Reads named entries from one packed resource. open parses a header of names, offsets and sizes.
 * Each read method reopens the resource, skips to the entry and decodes it as 16-bit strings split
 * on a delimiter, a byte grid, or SpriteData with modules, frames and animations. Names are turned
 * into indexes by indexOf, and failed reads print the error and return null.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceReader
{
	private String[] names;
	private byte[][] offsets;
	private byte[][] sizes;
	private int headerLength;
	private String fileName;

	private ResourceReader()
	{
	}

	public static ResourceReader open(String fileName)
	{
		DataInputStream in = null;
		try
		{
			ResourceReader reader = new ResourceReader();
			reader.fileName = fileName;
			in = new DataInputStream("QN".getClass().getResourceAsStream("/" + fileName));
			// The header length is a big-endian 4-byte int; each entry's data starts at
			// headerLength plus its offset from the start of the file.
			int headerLen = ((in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8) + (in.read() & 0xFF);
			reader.headerLength = headerLen;
			System.out.println(new StringBuffer("Headlen ").append(headerLen).toString());
			// One unsigned byte gives the count, so at most 255 entries; end of file gives -1, and
			// the array creation throws into the catch.
			int count = in.read();
			reader.names = new String[count];
			byte[][] nameBytes = new byte[count][];
			reader.offsets = new byte[count][];
			reader.sizes = new byte[count][];
			// The header stores every name length and name first, then all 4-byte offsets, then
			// all 4-byte sizes, hence three passes.
			for (int idx = 0; idx < count; idx++)
			{
				nameBytes[idx] = new byte[in.read()];
				reader.offsets[idx] = new byte[4];
				reader.sizes[idx] = new byte[4];
				in.readFully(nameBytes[idx]);
			}
			for (int idx = 0; idx < count; idx++)
			{
				in.readFully(reader.offsets[idx]);
				reader.names[idx] = new String(nameBytes[idx]);
			}
			for (int idx = 0; idx < count; idx++)
			{
				in.readFully(reader.sizes[idx]);
			}
			in.close();
			return reader;
		} catch (Exception ex) {
			GameCanvasBase.logPrint("rBHead err");
			ex.printStackTrace();
			try {
				in.close();
			} catch (Exception closeEx) {
			}
		}
		return null;
	}

	public final String[] readStrings(String name, char delim)
	{
		System.out.println(name + " Arr     ok");
		return readStringList(indexOf(name), delim);
	}

	public final byte[][] readTable(String name)
	{
		System.out.println(name + "     Tok");
		return readBitmap(indexOf(name));
	}

	/**
	 * Falls back to GameCanvasBase.loadSpriteData, reading name as a file of its own, when the pack
	 * has no such entry or readBlock fails (it catches its own errors and returns null).
	 */
	public final SpriteData readEntry(String name, int kind) {
		try {
			SpriteData data = readBlock(name, kind, indexOf(name));
			if (data != null)
				return data;
		} catch (Exception ex) {
		}
		return GameCanvasBase.loadSpriteData(name, kind);
	}

	private byte[][] readBitmap(int index) {
		InputStream in = null;
		try {
			in = "QN".getClass().getResourceAsStream("/" + fileName);
			in.skip(headerLength);
			in.skip(readInt(offsets[index], 0));
			// The grid is a 4-byte height, a 4-byte width, then height times width bytes row by
			// row; a 3 by 2 table takes 8 + 6 bytes.
			int height = ((in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8) + (in.read() & 0xFF);
			int width = ((in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8) + (in.read() & 0xFF);
			System.out.println(new StringBuffer("w=").append(width).append(" h=").append(height).toString());
			byte[][] bitmap = new byte[height][width];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					bitmap[row][col] = (byte) in.read();
				}
			}
			in.read();
			in.close();
			return bitmap;
		} catch (Exception ex) {
			GameCanvasBase.showError(	ex, "gMBD");
			ex.printStackTrace();
			try {
				in.close();
			} catch (Exception closeEx) {
			}
		}
		return null;
	}

	private String[] readStringList(int index, char delim) {
		DataInputStream stream = null;
		try {
			StringBuffer buffer = new StringBuffer();
			Vector vector = new Vector();

			InputStream resourceAsStream = "QN".getClass().getResourceAsStream("/" + fileName);
			stream = new DataInputStream(resourceAsStream);
			resourceAsStream.skip(headerLength);
			resourceAsStream.skip(readInt(offsets[index], 0));
			// size counts bytes and each character is a 2-byte big-endian value, so size >> 1
			// characters are read; each delim ends one string.
			int size = readInt(sizes[index], 0);

			for (int k = 0; k < size >> 1; k++) {
				short ch = stream.readShort();
				if ((ch == delim) | (k >= size - 1)) {
					vector.addElement(new String(buffer));
					System.out.println(buffer);
					buffer.delete(0, buffer.capacity());
				} else {
					buffer.append((char)ch);
				}
			}
			String[] result = new String[vector.size()];
			vector.copyInto(result);
			stream.close();

			return result;
		} catch (Exception ex) {
			System.out.println(new StringBuffer("err ").append(index).toString());
			GameCanvasBase.showError(ex, "gTBD");
			ex.printStackTrace();
			try {
				stream.close();
			} catch (Exception closeEx) {
			}
		}
		return null;
	}

	/**
	 * Reads, in order: an unsigned short module count with four unsigned bytes per module; an
	 * unsigned short frame count, where for kind 2 each frame first carries 4-byte collision and
	 * attack rectangles, then a part-count byte and 4 bytes per part; and an unsigned short
	 * animation count, each animation with a length byte and 2 bytes per step. Actor's drawSprite
	 * and advanceFrame read these arrays.
	 */
	private SpriteData readBlock(String name, int kind, int index)
	{
		DataInputStream stream = null;
		try
		{
			SpriteData data = new SpriteData();
			stream = new DataInputStream(data.getClass().getResourceAsStream("/" + fileName));

			stream.skip(headerLength);
			stream.skip(readInt(offsets[index], 0));
			int count = stream.readUnsignedShort();
			data.modules = new short[count * 4];
			for (int j = 0; j < count; j++) {
				data.modules[4*j] = ((short)(stream.readByte() & 0xFF));
				data.modules[4 * j + 1] = ((short)(stream.readByte() & 0xFF));
				data.modules[4 * j + 2] = ((short)(stream.readByte() & 0xFF));
				data.modules[4 * j + 3] = ((short)(stream.readByte() & 0xFF));
			}

			int frameCount = stream.readUnsignedShort();
			data.frames = new byte[frameCount][];
			if (kind == 2) {
				data.collisionRects = new byte[frameCount][];
				data.attackRects = new byte[frameCount][];
			}
			for (int j = 0; j < frameCount; j++) {
				if (kind == 2) {
					data.collisionRects[j] = new byte[4];
					stream.readFully(data.collisionRects[j], 0, 4);
					data.attackRects[j] = new byte[4];
					stream.readFully(data.attackRects[j], 0, 4);
				}
				int len = stream.readUnsignedByte();
				data.frames[j] = new byte[len * 4];
				stream.readFully(data.frames[j], 0, len * 4);
			}
			int animationCount = stream.readUnsignedShort();
			data.animationLengths = new byte[animationCount];
			data.animations = new byte[animationCount][];
			for (int j = 0; j < animationCount; j++) {
				int len = stream.readUnsignedByte();
				data.animationLengths[j] = ((byte)len);
				data.animations[j] = new byte[len * 2];
				stream.readFully(data.animations[j], 0, len * 2);
			}

			stream.close();
			System.out.println(name + "   ok");
			return data;
		}
		catch (Exception ex) {
			System.out.println("*err*" + name);
			ex.printStackTrace();
			try {
				stream.close();
			} catch (Exception closeEx) {
			}
		}
		return null;
	}

	private int indexOf(String name) {
		// The scan starts at an index from randomInt, reset to 0 when a second draw is below 50.
		// For any start inside the array, the forward pass from start and the backward pass from
		// start - 1 together cover every index, so a present name is found. Only with duplicate
		// names can the returned index differ.
		int start = GameCanvasBase.randomInt(0, 0, names.length - 1);
		if (GameCanvasBase.randomInt(0, 0, 99) < 50) {
			start = 0;
		}
		for (int i = start; i < names.length; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		for (int i = start - 1; i >= 0; i--) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		System.out.println("*err*" + name);

		return -1;
	}

	/**
	 * Big-endian: bytes 00 00 01 02 give 258; adding the low byte equals OR-ing it, since the bits
	 * don't overlap.
	 */
	private static int readInt(byte[] bytes, int pos) {
		return ((bytes[pos] & 0xFF) << 24 | (bytes[(pos + 1)] & 0xFF) << 16 | (bytes[(pos + 2)] & 0xFF) << 8) + (bytes[(pos + 3)] & 0xFF);
	}
}
