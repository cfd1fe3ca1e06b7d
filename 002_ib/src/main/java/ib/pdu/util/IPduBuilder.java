package ib.pdu.util;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Decodes one bridge pdu from a buffer, stream or channel. The key variants add symmetric
 * decryption selected by cryptoMethod.
 */
public interface IPduBuilder {

	/**
	 * ByteBuffer를 읽어 Pdu instance를 생성한다..
	 * @param buf
	 *            pdu를 생성하기 위한 param들이 모여 있는 ByteBuffer
	 * @return return BridgePdu, if not exist instance, return null.
	 * @throws PduException
	 *             pdu instance를 decoding하는 과정에서 decoding하기 위한 param이 잘못 되었을 경우
	 *             throw한다.
	 */
	public BridgePdu decodePdu(ByteBuffer buf) throws PduException;

	/**
	 * socketchannel을 읽어 들여 bridgePdu instance를 생성한다.
	 * @param sc
	 *            bridgepdu를 생성하기 위해 필요한 data들을 읽어 들일 SocketChannel
	 * @return return bridgepdu instance. if not exist instance, return null.
	 * @throws PduException
	 * @throws NetException
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc) throws NetException,
			PduException;

	/**
	 * socketchannel을 readTimeout만큼만 읽을 수 있도록 하고, 그 시간 만큼 bridgepdu instance를
	 * 생성한다. readtimeout이 되면 NetException : ETimedOut throw
	 * @param sc
	 *            bridgepdu를 생성하기 위해 필요한 data들을 읽어 들일 SocketChannel
	 * @param readTimeout
	 *            네트웍으로 부터 딜레이가 생겨서 스레드가 멈추지 않게 하기위해 readtimeout값을 설정할 수 있다.
	 * @return bridgepdu instance. if not exist instance, return null.
	 * @throws NetException
	 * @throws PduException
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc, long readTimeout)
			throws NetException, PduException;

	public BridgePdu decodePdu(InputStream is) throws NetException,
			PduException;

	public BridgePdu decodePdu(ByteBuffer buf, byte[] symmKey, 
			int cryptoMethod) throws PduException;

	public BridgePdu decodePdu(ReadableByteChannel sc, byte[] symmKey, int cryptoMethod)
			throws NetException, PduException;

	/**
	 * readTimeout bounds the whole read of one pdu, as in the variant without a key.
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc, long readTimeout, byte[] symmKey,
			int cryptoMethod) throws NetException, PduException;

	public BridgePdu decodePdu(InputStream is, byte[] symmKey, int cryptoMethod)
			throws NetException, PduException;

	/**
	 * EMBPduBuilder does not implement this overload and always throws
	 * UnsupportedOperationException.
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc, long readTimeout, byte[] symmKey,
			int cryptoMethod, String charset) throws NetException, PduException;
}
