// Example of the library's use by a POS:
//   java -cp target/classes example/PosExample.java HOST PORT receive POS_TAG_ID
//   java -cp target/classes example/PosExample.java HOST PORT send POS_TAG_ID true|false
import com.belmeza.nioserver.SettingsNioServer;
import com.belmeza.nioserver.receive.PosReceiveDataNio;
import com.belmeza.nioserver.sendnio.PosSendDataNio;

public class PosExample {
	public static void main(String[] args) {
		SettingsNioServer.NIO_SERVER_IP = args[0];
		SettingsNioServer.NIO_SERVER_PORT = Integer.parseInt(args[1]);

		if ("receive".equals(args[2])) {
			PosReceiveDataNio receiver = new PosReceiveDataNio(args[3]);
			receiver.setResponseListener(new PosReceiveDataNio.ResponseListener() {
				@Override
				public void onSucces(boolean confirmCustomerPay) {
					System.out.println("PosExample onSucces confirmCustomerPay=" + confirmCustomerPay);
				}

				@Override
				public void onFailed(String message) {
					System.out.println("PosExample onFailed " + message);
				}
			});
			receiver.run();
		} else {
			int written = new PosSendDataNio().sendConfirmDataToNioServer(args[3], Boolean.parseBoolean(args[4]));
			System.out.println("PosExample bytes written: " + written);
			if (written == -1) {
				System.exit(1);
			}
		}
	}
}
