package ca.pelvirex.apache.commons.codec;

import org.apache.commons.codec.DecoderException;

/**
 * Byte-array form of Decoder; implementers must also supply decode(Object) from the parent
 * interface.
 */
public interface BinaryDecoder extends Decoder
{
	/**
	 * Decodes binary data
	 * 
	 * @param obj
	 *            byte[]
	 * @return the decoded binary content.
	 * @throws DecoderException
	 */
	public byte[] decode(byte[] obj) throws DecoderException;
}
