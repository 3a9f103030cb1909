package controlpanel;

/**
 * Pairs a message type with a float value; the no-argument constructor leaves them null and 0.
 */
public class PanelSetting {
    private MessageType type;  // Type of the message
    private float value;       // Value associated with the message

    // Default constructor
    public PanelSetting() {
    }

    // Constructor to initialize type and value
    public PanelSetting(MessageType type, float value) {
        this.type = type;
        this.value = value;
    }

    // Getter for message type
    public MessageType getType() {
        return type;
    }

    // Setter for message type
    public void setType(MessageType type) {
        this.type = type;
    }

    // Getter for value
    public float getValue() {
        return value;
    }

    // Setter for value
    public void setValue(float value) {
        this.value = value;
    }
}
