/*
 * Holds one push message's action, object and subject codes plus its text; isViewed starts false
 * for each new message.
 */
package localdata;

public class GCMMessage {
    public int action;
    public int object;
    public int subject;
    public String message;
    public boolean isViewed = false;

    public GCMMessage(int action, int object, int subject, String message){
        this.action = action;
        this.object = object;
        this.subject = subject;
        this.message = message;
    }
}
