package ca.pelvirex.apache.commons.codec;

import org.apache.commons.codec.DecoderException;

/**
 * The Object signature lets decoders be chained without knowing their concrete types; callers must
 * cast the result.
 */
public interface Decoder
{
	/**
	 * Decodes content of an object and returns results as an object. Used to allow "pipelining" of
	 * decode operations. Once you know the type that is returned, use the more specific decode
	 * method in {@link BinaryDecoder} for improved type safety.
	 * 
	 * @param obj
	 *            Object to decode
	 * @return decoded object
	 * @throws DecoderException
	 *             thrown if the encoded object cannot be decoded.
	 */
	public Object decode(Object obj) throws DecoderException;
}
