package hh85.com.bee.model;

/**
 * EventBus message between screens, e.g. "viewuser" asks the user page to reload.
 */
public class MessageEvent {

    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
