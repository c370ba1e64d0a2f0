package kr.go.galrovel.patternlock;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Turns a pattern into the text that is stored in its place: the SHA-1 of the cell numbers
 * (row * 3 + column, in drawing order), in lower-case hex.
 */
public class PatternHasher {

	public static String patternToSha1(List<PatternView.Cell> pattern) {
		if (pattern == null) {
			return null;
		}
		byte[] bytes = new byte[pattern.size()];
		for (int i = 0; i < pattern.size(); i++) {
			PatternView.Cell cell = pattern.get(i);
			bytes[i] = (byte) (cell.getRow() * PatternView.SIZE + cell.getColumn());
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
