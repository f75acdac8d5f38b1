public class Spewer
{
	public Spewer() {
		// Printed on every construction, so the output shows which definition of this class was
		// loaded.
		System.out.println(SOMETHING);
	}

	private static final String SOMETHING = "This is modified2";
}
