/*
 * Keeps the message set on the task and hands it to each new HelloWorldPlugin it creates.
 */
package ca.pelvirex.pkg.jar.hello;

import ca.pelvirex.pkg.jar.PackagerPlugin;
import ca.pelvirex.pkg.jar.PackagerTaskPlugin;

import java.io.IOException;

public class HelloWorldPluginTask extends PackagerTaskPlugin {

	private String msg;

	@Override
	public PackagerPlugin createPlugin() throws IOException {
		HelloWorldPlugin plug = new HelloWorldPlugin();
		plug.setMessage(msg);
		return plug;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
