/*
 * Stand-in for the message bridge (the provider's program that hands talk requests to the agent and takes the reports back
 * through queue files; it is not part of this project). Run it with the agent's class path in the install folder (002_ib):
 *
 *   java -cp "$CP" ../stubs/bridge/BridgeStub.java enq <bridgeId> <priority 1|2|3> <bridgeKey> <recipient>...
 *       encodes a bridge talk request (EMBPduItaReq), decodes it with EMBPduBuilder and hands it to ItaQueHandler, which puts
 *       ITA requests on que/send_ita0.que, send_ita_fast0.que or send_ita_real0.que (slow, fast, real);
 *   java -cp "$CP" ../stubs/bridge/BridgeStub.java rpt <bridgeId>
 *       takes every record off que/eb_recv_rslt_<bridgeId>.que and prints it decoded with EMBPduBuilder.
 */

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.util.IBAsciiStringBuilder;
import ib.pdu.bridge.socket.EMBPduItaReq;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.util.EMBPduBuilder;
import ib.pdu.util.queue.ItaQueHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BridgeStub
{
	public static void main(String[] args) throws Exception
	{
		if (args.length >= 5 && args[0].equals("enq"))
		{
			// the bridge tag as IBPduItaReq.makeBridgeTag writes it: 'Y', rslt_recv_yn, client key, 2006 + bridge id
			IBAsciiStringBuilder tag = new IBAsciiStringBuilder();
			tag.append('Y').append("Y").append(3, 2).append("ck1").append(2006, 4).append(args[1].length(), 2).append(args[1]);

			EMBPduItaReq req = new EMBPduItaReq();
			req.setBridgeKey(args[3]);
			req.setPriority(Integer.parseInt(args[2]));
			req.setContentType(1008);
			req.setSubject("bridge request");
			req.setContent("hello from the bridge");
			req.setCallback("0212345678");
			req.setBridgeTag(tag.toString());
			for (int i = 4; i < args.length; i++)
			{
				req.addRecipientInfo(new EMBPduRecipientInfo(true, args[i], new ArrayList<String>()));
			}
			EMBPduItaReq got = (EMBPduItaReq) new EMBPduBuilder().decodePdu(ByteBuffer.wrap(req.encode().array()));
			new ItaQueFactory();
			System.out.println("queued " + args[3] + ": " + new ItaQueHandler().enqueItaSendQue(got, new IBPduItaReq()));
		}
		else if (args.length == 2 && args[0].equals("rpt"))
		{
			IBFlexNIOQue que = new IBFlexNIOQue("que/eb_recv_rslt_" + args[1] + ".que");
			byte[] rec;
			while ((rec = que.getFromHead(0)) != null)
			{
				EMBPduMtReportReq rpt = (EMBPduMtReportReq) new EMBPduBuilder().decodePdu(ByteBuffer.wrap(rec));
				System.out.println("report for bridge " + rpt.getBridgeId() + ": " + new String(rec, StandardCharsets.UTF_8));
			}
			que.close();
		}
		else
		{
			System.out.println("usage: enq <bridgeId> <priority 1|2|3> <bridgeKey> <recipient>... | rpt <bridgeId>");
		}
	}
}
