/*
 * Describes a Java method as an argument specification. Introspection turns each parameter, with
 * its annotations and generic type text, into an Argument, and records the return argument,
 * declared exceptions and declaring class. create() builds instances through ReflectionCache,
 * using the subclass named in its string when that class loads and this class otherwise. invoke()
 * fills the parameters from an ArgumentContext and calls the wrapped Method. getSignature and
 * createSignature render name(type,...) strings from the argument types, with four primitive types
 * boxed.
 */
package ca.pelvirex.java.spec;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.Optional;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

@MapTo.XMLMapTo("method")
public class MethodSpecification extends ArgumentSpecification {

	private static final Logger log = Logger.getLogger(MethodSpecification.class);

	/**
	 * Resolved on the first create() call and reused afterwards. The fallback is cached too, so
	 * later calls don't retry Class.forName.
	 */
	private static Class<?> specClass;

	/**
	 * transient keeps the reflective Method out of Java serialization; the name-and-description
	 * constructor leaves it null.
	 */
	@XMLIgnore
	public transient Method method;

	public static MethodSpecification create(Method inMethod)	{

		if(specClass == null)
			try {

				specClass = Class.forName("org.pelvirex.security.spec.SecureMethodSpecification");

			} catch (ClassNotFoundException e) {

				specClass = MethodSpecification.class;

			}

		try {

			return (MethodSpecification) ReflectionCache.getCache(specClass).construct(
					new Class<?>[] {Method.class}, new Object[] {inMethod}, true);

		} catch (InstantiationException e) {

			throw new RuntimeException("Critical error creating class: " + specClass.getName(), e);

		}

	}

	@XMLIgnore
	private transient final List<String> argStrs = new ArrayList<String>();

	@XMLNodeType("attribute")
	@GetMethod("getSignature")
	private String signature;

	@GetMethod("inClass")
	private Class<?> inClass = null;

	private Argument returnArgument = null;
	/**
	 * Empty until introspection, so a spec built by name reports no exceptions.
	 */
	private Class<? extends Throwable>[] exceptionTypes = new Class[0];

	protected MethodSpecification()	{

		super();

	}

	public MethodSpecification(String name, String desc)	{

		super(name, desc);

	}

	//Needed for secure method spec override
	protected MethodSpecification(Method inMethod) throws SpecificationException	{

		// The name comes from the method; the description is the @Description value, or null when
		// that annotation is absent.
		super(inMethod.getName(), inMethod.isAnnotationPresent(Description.class)?inMethod.getAnnotation(Description.class).value():null);

		this.method = inMethod;
		introspectMethodSpec();

	}

	public Argument getReturnArgument()	{ return this.returnArgument; }
	public boolean hasReturnValue()		{ return this.returnArgument != null; }

	public Class<? extends Throwable>[] getExceptionTypes()	{
		return this.exceptionTypes;
	}

	/**
	 * Read live from method, unlike getDeclaringClass, which returns the field that is set only
	 * during introspection.
	 */
	public Class<?> inClass()	{

		return this.method != null?this.method.getDeclaringClass():null;

	}

