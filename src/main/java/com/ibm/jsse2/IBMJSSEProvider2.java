/*
 * Registers this JSSE provider with the Java security framework. The constructor passes a name,
 * version 1.42 and an info string to Provider, then stores eight key-value entries inside a
 * privileged block. Every string it uses comes from one of two private decodeString helpers, which
 * XOR each character with one of five constants picked by its index. The anonymous action has its
 * own helper with different constants. The static debug logger is created when the class loads,
 * and the constructor prints a line only when that logger exists and its category is enabled.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class IBMJSSEProvider2 extends Provider {

    static final long serialVersionUID = -7704267969561265640L;

    static final DebugLogger debug = DebugLogger.getInstance(decodeString(""));

    public static synchronized void install() {
    }

    private static String providerInfo = decodeString("");

    public IBMJSSEProvider2() {
        super(decodeString(""), 1.42, providerInfo);

        // The puts run inside doPrivileged so that Provider's permission check for adding entries
        // is made against this provider's own code, not against less privileged callers further up
        // the stack.
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {

                    put(decodeString(""), decodeString(""));

                    put(decodeString(""), decodeString(""));

                    put(decodeString(""), decodeString(""));

                    put(decodeString(""), decodeString(""));

                    put(decodeString(""), decodeString(""));

                    put(decodeString(""), decodeString(""));

                    put(decodeString(""), decodeString(""));

                    put(decodeString(""), decodeString(""));

                    return null;
                }

                private static String decodeString(String str) {
                    char[] chars = str.toCharArray();
                    // The j flag makes the loop alternate between bound checks and character
                    // steps. It starts at 0 only for a one-character array, so that character is
                    // processed on the first pass, while an empty array breaks at once.
                    for (int i = 0, j = chars.length != 1 ? 1 : 0;;) {

                        if (j != 0) {
                            if (i >= chars.length) {
                                break;
                            }
                            j = 0;
                            continue;
                        }
                        char c = chars[i];
                        int k;
                        // The constants repeat every five characters, so index 7 takes the case 2
                        // value, 44.
                        switch (i % 5) {
                        case 0:
                            k = 34;
                            break;

                        case 1:
                            k = 7;
                            break;

                        case 2:
                            k = 44;
                            break;

                        case 3:
                            k = 92;
                            break;

                        default:
                            k = 83;
                        }
                        chars[i] = (char) (c ^ k);
                        i++;
                        if (chars.length != 0) {
                            j = 1;
                        }
                    }
                    return new String(chars);
                }
            });
        if ((debug != null) && (DebugLogger.isEnabled(decodeString("")))) {
            System.out.println(decodeString(""));
        }
    }

    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0, j = chars.length != 1 ? 1 : 0;;) {

            if (j != 0) {
                if (i >= chars.length) {
                    break;
                }
                j = 0;
                continue;
            }
            char c = chars[i];
            int k;
            switch (i % 5) {
            case 0:
                k = 112;
                break;

            case 1:
                k = 110;
                break;

            case 2:
                k = 69;
                break;

            case 3:
                k = 37;
                break;

            default:
                k = 77;
            }
            chars[i] = (char) (c ^ k);
            i++;
            if (chars.length != 0) {
                j = 1;
            }
        }
        return new String(chars);
    }
}
