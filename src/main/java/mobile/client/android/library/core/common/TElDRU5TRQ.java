/*
 * When the class initializes, loads the first of three native libraries that loads successfully.
 * It then exposes three native string methods through named and single-letter wrappers, which only
 * work once a library providing them has been loaded.
 */
package mobile.client.android.library.core.common;

/**
 * 필요로 하는 Native Library를 Load 한다
 */
public class TElDRU5TRQ {
	private static final String [] libraryNames = new String [] { "MCore", "Morpheus", "AbleMobile" };

	static {
		// 첫 번째로 로드에 성공한 라이브러리에서 멈춘다
		for (int i = 0; i < libraryNames.length; i++) {
			try {
				// On failure the stack trace is printed and the next name is tried. After a
				// success the break stops the loop, so at most one library is loaded.
				System.loadLibrary(libraryNames[i]);
			} catch (Throwable th) {
				th.printStackTrace();
				continue;
			}

			break;
		}
	}

	public static native String aW5kZXhz();
	public static native String bWQ1();
	public static native String c2hz();

	/**
	 * The wrapper order differs from the declaration order: first maps to c2hz, second to aW5kZXhz
	 * and third to bWQ1.
	 */
	public static String getFirstToken() {
		return TElDRU5TRQ.c2hz();
	}

	public static String getSecondToken() {
		return TElDRU5TRQ.aW5kZXhz();
	}

	public static String getThirdToken() {
		return TElDRU5TRQ.bWQ1();
	}

	public static String a() {
		return getFirstToken();
	}

	public static String b() {
		return getSecondToken();
	}

	public static String c() {
		return getThirdToken();
	}
}
