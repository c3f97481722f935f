package app.instanceid;

/**
 * Holds the registration states an InstallationEntry can be in.
 */
public final class InstallationStore {

    public enum RegistrationStatus {
        ATTEMPT_MIGRATION,
        NOT_GENERATED,
        REGISTERED,
        REGISTER_ERROR
    }

    /**
     * The private constructor keeps other classes from making instances; the class only holds the
     * enum.
     */
    private InstallationStore() {}
}
