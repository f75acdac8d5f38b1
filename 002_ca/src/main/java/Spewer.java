/**
 * Prints its fixed message to standard output whenever an instance is constructed.
 */
public class Spewer
{
	public Spewer() {
		System.out.println(MESSAGE);
	}

	private static final String MESSAGE = "This is modified2";
}
