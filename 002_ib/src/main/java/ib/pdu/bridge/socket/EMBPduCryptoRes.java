package ib.pdu.bridge.socket;

/**
 * Encrypted response, PDU type 4001.
 */
public class EMBPduCryptoRes extends EMBPduCrypto
{
}
