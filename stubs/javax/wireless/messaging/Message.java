package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) message base type, which the host lacks: only what the
 * game calls.
 */
public interface Message
{
    void setAddress(String address);
}
