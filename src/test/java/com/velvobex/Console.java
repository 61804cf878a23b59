package com.velvobex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps what the process prints (the server's log, what each player is shown, what the Discord
 * stand-in shows of the bots), still printing it.
 */
public final class Console {
    private static final StringBuffer PRINTED = new StringBuffer();

    private Console() {
    }

    public static void capture() {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                PRINTED.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8);
    }

    /** Where the printed text ends now: a check given this mark looks only at what is printed after it. */
    public static int mark() {
        return PRINTED.length();
    }

    /** Waits up to ten seconds for the text to be printed after the mark. */
    public static void await(int mark, String text) throws InterruptedException {
        awaitMatch(mark, Pattern.compile(Pattern.quote(text)));
    }

    /** Waits up to ten seconds for a match after the mark, and returns its first group (or all of it). */
    public static String awaitMatch(int mark, Pattern pattern) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Matcher matcher = pattern.matcher(PRINTED);
            if (matcher.find(mark)) {
                return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
            }
            Thread.sleep(100);
        }
        return fail("Not printed: " + pattern);
    }

    /** How often the text has been printed after the mark. */
    public static int count(int mark, String text) {
        return PRINTED.substring(mark).split(Pattern.quote(text), -1).length - 1;
    }
}
