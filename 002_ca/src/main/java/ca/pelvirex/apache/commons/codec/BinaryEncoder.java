package ca.pelvirex.apache.commons.codec;

import org.apache.commons.codec.EncoderException;

/**
 * Interface for encoding binary data.
 * 
 */
public interface BinaryEncoder extends Encoder
{

	/**
	 * Encodes binary data into another binary data
	 * 
	 * @param obj
	 *            byte[]
	 * @return Object containing binary encoded data
	 * @throws EncoderException
	 */
	public byte[] encode(byte[] obj) throws EncoderException;

}
