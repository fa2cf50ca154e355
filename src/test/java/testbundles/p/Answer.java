package testbundles.p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Exported by a test bundle: the answer is read from the bundle's jar.
 */
public class Answer {

	public static String get() throws IOException {
		return new BufferedReader(new InputStreamReader(Answer.class.getResourceAsStream("answer.txt"))).readLine();
	}

}
