/*
 * Manual check program that opens build.xml in the working directory, never closes it, sleeps,
 * then tries one read. The exit code reports the result: 0 when the read throws IOException, -2
 * when it succeeds, -1 for any other error.
 */
package test.ca.pelvirex.java.javassist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DanglingStreamCulprit
{
    public static void main(String[] args)
    {
        try
        {
            InputStream in = new FileInputStream(new File("build.xml"));
            System.out.println("Waiting 20s to simulate unclosed stream.  Should be automatically closed.");
            Thread.sleep(40000);
            try
            {
                in.read();
                System.err.println("Failed. Should have been automatically closed.");
                System.exit(-2);
            }
            catch (IOException e)
            {
                System.out.println("Success.  Automatically closed.");
                System.exit(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
