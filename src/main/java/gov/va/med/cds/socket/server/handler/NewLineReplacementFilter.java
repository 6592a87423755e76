/*
 * MINA filter that copies each incoming byte buffer into a new array, turning every carriage
 * return (byte 13) into a line feed (byte 10), and passes the wrapped copy on; other message types
 * go through untouched.
 */
package gov.va.med.cds.socket.server.handler;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;

public class NewLineReplacementFilter extends IoFilterAdapter {

	@Override
	public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session,
			Object message) throws Exception {
		if (!(message instanceof IoBuffer)) {
			nextFilter.messageReceived(session, message);
            return;
        }
        
        IoBuffer in = (IoBuffer) message;
        
        // The copy is sized to the buffer limit and filled from its current position one byte at a
        // time.
        byte[] byteArray = new byte[in.limit()];
        int index = 0;
        
        // replace carriage returns with line feeds
        while(in.hasRemaining()){
        	byteArray[index] = in.get();
        	if(byteArray[index] == 13){
        		System.out.println("Character : "+ byteArray[index]);
        		byteArray[index]=10;
        	}
        	index++;
        }
        
        System.out.println(new String(byteArray, Charset.forName("UTF-8")));
        
        super.messageReceived(nextFilter, session, IoBuffer.wrap(byteArray));
		
	}

}
