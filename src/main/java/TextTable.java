/*
 * Loads a string table from a resource holding an int count followed by that many modified-UTF-8
 * strings, keeping it in the static texts array. getText looks strings up by index with a
 * placeholder for indexes past the end, and formatText fills "%U" tokens in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextTable {
	public static TextTable instance = null;
	public static String texts[] = null;

	public static int loadTexts(String fileName) throws Exception {
		instance = new TextTable();
		DataInputStream dataInputStream = null;
		InputStream ins = null;
		texts = null;

		ins = instance.getClass().getResourceAsStream(fileName);
		dataInputStream = new DataInputStream(ins);
		texts = new String[dataInputStream.readInt()];

		for (int i = 0; i < texts.length; i++) {
			texts[i] = dataInputStream.readUTF();
		}
		dataInputStream.close();
		return texts.length;
	}

	public static String getText(int index) {
		// Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
		if (index < texts.length) {
			return texts[index];
		}
		return "No text: " + index;
	}

	/**
	 * Each argument replaces the next remaining "%U": "Hi %U, %U" with ["A","B"] gives "Hi A, B";
	 * surplus tokens stay and surplus arguments are ignored.
	 */
	public static String formatText(int index, String args[]) {
		String text = getText(index);
		if (args.length == 1) {
			text = replaceFirst(text, "%U", args[0]);
		} else {
			for (int i = 0; i < args.length; i++) {
				text = replaceFirst(text, "%U", args[i]);
			}
		}
		return text;
	}

	public static String replaceFirst(String input, String token, String replacement) {
		// If the inserted text itself contains "%U", a later call replaces that token first.
		int idx = input.indexOf(token);
		if (idx != -1) {
			return input.substring(0, idx) + replacement
					+ input.substring(idx + token.length());
		} else {
			return input;
		}
	}

}
