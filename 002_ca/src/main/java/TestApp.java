/*
 * Runs as an Application that, every five seconds, asks its own class loader for Spewer and
 * instantiates it, so each pass prints Spewer's message; it loops until an exception escapes.
 */
import org.pelvirex.run.Application;

public class TestApp implements Application
{

	@Override
	public void run(String... args) throws Exception
	{
		ClassLoader thisClassLoader = this.getClass().getClassLoader();

		System.out.println("Using classloader: " + thisClassLoader);

		while (true) {
			// Looked up by name on each pass, not cached once.
			Class<?> spewClass = thisClassLoader.loadClass("Spewer");
			spewClass.newInstance();
			Thread.sleep(5000);
		}
	}

	@Override
	public String getBriefDescription()
	{
		return "Tests class reloading";
	}

	@Override
	public String getUsage()
	{
		return null;
	}

}
