package ib.pdu.ita;

/**
 * One attachment key of a talk request or response, with the carrier it belongs to (-1: any).
 */
public class AttachFileKey {

	private int carrier;
	/**
	 * Neither value is checked here. A null key fails later in IBPduAttachFileKeys.length().
	 */
	private String key;

	public AttachFileKey(int carrier, String key) {
		this.carrier = carrier;
		this.key = key;
	}

	public int getCarrier() {
		return carrier;
	}

	public String getKey() {
		return key;
	}
}
