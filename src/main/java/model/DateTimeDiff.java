package model;

public class DateTimeDiff {

    /**
     * The difference, counted in whole days.
     */
    public long days;

}
