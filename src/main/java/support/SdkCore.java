package support;

/**
 * Holds the SDK name and version together with a callback.
 */
public final class SdkCore {

    //--------------------------------------------------------------------------------------------
    // Data Members
    //--------------------------------------------------------------------------------------------

    private SdkInfo info;
    /**
     * Stored as given; null is not rejected.
     */
    public com.tapjoy.SdkCallback callback;


    //--------------------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------------------

    public SdkCore(com.tapjoy.SdkCallback callback) {
        // Both arguments are non-empty literals, so these checks never throw.
        Checks.checkNotEmpty("Tapjoy", "Name is null or empty");
        Checks.checkNotEmpty("12.9.1", "Version is null or empty");

        // Store the name and version used to initialize
        info = new SdkInfo("Tapjoy", "12.9.1");

        // keep a reference to the callback
        this.callback = callback;
    }
}
