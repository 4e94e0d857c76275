// Stand-in for the platform's hex dump encoder used by the debug output: offset, sixteen hex bytes, printable characters per line.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HexDumpEncoder
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException
    {
        encodeBuffer(new ByteArrayInputStream(buf), out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException
    {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = readLine(in, line)) > 0)
        {
            StringBuilder sb = new StringBuilder(80);
            hex(sb, offset >>> 8);
            hex(sb, offset);
            sb.append(": ");
            for (int i = 0; i < 16; i++)
            {
                if (i == 8)
                {
                    sb.append("  ");
                }
                if (i < n)
                {
                    hex(sb, line[i]);
                    sb.append(' ');
                }
                else
                {
                    sb.append("   ");
                }
            }
            sb.append(' ');
            for (int i = 0; i < n; i++)
            {
                int c = line[i] & 0xff;
                sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
            }
            sb.append(System.lineSeparator());
            out.write(sb.toString().getBytes("ISO-8859-1"));
            offset += n;
        }
    }

    private static int readLine(InputStream in, byte[] line) throws IOException
    {
        int n = 0;
        while (n < line.length)
        {
            int r = in.read(line, n, line.length - n);
            if (r < 0)
            {
                break;
            }
            n += r;
        }
        return n;
    }

    private static void hex(StringBuilder sb, int b)
    {
        sb.append(HEX[(b >>> 4) & 0xf]).append(HEX[b & 0xf]);
    }
}