	protected void introspectMethodSpec() throws SpecificationException	{

		if(method == null)		return;

		//Method Dec Format:
		//Modifiers <T-Args> ReturnType Name (TypeArgSlices) [throws Ex1, Ex2, ExN]
		String sig = method.toString();
		try	{

			sig = method.toGenericString();

		}
		catch (Throwable e)	{

			log.warn("Error during generic string introspect", e);

		}

		int startPos = sig.indexOf("(");
		int endPos = sig.indexOf(")");

		String retGen = null;

		// For public java.util.List<java.lang.String> foo(int), the text before "(" minus its last
		// word is public java.util.List<java.lang.String>, and retGen becomes <java.lang.String>.
		// With no "<" in that text, retGen stays null.
		String rett = sig.substring(0, startPos);
		rett = rett.substring(0, rett.lastIndexOf(" "));
		int pos = rett.indexOf("<");
		if(pos>-1)	retGen = rett.substring(pos);

		// The parameter text is split on the commas between parameters, so genericArgs[i] is the
		// string for parameter i. Type arguments are joined with ", " and are not split.
		sig = sig.substring(startPos + 1, endPos);
		// For example, int,java.util.Map<java.lang.String, java.lang.Integer> splits into two
		// entries. With no parameters the result is one empty string, which the loop never reads
		// because it runs zero times.
		String genericArgs[] =  sig.split(",(?! )");

		Class<?>[] paramClasses = method.getParameterTypes();

		Annotation paraAnnotation[][] = method.getParameterAnnotations();
		// Throws SpecificationException when the count of annotation arrays differs from the
		// parameter count.
		if(paraAnnotation.length != paramClasses.length)
				throw new SpecificationException("Malformed method declaration: " +
						method.getDeclaringClass().getName() + "." + method.getName() + "\n" +
						"All parameters must have atleast a Description annotation");

		for(int i=0; i<paraAnnotation.length; i++)	{

			//Handle parameter annotations
			Annotation[] currParamAnnotations = paraAnnotation[i];
			//Defaults
			String name = null;
			String description = null;
			// A parameter is optional unless @Optional(false) or @Required(true) says otherwise;
			// if several of these are present, the last one read wins.
			boolean optional = true;

			for(int j=0; j<currParamAnnotations.length; j++)	{

				Annotation curr = currParamAnnotations[j];

				if(curr instanceof Description)
					description = ((Description) curr).value();
				else if (curr instanceof Markup.ParamName)
					name = ((Markup.ParamName) curr).value();
				else if(curr instanceof Optional)
					optional = ((Optional) curr).value();
				else if (curr instanceof Required)
					optional = !((Required) curr).value();
				else log.warn("Unrecognized annotation: " + curr.getClass().getName() + "\n" +
						"for param: " + j + " of method: " +
						method.getDeclaringClass().getName() + "." + method.getName() + "\n" +
						"passthru annotations not yet supported.");

			}

			if(name == null)	name = "param" + i;
			// The positional name param<i> is always passed as the second name, alongside any
			// @ParamName value.
			Argument arg = createArgByType(new String[] {name, "param" + i},
					description, paramClasses[i], genericArgs[i]);

			if(optional)	arg.setIsOptional();

			this.addArg(arg);

		}

		//Ret
		Class<?> retClass = method.getReturnType();
		// Methods returning void leave returnArgument null, so hasReturnValue reports false.
		if(retClass != null && !retClass.equals(void.class))	{

			String retDesc = null;

			if(method.isAnnotationPresent(Markup.ReturnDescription.class))
				retDesc = method.getAnnotation(Markup.ReturnDescription.class).value();

			this.returnArgument = createArgByType(new String[] {"return"}, retDesc, retClass, retGen);

		}

		//Throws
		this.exceptionTypes = (Class[]) method.getExceptionTypes();

		this.inClass = this.method.getDeclaringClass();

		log.debug("Introspected method: " + this);

	}

	/**
	 * Replaces any introspected return argument with one of the given type and no generic text.
	 */
	public Argument specReturnArgument(Class<?> type)	{

		this.returnArgument = createArgByType(new String[] {"return"}, "returns", type, null);
		return this.returnArgument;

	}

