/*
 * Sends a hex command from the first argument to the serial port whose descriptive name contains
 * the name read from config.properties, opened at 9600 baud, 8 data bits, no parity, no flow
 * control. The bytes are written only if their last two bytes match a CRC-16 of the rest, and then
 * a reply is read for up to two seconds. The static log collects pipe-separated records that main
 * prints at the end. selectPort must open the port before sendMessage runs, and sendMessage closes
 * the port in both of its branches.
 */
package serialPort;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class serialPort_2 {
static String log = "";
static String data = "";
static int portId = 0;

	public static void main(String[] args) {
		String mssg = "";

		if(args.length > 0) mssg = args[0];
		else{System.out.println("Error: No control command available");return;}	

		SerialPort port = selectPort();
		if(port == null){System.out.println("No such physicall port found in this equipment or bad config.properties file information please review...");return;}

		log += "LoggingInformation|Selected Port:"+port.getDescriptivePortName()+"|";
				// Commas become spaces because sendMessage splits on single spaces, one token per
				// byte, so "0x01,0x02" becomes "0x01 0x02".
				mssg = mssg.replaceAll(",", " ");
		System.out.println(mssg);
		sendMessage(mssg,port);
		log+="CardCommand:"+mssg+"|";

		System.out.println(log);
	}// public static void main ......................................

	public static void configPort(SerialPort port ) {

		System.out.println("Configure Port : "+port.getDescriptivePortName());
		port.setBaudRate(9600);
		port.setParity(SerialPort.NO_PARITY);
		port.setNumDataBits(8);
		port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);

	}//public static void configPort......................................................
	
	public static SerialPort selectPort() {
		String myPort = readConfigFile();	
		System.out.println("the Port defined in config.properties is: "+myPort);

		SerialPort port = null;
		SerialPort[] ports = SerialPort.getCommPorts();
		for(int i = 0;i<ports.length;i++)
			if(!myPort.isEmpty() && ports[i].getDescriptivePortName().contains(myPort)){
				System.out.println("USB Port to be used is: "+ports[i].getDescriptivePortName());
				
				port = ports[i];
				portId = i;
				break;
			}

		if(port == null)
			return null;
	
		// The open result is only printed and configPort runs either way. sendMessage checks
		// isOpen before writing.
		boolean openedSuccessfully = port.openPort();
		
		configPort(port);

		System.out.println("open status: "+openedSuccessfully);

		return port;
	}//public static selectPort....................................................

	public static String readConfigFile(){

		System.out.println("reading config.properties file ....");
		
		String fileName = "config.properties";

		// the last non-blank line without a '#' holds the port name
		try (Stream<String> stream = Files.lines(Paths.get(fileName))) {

			stream.forEach((line)-> {

				if(!line.contains("#") && !line.trim().isEmpty()) {
					// Every non-blank line without '#' overwrites data, so the last one wins.
					data = line;
				}

			});

		}catch(IOException ex) {

			ex.printStackTrace();
		}

		// If reading fails, data keeps whatever value it already held, which starts as an empty
		// string.
		return data;
	}
	public static void sendMessage(String message,SerialPort port){
		String[] data = message.split(" ");
		byte[] mssgData = new byte[data.length];
		byte[] readData = new byte[100];

		for(int i=0;i<data.length;i++){
			System.out.println(">> "+data[i]);
			// Only characters 2 and 3 of each token are parsed as hex, so "0xA5" gives 165, stored
			// as byte -91. A token shorter than four characters throws here.
			mssgData[i] = (byte)Long.parseLong(data[i].substring(2,4),16);
		}

		boolean checkCRC = verifyMessage(mssgData);
		if(checkCRC){
			log+="ValidCommand:"+checkCRC+"|";

			if(port.isOpen()){
				int status = port.writeBytes(mssgData, mssgData.length);
				System.out.println("status: "+status);
				log +="CardResponse:";

				// Reads repeat until some bytes arrive, for up to two seconds. Zero bytes are printed
				// but left out of the log.
				long waitUntil = System.currentTimeMillis() + 2000;
				int read;
				do{ 
					read = port.readBytes(readData, readData.length);

					for(int i = 0; i< readData.length;i++){
						System.out.print((readData[i] & 0xFF)+" ");
						// Every byte of the buffer is printed, but zero bytes are left out of the
						// log.
						log+= ((readData[i] != 0)? (Integer.toHexString(readData[i] & 0xFF) + " ") : "");	
					}
					System.out.println("");
				}while(read == 0 && System.currentTimeMillis() < waitUntil);

			}
			else
				System.out.println("Error : Serial port could not be opened. "+port.getDescriptivePortName());

			port.closePort();
		}else{
			log += "InvalidCommand:"+checkCRC+"|";
			System.out.println("Card Command is invalid");
			port.closePort();
		}

	}// public static void sendMessage......................................................

	public static boolean verifyMessage(byte[] command){

		int crc = 0;
		int polynomial = 4129;
		boolean result = false;
		int count = 1;
		try{
			// CRC-16 (poly 0x1021, init 0) over all bytes except the trailing two CRC bytes
			for (byte b : command) {
				// count starts at 1, so only the first length-2 bytes are hashed. For a 5-byte
				// command, bytes 0 to 2 are hashed and bytes 3 and 4 are taken as the CRC.
				if(count++ > command.length-2)
					break;
				for (int i = 0; i < 8; i++) {
					// Data bits are taken most significant first, and the polynomial is applied
					// when this bit differs from the CRC's top bit.
					boolean bit = ((b   >> (7-i) & 1) == 1);
					boolean c15 = ((crc >> 15    & 1) == 1);
					crc <<= 1;
					if (c15 ^ bit)
						crc ^= polynomial;
				}
			}// for
			// The left shifts let crc grow past 16 bits, so only the low 16 bits are kept.
			crc &= 0xffff;

			// A command shorter than two bytes throws at these indexes, and the catch makes the
			// result false.
			String crc1 = toHexFormat(Integer.toHexString(command[command.length - 2] & 0xFF),2);
			String crc2 = toHexFormat(Integer.toHexString(command[command.length - 1] & 0xFF),2);
			System.out.println("calced " + crc1 + crc2) ;
			// The comparison is made on padded hex text, high byte first, ignoring case. A crc of
			// 0xA3 becomes "00a3", which matches the bytes 0x00 and 0xA3.
			if ((crc1+crc2).equalsIgnoreCase(toHexFormat(Integer.toHexString(crc),4))){
				System.out.println("Checksum matches");
				result = true;
			}	
			else{
				System.out.println("Checksum Failed !! ....");
				result = false;
			}	
		}catch(Exception ex){result = false;}

		return result;
	}//public static boolean verifyMessage -------------

	public static String toHexFormat(String value,int len){
		// The value is left-padded with zeros to len, and longer values are returned unchanged.
		while(value.length() < len) 
			value = "0" + value;
		return value;

	}

}//main class
