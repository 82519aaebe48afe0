/*
 * Reads a whole stream into one string, line by line, using the platform default charset.
 */
package com.selmetec.billing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReader
{

    public static String readStream(InputStream inputStream)
    {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        StringBuilder buffer = new StringBuilder();

        try
        {
            while ((line = bufferedReader.readLine()) != null)
            {
                // Each line gets "\n", so "a\r\nb" becomes "a\nb\n" and any non-empty result ends
                // with a newline.
                buffer.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            // On a read error the text read so far is returned; the reader, and with it the
            // stream, is closed in either case.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bufferedReader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return buffer.toString();
    }
}
