package bingo.server;

/** 
 *   The <code>AnsweringServerException</code> class is the Exception class 
 *   thrown by methods in the AnsweringServer class..
 */
public class AnsweringServerException extends java.lang.Exception {
                           
    /**
     *   Construct an Exception with empty message.
     */
    public AnsweringServerException(){
        // No message is set, so getMessage() returns null.
        super();
    }

    /**
     *   Construct an Exception with a message string.
     *
     *   @param message is the message
     */
    public AnsweringServerException(String message){
        // Throwable keeps this text and returns it from getMessage().
        super(message);        
    }
}
