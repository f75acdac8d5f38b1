/*
 * Class loader that defines classes from the test.ca.pelvirex.java.javassist package itself and
 * delegates all other names to its parent, printing each requested name to standard output. For
 * java.io.InputStream it also rereads the class bytes, passes them through a
 * StreamDebugClassFileTransformer and tries to define the result here, keeping the parent's class
 * if that fails. Both paths read bytes through loadClassData. A separate group of private helpers
 * define classes with a lazily built default protection domain, a source location string and
 * signer certificates, and retry failed definitions through the sun.misc class file transformers.
 */
package test.ca.pelvirex.java.javassist;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import sun.misc.ClassFileTransformer;

public class CustomClassLoader extends ClassLoader
{
    public CustomClassLoader(ClassLoader parent)
    {
        super(parent);
    }

    /**
     * Reads the bytes, defines them in this loader and links them; a missing or unreadable
     * resource becomes a ClassNotFoundException carrying the IOException as cause.
     */
    private Class<?> getClass(String name) throws ClassNotFoundException
    {
        byte[] b = null;
        try {
            b = loadClassData(name);
            Class<?> c = defineClass(name, b, 0, b.length);
            resolveClass(c);
            return c;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        System.out.println("loading class '" + name + "'");
        // Classes from this package are defined here rather than by the parent, so the classes
        // they reference are also requested through this method.
        if (name.startsWith("test.ca.pelvirex.java.javassist."))
        {
            // Checking findLoadedClass first matters because defining the same name twice in one
            // loader throws LinkageError.
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : getClass(name);
        }
        // The parent's class is fetched first so that a usable class is returned even when the
        // redefinition below fails.
        Class<?> clazz = super.loadClass(name);
        if (name.equals("java.io.InputStream"))
        {
            System.out.println("input stream");
            try
            {
                byte[] classData = loadClassData(name);
                // The transformer receives this loader, the dotted name, the parent's class, no
                // protection domain and the unmodified bytes.
                byte[] modifiedClassData = new StreamDebugClassFileTransformer().transform(this, name, clazz, null, classData);
                clazz = defineClass(name, modifiedClassData, 0, modifiedClassData.length);
            }
            catch(Exception e)
            {
                // Any failure in reading, transforming or defining is only printed, and the
                // parent's class is returned unchanged.
                System.err.println("Error redefining: " + name);
                e.printStackTrace();
            }
        }
        return clazz;
    }

    /**
     * Defines a class using a shared default protection domain, falling back to the
     * registered class file transformers when the bytes are not a valid class.
     */
    private Class overrideDefineClass(String name, byte[] b, int off, int len, ProtectionDomain protectionDomain, boolean verify)
            throws ClassFormatError
    {
        if (protectionDomain == null)
        {
            protectionDomain = overrideGetDefaultDomain();
        }
        Class c = null;
        // Null when the domain has no code source or no location, which always holds for the
        // default domain because its CodeSource is built with a null location.
        String source = overrideDefineClassSourceLocation(protectionDomain);
        try {
            c = defineClass1(name, b, off, len, protectionDomain, source, verify);
        } catch (ClassFormatError cfe) {
            // A format error is not final here: the transformers get a chance to produce definable
            // bytes first.
            c = overrideDefineTransformedClass(name, b, off, len, protectionDomain, cfe, source, verify);
        }
        overridePostDefineClass(c, protectionDomain);
        return c;
    }

    private native Class defineClass1(String name, byte[] b, int off, int len, ProtectionDomain pd, String source, boolean verify);

    private Class callDefineClass1(String name, byte[] b, int off, int len, ProtectionDomain pd, String source, boolean verify)
    {
        try
        {
            // Looks up ClassLoader's private six-argument defineClass1 by reflection and opens it
            // with setAccessible so it can be invoked on this loader; any lookup or call failure
            // is rethrown as a RuntimeException.
            Method toCall = ClassLoader.class.getDeclaredMethod("defineClass1", String.class, byte[].class, int.class, int.class, ProtectionDomain.class, String.class);
            toCall.setAccessible(true);
            return (Class) toCall.invoke(this, name, b, off, len, pd, source);
        }
        catch(Exception e)
        {
           throw new RuntimeException("Error voodooing voodoo", e);
        }
    }

    private void overridePostDefineClass(Class c, ProtectionDomain protectionDomain)
    {
        // Either the code source or its certificate array may be null, and in both cases no
        // signers are set.
        if (protectionDomain.getCodeSource() != null)
        {
            Certificate[] certs = protectionDomain.getCodeSource().getCertificates();
            if (certs != null)
                setSigners(c, certs);
        }
    }

    private Class overrideDefineTransformedClass(String name, byte[] b, int off, int len, ProtectionDomain protectionDomain,
                                         ClassFormatError cfe, String source, boolean verify)
            throws ClassFormatError {
        Object[] transformers = ClassFileTransformer.getTransformers();
        Class c = null;

        // Transformers are tried in array order and the first whose output defines successfully
        // ends the loop; a null array means none are tried.
        for (int i = 0; (transformers != null) && (i < transformers.length); i++) {
            try {
                byte[] tb = ((ClassFileTransformer) transformers[i]).transform(b, off, len);
                c = callDefineClass1(name, tb, 0, tb.length, protectionDomain, source, verify);
                // if we got here, we have a transformed class, so we need go no
                // further.
                break;
            } catch (ClassFormatError cfe2) {
                // try the next transformer
            }
        }
        // With no successful transformer, the original ClassFormatError is rethrown so the caller
        // sees the first failure.
        if (c == null)
            throw cfe;
        return c;
    }

    private String overrideDefineClassSourceLocation(ProtectionDomain protectionDomain) {
        CodeSource cs = protectionDomain.getCodeSource();
        String source = null;
        if (cs != null && cs.getLocation() != null) {
            source = cs.getLocation().toString();
        }
        return source;
    }

    /**
     * Synchronized so that concurrent first calls build just one domain; every later call returns
     * that same instance.
     */
    private synchronized ProtectionDomain overrideGetDefaultDomain() {
        if (defaultDomain == null) {
            CodeSource cs = new CodeSource(null, (Certificate[]) null);
            this.defaultDomain = new ProtectionDomain(cs, null, CustomClassLoader.this, null);
        }
        return defaultDomain;
    }

    /**
     * Lazily created by overrideGetDefaultDomain and shared by every class defined without its own
     * domain.
     */
    private ProtectionDomain defaultDomain;

    private byte[] loadClassData(String name) throws IOException
    {
        // For example "test.ca.pelvirex.java.javassist.Foo" becomes the resource
        // "test/ca/pelvirex/java/javassist/Foo.class".
        String fn = name.replace(".", "/") + ".class";
        // This is Object.getClass(), not the private getClass(String), so the lookup goes through
        // the loader that loaded CustomClassLoader rather than this one.
        InputStream stream = getClass().getClassLoader().getResourceAsStream(fn);
        if (stream == null) throw new FileNotFoundException(fn);
        // The buffer is sized from available(); readFully then needs exactly that many bytes and
        // throws EOFException if the stream ends sooner.
        int size = stream.available();
        byte buff[] = new byte[size];
        DataInputStream in = new DataInputStream(stream);
        in.readFully(buff);
        in.close();
        return buff;
    }
}
