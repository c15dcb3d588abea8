/*
 * Stand-in for ionic.Msmq.MessageQueueException, the error of the Microsoft Message Queuing JNI
 * wrapper, which no registry serves.
 */
package ionic.Msmq;

public class MessageQueueException extends Exception {

    public MessageQueueException( final String message )
    {
        super( message );
    }
}
