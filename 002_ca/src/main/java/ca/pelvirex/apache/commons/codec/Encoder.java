package ca.pelvirex.apache.commons.codec;

import org.apache.commons.codec.EncoderException;

/**
 * A common interface for encoders, allowing different encoder implementations to be plugged in.
 * 
 */
public interface Encoder
{

	/**
	 * Creates an encoded version of the argument object. Used to allow "pipelining" of encode
	 * operations. Once you know the type that is returned, use the more specific encode method in
	 * {@link BinaryEncoder} for improved type safety.
	 * 
	 * @param obj
	 *            Object to encode
	 * @return encoded object
	 * @throws EncoderException
	 */
	public Object encode(Object obj) throws EncoderException;

}
