/*
 * Instrumenting loader whose constructor registers a StreamDebugClassFileTransformer for
 * InputStream before any class can be loaded.
 */
package test.ca.pelvirex.java.javassist;

import java.io.InputStream;

public class StreamDebugClassLoader extends InstrumentingClassloader
{
    public StreamDebugClassLoader(ClassLoader parent)
    {
        super(parent);
        addTransformerByClass(InputStream.class, new StreamDebugClassFileTransformer());
    }
}
