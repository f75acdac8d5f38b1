import ca.pelvirex.deploy.service.ServiceApplication;
import ca.pelvirex.java.spec.argument.ArgumentContext;

import java.io.FileWriter;
import java.util.Date;

/**
 * Run with --install, --status, --stop, --start, --remove (and --debug); as the service it appends
 * a line to ServiceExample.txt every second.
 */
public class ServiceExample extends ServiceApplication {

	public static void main(String[] args) {
		new ServiceExample().run(args);
	}

	public ServiceExample() {
		super("Appends a line to ServiceExample.txt every second");
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		super.run(ctx);
		while (true) {
			try (FileWriter out = new FileWriter("ServiceExample.txt", true)) {
				out.write(new Date() + "\n");
			}
			Thread.sleep(1000);
		}
	}
}
