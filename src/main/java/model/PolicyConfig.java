package model;

public class PolicyConfig {

    /**
     * Both values stay as the strings received. Callers parse them.
     */
    public String reInitTime;

    public String keyValidity;

}
