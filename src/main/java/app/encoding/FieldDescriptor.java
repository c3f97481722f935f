package app.encoding;

/**
 * Names a field written through an ObjectEncoderContext.
 */
public final class FieldDescriptor {

    /**
     * No equals is defined, so two descriptors with the same name are still different objects.
     */
    public final String name;

    public FieldDescriptor(String name) {
        this.name = name;
    }
}
