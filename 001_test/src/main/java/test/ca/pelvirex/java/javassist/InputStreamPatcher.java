/*
 * Command-line entry point whose body is empty, so running it returns at once.
 */
package test.ca.pelvirex.java.javassist;

public class InputStreamPatcher
{
    public static void main(String[] args)
    {
    }
}
