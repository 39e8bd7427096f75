package api;

/**
 * The storage-device functions the app calls by name. The name sent as "identifier" in a request
 * is the constant's name starting with a lower-case letter, e.g. GetEPS is "getEPS".
 */
public class EndpointSelector {

    public enum Endpoint {
        GetCurrentLevel,
        SetCurrentLevel,
        GetInitializationInfo,
        GetStorageConfigurationInfo,
        SetClearBuzzer,
        GetDeviceLastData,
        GetEPS,
        SetEPS,
        GetSystemMode,
        SetSystemMode
    }

    public static String methodNameOf(Endpoint endpoint) {
        String name = endpoint.name();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
