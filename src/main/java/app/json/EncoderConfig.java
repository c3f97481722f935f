/*
 * Holds a JsonEncoderBuilder in a final field so that it can be passed wherever a Configurator is
 * expected.
 */
package app.json;

import app.encoding.Configurator;

public class EncoderConfig implements Configurator {

    public final JsonEncoderBuilder builder;

    public EncoderConfig(JsonEncoderBuilder builder) {
        this.builder = builder;
    }

}
