/*
 * Builds a MethodSpecification from the annotations on Tool.repeat, parses command lines into
 * argument contexts and invokes the method with them. It checks the description heading, dashed
 * and bare names, the default for an omitted int and the error for a missing required parameter.
 * Typed overrides argument creation to expose the generic type string each of Tool.put's
 * parameters is made with.
 */
package ca.pelvirex.java.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.spec.argument.Argument;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MethodSpecificationTest {

	public static class Tool {
		@Description("Repeats a name")
		public String repeat(@Markup.ParamName("name") @Description("who") @Required String name,
				@Markup.ParamName("count") @Description("how often") int count) {
			return name + "*" + count;
		}

		public void put(Map<String, Integer> map, List<String> keys) {
		}
	}

	/** Shows the generic type string each argument is made with as its description. */
	public static class Typed extends MethodSpecification {
		Typed(Method m) throws SpecificationException {
			super(m);
		}

		protected Argument createArgByType(String[] names, String description, Class<?> type, String genericType) {
			// Puts genericType in the description slot so getDescription reveals what the
			// specification passed in.
			return super.createArgByType(names, genericType, type, genericType);
		}
	}

	@Test
	public void parseAndInvoke() throws Throwable {
		MethodSpecification spec = MethodSpecification.create(Tool.class.getMethod("repeat", String.class, int.class));
		assertTrue(spec.toString(), spec.toString().startsWith("Repeats a name\n"));
		assertEquals("x*3", spec.invoke(new Tool(), spec.createArgumentContext(new String[] {"--name", "x", "--count", "3"})));
		// The name given bare, without dashes, still binds; count is absent, so the result ends in
		// *0.
		assertEquals("y*0", spec.invoke(new Tool(), spec.createArgumentContext(new String[] {"name", "y"})));
		try {
			// Without name the context cannot be built, and the message carries the parameter's
			// description marked REQUIRED.
			spec.invoke(new Tool(), spec.createArgumentContext(new String[] {"--count", "3"}));
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("who (REQUIRED)"));
		}
	}

	@Test
	public void genericParameterTypes() throws Exception {
		List<Argument> args = new Typed(Tool.class.getMethod("put", Map.class, List.class)).getArguments();
		// Type arguments appear with full class names, separated by a comma and a space.
		assertEquals("java.util.Map<java.lang.String, java.lang.Integer>", args.get(0).getDescription());
		assertEquals("java.util.List<java.lang.String>", args.get(1).getDescription());
	}
}
