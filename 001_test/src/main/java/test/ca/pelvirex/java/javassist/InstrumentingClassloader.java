/*
 * Class loader that first obtains every class from its parent, then, if transformers are
 * registered for that Class object, rereads its bytes, runs them through the transformers in
 * registration order and defines the result in this loader. Transformed classes are cached by
 * name, and loadClass consults that cache before anything else. Transformers therefore have to be
 * registered, keyed by the Class the parent returns, before that class is first requested, since
 * later registrations are never applied to a cached class.
 */
package test.ca.pelvirex.java.javassist;

import ca.pelvirex.java.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstrumentingClassloader extends ClassLoader
{
    /**
     * Only transformed classes are stored here; untransformed ones are fetched from the parent on
     * every call.
     */
    private Map<String, Class<?>> classCache;
    /**
     * Maps a parent-loaded class to its transformers, kept in the order they were added.
     */
    private Map<Class<?>, List<ClassFileTransformer>> transformersByClass;
    {
        classCache = new HashMap<String, Class<?>>();
        transformersByClass = new HashMap<Class<?>, List<ClassFileTransformer>>();
    }

    public InstrumentingClassloader()
    {
        super();
    }

    public InstrumentingClassloader(ClassLoader wrapped)
    {
        super(wrapped);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        // A cached name returns immediately, so a class is transformed at most once per loader.
        if (classCache.containsKey(name)) return classCache.get(name);
        // With the no-argument constructor the parent is the system class loader.
        Class<?> clazz = this.getParent().loadClass(name);

        if (transformersByClass.containsKey(clazz))
        {
            clazz = doLoadClass(name, transformersByClass.get(clazz));
            classCache.put(name, clazz);
        }
        return clazz;
    }

    public void addTransformerByClass(Class<?> transformedClass, ClassFileTransformer transformer)
    {
        // Creates the list on first registration for a class; repeated registrations of the same
        // transformer are kept as duplicates and run twice.
        List<ClassFileTransformer> transformers = transformersByClass.get(transformedClass);
        if (transformers == null)
        {
            transformers = new ArrayList<>();
            transformersByClass.put(transformedClass, transformers);
        }
        transformers.add(transformer);
    }

    protected boolean shouldInstrument(Class<?> curr)
    {
        return transformersByClass.containsKey(curr);
    }

    private Class<?> doLoadClass(String name, List<ClassFileTransformer> transformers) throws ClassNotFoundException
    {
        String internalName = name.replace('.', '/') + ".class";
        // The resource is looked up through this loader, which asks the parent first.
        InputStream is = getResourceAsStream(internalName);
        if (is == null) throw new ClassNotFoundException(name);
        try
        {
            // Load original byte code
            byte[] bytes = IOUtil.copyToBytes(is);
            String slashName = name.replace('.', '/');

            for(ClassFileTransformer cft : transformers)
            {
                try
                {
                    // Each transformer gets the previous transformer's output, the slash-separated
                    // name (for example "java/io/InputStream") and null for the redefined class
                    // and protection domain.
                    bytes = cft.transform(this, slashName, null, null, bytes);
                }
                catch(IllegalClassFormatException e)
                {
                    // A transformer's IllegalClassFormatException aborts the load as an unchecked
                    // exception naming both the class and the transformer.
                    throw new RuntimeException("Error transforming: " + name + " with: " + cft.getClass().getName(), e);
                }
            }

            Class<?> cls = defineClass(name, bytes, 0, bytes.length);

            // Packages are defined from the name prefix, for example "a.b.C" gives "a.b"; a name
            // with no dot is in the default package and gets none.
            if (cls.getPackage() == null) {
                int packageSeparator = name.lastIndexOf('.');
                if (packageSeparator != -1) {
                    // Define package
                    String packageName = name.substring(0, packageSeparator);
                    definePackage(packageName, null, null, null, null, null, null, null);
                }
            }
            classCache.put(name, cls);
            return cls;
        }
        catch (IOException ex)
        {
            // Failure to read the resource is reported as ClassNotFoundException with the
            // IOException as cause.
            throw new ClassNotFoundException("Cannot load resource for class [" + name + "]", ex);
        }
    }
}