	public Object invoke(Object on, ArgumentContext ctx) throws IllegalArgumentException, IllegalAccessException, Throwable	{

		// invoke takes the values positionally, so they must follow the order in which the
		// arguments were added; introspection makes that the parameter order.
		Object vals[] = getArgumentValues(ctx);

		if(log.isDebugEnabled())	{

			String actualSig = method.getName() + "(";
			for(int i=0; i<vals.length; i++)	{

				Object curr = vals[i];
				// For a null value, the declared parameter type is shown in place of a runtime
				// class.
				if(curr == null)
					actualSig += method.getParameterTypes()[i].getName();
				else actualSig += curr.getClass().getName();

				Argument a = getArguments().get(i);
				actualSig += " " + a.getPrimaryName();

				if(i+1<vals.length)
					actualSig += ",";

			}
			actualSig += ")";

			String where = "";
			for(int i=0; i<vals.length; i++)	{

				Argument a = getArguments().get(i);
				Object curr = vals[i];
				where += "\t" + a.getPrimaryName() + "=" + curr + "\n";

			}

			log.debug("Invoking method:\n sig: " + getSignature() +
					"\n as: " + actualSig +
					"\nwhere:\n" + where);

		}

		try {

			try {

				if(log.isDebugEnabled())
					log.debug("Invoking: " + getSignature() + " cleared security.");
				return method.invoke(on, vals);

			} catch(IllegalArgumentException e)	{

				String argStr = "";
				for(int i=0; i<vals.length;i++)	{

					argStr += vals[i];
					if(i+1 < vals.length)	argStr += ", ";

				}
				// The rethrown exception lists the actual values, so a type or count mismatch is
				// visible in the message.
				throw new IllegalArgumentException("IllegalArgumentException invoking: " + getSignature() + " with args: (" + argStr + ")");

			} catch (IllegalAccessException e) {

				try {

					// On an access failure, looks up the same public signature on the runtime
					// class of on and makes it accessible. If that call succeeds, it is kept as
					// method, so later invocations skip this retry.
					Method tm = on.getClass().getMethod(
							method.getName(), method.getParameterTypes());
					tm.setAccessible(true);
					Object result = tm.invoke(on, vals);
					this.method = tm;

					return result;

				} catch(IllegalArgumentException ee)	{

					throw new RuntimeException("Error invoking method on service class: " +
							on.getClass().getName(), ee);

				}

			}

		} catch (InvocationTargetException e)	{

			// Unwraps the target's own exception. This also covers the retry above, which sits
			// inside this try, so callers see what the method itself threw.
			throw e.getCause();

		}

	}

	/**
	 * Built from the arguments' types rather than from method, so specs made by name also have a
	 * signature.
	 */
	public String getSignature()	{

		List<Argument> args = getArguments();
		Class<?> params[] = new Class<?>[args.size()];
		int pos = 0;

		for(Iterator<Argument> i = args.iterator(); i.hasNext();)
			params[pos++] = i.next().getType();

		return createSignature(getName(), params);

	}

	public String getSimpleSignature()	{

		List<Argument> args = getArguments();
		Class<?> params[] = new Class<?>[args.size()];
		int pos = 0;

		for(Iterator<Argument> i = args.iterator(); i.hasNext();)
			params[pos++] = i.next().getType();

		return createSignature(getName(), params, true);

	}

	public static String createSignature(String name, Class<?>[] params)	{

		return createSignature(name, params, false);

	}

	/**
	 * Only int, long, double and boolean are boxed. For example, foo(int,a.B$C) gives
	 * foo(java.lang.Integer,a.B.C), or foo(Integer,C) when simple is true. Null params give foo().
	 */
	public static String createSignature(String name, Class<?>[] params, boolean simple)	{

		String sig = name + "(";
		if(params != null)
			for(int i=0;i<params.length; i++)	{

				Class<?> curr = params[i];

				if(int.class.equals(curr)) 		curr = Integer.class;
				if(long.class.equals(curr))		curr = Long.class;
				if(double.class.equals(curr))	curr = Double.class;
				if(boolean.class.equals(curr))	curr = Boolean.class;

				if(simple)	sig += curr.getSimpleName();
				else sig += curr.getName().replace("$", ".");
				if(i<params.length-1)	sig += ",";

			}

		return sig + ")";

	}

	public static String createSignature(Method method)	{

		return createSignature(method.getName(), method.getParameterTypes());

	}

	public Class<?> getDeclaringClass()	{

		return this.inClass;

	}

	/**
	 * Runtime retention lets these method annotations be read by reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface MethodArgumentSpecifier {
		public String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface DefaultMethod {
		public boolean value() default true;
	}

}
