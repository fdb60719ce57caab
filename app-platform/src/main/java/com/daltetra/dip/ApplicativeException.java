package com.daltetra.dip;

/** Base class for exceptions whose messages are to be shown to the user in order to fix them. */
public class ApplicativeException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    public Object payload;
    public String code;
    public String title;

    /**
     * The code is a plain string, not a MessageCode, so this is not an ICodedException and
     * SerializedError reads no code from it.
     */
    public ApplicativeException(String code, String title, String message, Object payload) {
        super(message);
        this.title = title;
        this.code = code;
        this.payload = payload;
    }

    /**
     * The code and payload stay null with this constructor.
     */
    public ApplicativeException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

}
