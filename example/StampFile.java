/*
 * Example: stamps a file at a TSA, saves the response as FILE.tsr, prints the stamp's time and
 * verifies the stamp. Usage: java -cp CLASSPATH example/StampFile.java TSA_URL FILE
 */
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TimeStampException;
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;
import co.com.garribex.timeStampObject.model.TimeStampObjectFactory;
import co.com.garribex.timeStampObject.model.TimeStampParser;
import co.com.garribex.timeStampObject.model.TimeStampRequest;
import co.com.garribex.timeStampObject.model.TimeStampVerify;

import java.nio.file.Files;
import java.nio.file.Paths;

public class StampFile
{
	public static void main(String[] args) throws Exception
	{
		// args[1] is read outside the try, so a missing argument throws
		// ArrayIndexOutOfBoundsException out of main instead of reaching either catch.
		String file = args[1];
		try
		{
			TimeStampObjectFactory factory = new TimeStampObjectFactory(args[0], "SHA-256");
			TimeStampRequest request = new TimeStampRequest(factory.getCurrentTSPProvider());
			ProcessResponseSign result = request.getTimeStamp(file);
			// A failed stamp comes back as a result carrying codes and texts rather than as an
			// exception, so each message is printed and main returns before any .tsr is written.
			if (!result.isExito())
			{
				for (MessageResponse message : result.getMessageResponse())
				{
					System.out.println(message.getCodigo() + " " + message.getMensaje());
				}
				return;
			}
			// Files.write creates or truncates FILE.tsr; the parser and the verifier below both
			// read the stamp back from this path, so this write must come first.
			Files.write(Paths.get(file + ".tsr"), request.getResponse().getEncoded());

			TimeStampParser parser = new TimeStampParser(file + ".tsr");
			parser.processStamp();
			// The parts are printed as the parser returns them, without padding, so the fifth day
			// prints as 5, not 05.
			System.out.println("Estampa: " + parser.getYear() + "-" + parser.getMonth() + "-" + parser.getDay() + " "
					+ parser.getHour() + ":" + parser.getMinute() + ":" + parser.getSecond() + " y "
					+ parser.getMillisecond() + " ms UTC");
			// A failed check can throw instead of printing false (the tests expect codes such as
			// T113 as exceptions), and then lands in a catch below.
			System.out.println("VerificaciOn: "
					+ new TimeStampVerify(factory.getCurrentTSPProvider()).verifyTimeStamp(file, file + ".tsr"));
		}
		catch (TimeStampObjectException e)
		{
			// The library's own errors carry a code and a description, printed in the same "code
			// text" form as the failure messages above.
			System.out.println(e.getCodigo() + " " + e.getDescripcion());
		}
		catch (TimeStampException e)
		{
			System.out.println(e.getMessage());
		}
	}
}
