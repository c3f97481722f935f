package auth;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The demographic block of the PID options. Every part and attribute is optional; a missing one
 * stays null, and numbers stay text until the capture parses them.
 */
@Root(name = "Demo", strict = false)
public class Demo {

    @Attribute(required = false)
    public String lang;

    /**
     * An absent block leaves its field null, so check it before reading its attributes.
     */
    @Element(name = "Pi", required = false)
    public Pi pi;

    @Element(name = "Pa", required = false)
    public Pa pa;

    @Element(name = "Pfa", required = false)
    public Pfa pfa;

    @Element(name = "Pv", required = false)
    public Pv pv;

    /**
     * strict = false lets unknown attributes and elements pass without failing the parse.
     */
    @Root(name = "Pi", strict = false)
    public static class Pi {
        @Attribute(required = false)
        public String ms;

        @Attribute(required = false)
        public String mv;

        @Attribute(required = false)
        public String name;

        @Attribute(required = false)
        public String lname;

        @Attribute(required = false)
        public String lmv;

        @Attribute(required = false)
        public String gender;

        @Attribute(required = false)
        public String dob;

        @Attribute(required = false)
        public String dobt;

        @Attribute(required = false)
        public String age;

        /**
         * phone stays text, so leading zeros and a leading + are kept.
         */
        @Attribute(required = false)
        public String phone;

        @Attribute(required = false)
        public String email;
    }

    @Root(name = "Pa", strict = false)
    public static class Pa {
        @Attribute(required = false)
        public String ms;

        @Attribute(required = false)
        public String co;

        @Attribute(required = false)
        public String house;

        @Attribute(required = false)
        public String street;

        @Attribute(required = false)
        public String lm;

        @Attribute(required = false)
        public String loc;

        @Attribute(required = false)
        public String vtc;

        @Attribute(required = false)
        public String subdist;

        @Attribute(required = false)
        public String dist;

        @Attribute(required = false)
        public String state;

        @Attribute(required = false)
        public String country;

        /**
         * The postal code stays text and is never parsed here.
         */
        @Attribute(required = false)
        public String pc;

        @Attribute(required = false)
        public String po;
    }

    @Root(name = "Pfa", strict = false)
    public static class Pfa {
        @Attribute(required = false)
        public String ms;

        @Attribute(required = false)
        public String mv;

        @Attribute(required = false)
        public String av;

        @Attribute(required = false)
        public String lav;

        @Attribute(required = false)
        public String lmv;
    }

    @Root(name = "Pv", strict = false)
    public static class Pv {
        /**
         * otp and pin stay text, so leading zeros survive, for example "0042" stays "0042".
         */
        @Attribute(required = false)
        public String otp;

        @Attribute(required = false)
        public String pin;
    }

}
