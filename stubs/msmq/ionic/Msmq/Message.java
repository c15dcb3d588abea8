/*
 * Stand-in for ionic.Msmq.Message, the message of the Microsoft Message Queuing JNI wrapper, which
 * no registry serves. It holds the body as UTF-8 bytes with its label and correlation id.
 */
package ionic.Msmq;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Message {

    final byte[] body;

    final String label;

    final String correlationId;

    public Message( final String body, final String label, final String correlationId ) throws UnsupportedEncodingException
    {
        this.body = body.getBytes( "UTF-8" );
        this.label = label;
        this.correlationId = correlationId;
    }

    public String getBody()
    {
        return new String( this.body, StandardCharsets.UTF_8 );
    }
}
