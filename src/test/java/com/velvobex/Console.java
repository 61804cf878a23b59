package com.velvobex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Keeps what the server prints (its log and what each player is shown), still printing it. */
public final class Console {
    private static final StringBuffer PRINTED = new StringBuffer();

    private Console() {
    }

    public static void capture() {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                PRINTED.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** Waits up to ten seconds for the text to be printed. */
    public static void await(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (PRINTED.indexOf(text) >= 0) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Not printed: " + text);
    }
}
