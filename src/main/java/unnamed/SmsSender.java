package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import phone.Midlet;

/**
 * Thread blocks while sending one of messages
 */
public final class SmsSender implements Runnable {

	public static String smsNumberKey = "SMS-Number";
	public static String smsContentKey = "SMS-Content";
	public static String smsPriceKey = "SMS-Price"; // currently not used

	/**
	 * Sms destination number as is
	 */
	public static String smsNumber = "5666";

	/**
	 * Assigned app port number for sms sending
	 */
	public static String smsPort = "0";

	/**
	 * Sms content
	 */
	public static String smsContent = "100+000+aq101";

	public static String[] smsAddresses = null;

	/**
	 * Error code, if < 0;
	 */
	public static int sendResult = 0;

	/**
	 * Sms is being sent
	 */
	public static boolean sending = false;

	/**
	 * Reads sms settings from the application properties.
	 */
	public static void loadProperties() {
        String s1;
        // Two-step lookup: the Property-SMS-* entries name the properties that hold the values;
        // missing or empty entries keep the defaults.
        if((s1 = Midlet.instance.getAppProperty("Property-SMS-Number")) != null && s1.length() > 0) {
        	smsNumberKey = s1;
        }

        if((s1 = Midlet.instance.getAppProperty("Property-SMS-Content")) != null && s1.length() > 0) {
        	smsContentKey = s1;
        }

        if((s1 = Midlet.instance.getAppProperty("Property-SMS-Price")) != null && s1.length() > 0) {
        	smsPriceKey = s1;
        }

        if((s1 = Midlet.instance.getAppProperty(smsNumberKey)) != null && s1.length() > 0) {
        	smsNumber = s1;
        }

        if((s1 = Midlet.instance.getAppProperty(smsContentKey)) != null && s1.length() > 0) {
        	smsContent = s1;
        }

        Midlet.instance.getAppProperty(smsPriceKey);

        smsAddresses = null;
        System.gc();

        smsAddresses = new String[] {
        	"sms://"+smsNumber,
        	"sms://"+smsNumber+":"+smsPort,
        	"sms://+"+smsNumber,
        	"sms://+"+smsNumber+":"+smsPort
    	};

        System.gc();
	}

    /**
     * Send sms using configuration details,
	 * tries up to 4 address formats.
     */
    public static boolean sendSms() {
		sending = true;

		MessageConnection connection = null;
		TextMessage message = null;

	    for(int i = 0; i < 4; ++i) {
		   try {
		        // ServerSync.flags holds address indexes and sets the order of attempts.
		        if(smsAddresses[ServerSync.flags[i]] == null) {
					continue;
		        }

				connection = (MessageConnection) Connector.open(
					smsAddresses[ServerSync.flags[i]]);
				message = (TextMessage) connection.
					newMessage(MessageConnection.TEXT_MESSAGE);

				message.setPayloadText(smsContent);
				connection.send(message);

				// E.g. flags {0,1,2,3} with attempt 2 succeeding become {2,1,0,3}, so the next
				// send starts there.
				if(i > 0) {
					// actual address will be the first later!
					int temp = ServerSync.flags[0];
					ServerSync.flags[0] = ServerSync.flags[i];
					ServerSync.flags[i] = temp;
				}
				sendResult = 0;
				++ServerSync.level;
				ServerSync.save(false);
			   	break;
			} catch(Exception e) {
				// Only a failure on the fourth attempt sets the error; earlier failures go on to
				// the next address.
				if(i == 3) {
					sendResult = -1;
				}
			} finally {
				// Runs after every attempt, success or failure, so no connection stays open
				// between attempts.
				try {
					if(connection != null) {
						connection.close();
					}
				} catch (Exception e1) {
				}
				connection = null;
				message = null;
				System.gc();
			}
		}
	    sending = false;
		return sendResult == 0;
    }

    public final void run() {
    	sendSms();
    }
}
