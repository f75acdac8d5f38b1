package ca.pelvirex.java.mime;

/**
 * A content type, such as "text/plain".
 */
public class MimeType {

	public static final MimeType TEXT_PLAIN = new MimeType("text/plain");

	private final String type;

	public MimeType(String type) {
		this.type = type;
	}

	public String toString() {
		return type;
	}
}
