package ca.pelvirex.java.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.Required;

import org.junit.Test;

public class MethodSpecificationTest {

	public static class Tool {
		@Description("Repeats a name")
		public String repeat(@Markup.ParamName("name") @Description("who") @Required String name,
				@Markup.ParamName("count") @Description("how often") int count) {
			return name + "*" + count;
		}
	}

	@Test
	public void parseAndInvoke() throws Throwable {
		MethodSpecification spec = MethodSpecification.create(Tool.class.getMethod("repeat", String.class, int.class));
		assertTrue(spec.toString(), spec.toString().startsWith("Repeats a name\n"));
		assertEquals("x*3", spec.invoke(new Tool(), spec.createArgumentContext(new String[] {"--name", "x", "--count", "3"})));
		assertEquals("y*0", spec.invoke(new Tool(), spec.createArgumentContext(new String[] {"name", "y"})));
		try {
			spec.invoke(new Tool(), spec.createArgumentContext(new String[] {"--count", "3"}));
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("who (REQUIRED)"));
		}
	}
}
