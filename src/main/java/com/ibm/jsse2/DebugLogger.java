/*
 * Provides optional debug output controlled by one system property that is read once, when the
 * class loads. The static initializer stores the lowercased property value in options, prints a
 * usage text and exits the JVM if that value equals one decoded string, and fills hexDigits.
 * isEnabled matches a component id against options, and getInstance hands out a logger with a
 * fixed prefix only when that match succeeds, returning null otherwise. The static helpers print
 * byte arrays, hex strings and labelled lines, and read boolean system properties.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DebugLogger
{

    private String prefix;
    /**
     * Lowercased copy of the debug property, or null when the property is unset. It is set only in
     * the static initializer.
     */
    private static String options;
    static final PrintStream out = System.out;
    static String tag = decrypt("");
    private static final char hexDigits[];

    /**
     * Terminates the whole JVM with status 0 after printing. The static initializer calls it when
     * options equals the value checked there.
     */
    public static void printUsageAndExit()
    {
        System.out.println();
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println();
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println();
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println();
        System.out.println(decrypt(""));
        System.out.println(decrypt(""));
        System.out.println();
        System.exit(0);
    }

    public static DebugLogger getInstance(String id)
    {
        return getInstance(id, id);
    }

    /**
     * Returns null when the id is not enabled, so callers must null-check the logger before
     * printing. The id decides whether it is enabled, and inPrefix only labels the output.
     */
    public static DebugLogger getInstance(String id, String inPrefix)
    {
        if(isEnabled(id))
        {
            DebugLogger newDebug = new DebugLogger();
            newDebug.prefix = inPrefix;
            return newDebug;
        } else
        {
            return null;
        }
    }

    /**
     * The checks run in order. No property means disabled, and either of two tokens enables
     * everything. A third token with no fourth token after it enables every id except two excluded
     * ones. Otherwise the lowercased id must appear somewhere in options, which is a plain
     * substring test, so a short id can match inside a longer word.
     */
    public static boolean isEnabled(String id)
    {
        if(options == null)
            return false;
        if(options.indexOf(decrypt("")) != -1 || options.indexOf(decrypt("")) != -1)
            return true;
        int pos = options.indexOf(decrypt(""));
        if(pos != -1 && options.indexOf(decrypt(""), pos) == -1 && !id.equals(decrypt("")) && !id.equals(decrypt("")))
            return true;
        return options.indexOf(id.toLowerCase()) != -1;
    }

    static void print(PrintStream s, String msg)
    {
        s.print(msg);
    }

    static void println(PrintStream s, String msg)
    {
        s.println(msg);
    }

    public void println(String s)
    {
        System.out.println(prefix + decrypt("") + s);
    }

    public void print(String s)
    {
        System.out.print(prefix + decrypt("") + s);
    }

    public void println()
    {
        System.out.println(prefix + "");
    }

    public void print()
    {
        System.out.print(prefix + "");
    }

    public static void printlnWithLabel(String label, String s)
    {
        System.out.println(label + decrypt("") + s);
    }

    public static void printWithLabel(String label, String s)
    {
        System.out.print(label + decrypt("") + s);
    }

    /**
     * Prints the bytes as unsigned decimals with a separator between them, so a byte of -1 prints
     * as 255. A null array prints a fixed marker instead.
     */
    static void printBytes(PrintStream s, String label, byte val[])
    {
        s.print(label + decrypt(""));
        if(val == null)
        {
            s.print(decrypt(""));
        } else
        {
            for(int i = 0; i < val.length; i++)
            {
                if(i != 0)
                    s.print(decrypt(""));
                s.print(val[i] & 0xff);
            }

        }
        s.println(decrypt(""));
    }

    static boolean getBooleanProperty(String name, boolean defaultValue)
    {
        // The property is read inside doPrivileged. The anonymous action copies name into key in
        // its instance initializer so that run can use it.
        String val = (String)AccessController.doPrivileged(new PrivilegedAction() {

            private final String key;

            public Object run()
            {
                return System.getProperties().getProperty(key);
            }

            
            {
                key = name;
            }
        }
);
        // An unset property gives the default. Only the two recognised spellings are accepted,
        // compared without regard to case, and any other value throws with the property name in
        // the message.
        if(val == null)
            return defaultValue;
        if(val.equalsIgnoreCase(decrypt("")))
            return false;
        if(val.equalsIgnoreCase(decrypt("")))
            return true;
        throw new RuntimeException(decrypt("") + name + decrypt(""));
    }

    static String toHexString(byte ba[])
    {
        if(ba == null)
            return decrypt("");
        // Each byte becomes two hex digits plus a colon, so three characters per byte is enough
        // capacity. For 0xAB the value is 171, and 171 >>> 4 = 10 and 171 & 0xf = 11 select the
        // two digits, so hexDigits must hold at least 16 characters.
        StringBuffer sb = new StringBuffer(ba.length * 3);
        for(int i = 0; i < ba.length; i++)
        {
            int value = ba[i] & 0xff;
            if(i != 0)
                sb.append(':');
            sb.append(hexDigits[value >>> 4]);
            sb.append(hexDigits[value & 0xf]);
        }

        return sb.toString();
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decrypt(String s)
    {
        char carr[] = s.toCharArray();
        int carr_len = carr.length;
        int i = 0;
        while(i < carr_len)
        {
            switch(i % 5)
            {
            case 0:
                carr[i] ^= 64;
                break;

            case 1:
                carr[i] ^= 17;
                break;

            case 2:
                carr[i] ^= 85;
                break;

            case 3:
                carr[i] ^= 7;
                break;

            default:
                carr[i] ^= 34;
                break;
            }
            i++;
        }

        return new String(carr);
    }

    static 
    {
        // Inside run, the unqualified decrypt call resolves to the anonymous class's own method,
        // so the property name is decoded with that key and not with the outer one.
        options = (String)AccessController.doPrivileged(new PrivilegedAction() {

            public Object run()
            {
                return System.getProperties().getProperty(decrypt(""));
            }

            private String decrypt(String s)
            {
                char carr[] = s.toCharArray();
                int carr_len = carr.length;
                int i = 0;
                while(i < carr_len)
                {
                    switch(i % 5)
                    {
                    case 0:
                        carr[i] ^= 65;
                        break;

                    case 1:
                        carr[i] ^= 78;
                        break;

                    case 2:
                        carr[i] ^= 15;
                        break;

                    case 3:
                        carr[i] ^= 8;
                        break;

                    default:
                        carr[i] ^= 54;
                        break;
                    }
                    i++;
                }

                return new String(carr);
            }

        }
);
        if(options != null)
        {
            // Lowercasing here lets isEnabled compare options against lowercased ids.
            options = options.toLowerCase();
            if(options.equals(decrypt("")))
                printUsageAndExit();
        }
        hexDigits = decrypt("").toCharArray();
    }
}
