/*
 * Gives access to named resources, reading each first as an ordinary classpath resource and
 * otherwise from one packed archive whose index load() must read first. readIndex parses the
 * archive header into the static names, entries and dataStart fields, which hasResource and
 * readResource then search by case-insensitive name. loadImage, getBytes and exists are static
 * entry points that strip a leading slash where needed and delegate to a fresh instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {

	public static String resourcePath = null;
	/**
	 * Per entry, [0] is the data offset counted from dataStart and [1] is the byte length.
	 */
	public static int[][] entries;
	public static String names[];
	/**
	 * Byte size of the header plus the whole index, so entry offsets become absolute stream
	 * positions; one entry named "a.png" gives 5+2+1+5+4+4 = 21.
	 */
	private static int dataStart = 0;
	public static boolean indexLoaded = false;
	/**
	 * These two record where the most recent archive read took place.
	 */
	public static int currentLength = -1;
	public static int currentOffset = -1;

	public ResourceLoader() {
	}

	public static void load(String resourcesPath) {
		resourcePath = resourcesPath;
		(new ResourceLoader()).readIndex();
	}

	/**
	 * Layout: 5 skipped bytes, an unsigned short count, then per entry a length byte, that many
	 * name bytes, and two ints. Any exception is swallowed and leaves indexLoaded false.
	 */
	private void readIndex() {
		try {
			DataInputStream strm = new DataInputStream(this.getClass()
					.getResourceAsStream(resourcePath));
			strm.read(new byte[5], 0, 5);
			dataStart = 5;
			int size = 0;
			size = strm.readUnsignedShort();
			dataStart += 2;

			names = new String[size];
			entries = new int[size][2];
			for (int i = 0; i < size; i++) {
				int strLength = strm.readUnsignedByte();
				dataStart++;
				byte[] strChars = new byte[strLength];
				// names are stored with every byte inverted (255 - b)
				for (int c = 0; c < strLength; c++) {
					strChars[c] = (byte) (255 - strm.readUnsignedByte());
					dataStart++;
				}
				names[i] = new String(strChars);
				int index = 0;
				index = strm.readInt();
				dataStart += 4;
				entries[i][0] = index;
				index = strm.readInt();
				dataStart += 4;
				entries[i][1] = index;
			}
			strm.close();
			indexLoaded = true;
		} catch (Exception e) {

		}
	}

	/**
	 * Any failure of both paths is rethrown as a bare IOException.
	 */
	public synchronized static Image loadImage(String name) throws IOException {
		Image result = null;
		try {
			result = Image.createImage(name);
		} catch (Exception e) {
			try {
				if (name.trim().charAt(0) == '/') {
					name = name.trim().substring(1);
				}
				byte[] bytes = (new ResourceLoader()).readResource(name);
				result = Image.createImage(bytes, 0, bytes.length);
			} catch (Exception ex) {
				throw new IOException();
			}
		}

		return result;
	}

	/**
	 * Returns null instead of throwing, including for an empty name, where charAt(0) throws.
	 */
	public static byte[] getBytes(String resName) {
		try {
			if (resName.trim().charAt(0) == '/') {
				resName = resName.trim().substring(1);
			}
			return (new ResourceLoader()).readResource(resName);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean exists(String resName) {
		return (new ResourceLoader()).hasResource(resName);
	}

	/**
	 * Only the index lookup uses the slash-stripped name; the classpath check uses the name as
	 * given, and an empty name throws.
	 */
	private synchronized boolean hasResource(String name) {
		String orgName = name;
		if (name.trim().charAt(0) == '/') {
			name = name.trim().substring(1);
		}
		try {
			// A missing resource yields a null stream, so close() throws and control falls through
			// to the index search.
			this.getClass().getResourceAsStream(orgName).close();
			return true;
		} catch (Exception e) {

		}
		int idx = -1;
		for (int i = 0; i < names.length; i++) {
			if (names[i].toLowerCase().equals(name.toLowerCase())) {
				idx = i;
				break;
			}
		}
		if (idx > -1)
			return true;
		return false;
	}

	/**
	 * The name is not stripped here, so archive lookups rely on callers removing a leading slash.
	 */
	public synchronized byte[] readResource(String name) throws IOException {
		InputStream ins = null;
		try {
			ins = this.getClass().getResourceAsStream(name);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			// A missing classpath resource makes this read throw NullPointerException, which sends
			// control to the archive fallback.
			while ((c = ins.read()) > -1) {
				b.write(c);
			}
			ins.close();
			byte[] results = b.toByteArray();
			b.close();
			return results;
		} catch (Exception e) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception ex) {
			}
			byte[] buffer = null;

			// fall back to the packed archive
			DataInputStream strm = new DataInputStream(this.getClass()
					.getResourceAsStream(resourcePath));
			if (strm != null) {
				int idx = -1;
				for (int i = 0; i < names.length; i++) {
					if (names[i].toLowerCase().equals(name.toLowerCase())) {
						idx = i;
						break;
					}
				}
				if (idx > -1) {
					int len = entries[idx][1];
					int idx0 = entries[idx][0] + dataStart;
					currentLength = len;
					currentOffset = idx0;
					strm.skipBytes(idx0); // skip alone may stop short on a compressed jar stream
					buffer = new byte[len];
					for (int l = 0; l < len; l++) {
						// The data is inverted the same way as the names.
						buffer[l] = (byte) (255 - strm.readUnsignedByte());
					}
					strm.close();
					return buffer;
				}

				strm.close();
				buffer = null;
				return null;
			}

		}
		// Reached only when the archive stream itself is null.
		throw new IOException();
	}

}
