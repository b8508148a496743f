package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils 
{
	/**
	 * Copies in 1 KB chunks until read returns -1. A read or write error is thrown to the caller,
	 * and neither stream is closed here.
	 */
	public static void copy(InputStream iS, OutputStream oS) throws IOException
	{
		 byte[] buffer = new byte[1024];
		 for (int ctr = iS.read(buffer, 0, 1024); ctr != -1; ctr = iS.read(buffer, 0, 1024)) 
			 oS.write(buffer, 0, ctr);
	}
}
