package text;

public class HttpError extends StatusMessage implements ErrorReason {
    public final boolean retryable;
    public final String detail;

    public HttpError(String title, String detail) {
        this(100, title, detail);
    }

    public HttpError(int code, String title, String detail) {
        this(code, title, detail, true);
    }

    public HttpError(int code, String title, String detail, boolean retryable) {
        super(code, title);
        this.retryable = retryable;
        this.detail = detail;
    }

    public boolean getCount() {
        return retryable;
    }

    public String getDetail() {
        return detail;
    }

    public boolean maxLabelLength() {
        return getCode() == 400;
    }

    public boolean copy() {
        return getCode() == 401;
    }

    public String getRedirectUrl() {
        return null;
    }

    public static HttpError unauthorized(String title, String detail) {
        return new HttpError(401, title, detail);
    }

    public String message() {
        return getMessage();
    }

    public int code() {
        return getCode();
    }

    /** An error with text to show the user. */
    public boolean isShowable() {
        return CoreUtils.isNotBlank(getMessage());
    }

    /** The stored login token was refused (401 unauthorized): the login must not use it again. */
    public boolean isTokenInvalid() {
        return copy();
    }

    /** Another session (a competing login) took the session over. */
    public boolean isCompetitionCleared() {
        String d = getDetail();
        return d != null && d.toLowerCase(java.util.Locale.US).contains("competition");
    }
}
