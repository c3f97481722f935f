/*
 * Holds capture options as public mutable fields, with no behaviour of its own, so callers read
 * and set the fields directly. Strings start empty and numbers start at zero. The byte arrays and
 * the finger list start null, so code reading them must check for null first.
 */
package com.rentevan.mfs100;

import java.util.List;

/**
 * Capture Options are passed in this structure
 */
public class RDCaptureInfo {
    public String aliasName = "";
    public int pidFormat = 0;

    public int noOfFinger = 0;
    public String fingerType = "";
    /**
     * This field has no initializer, so it stays null until a caller assigns a list, unlike the
     * string fields that default to an empty string.
     */
    public List<String> fingerPosition;


    public String DPId = "";
    public String RDSId = "";
    public String RDSVer = "";
    public String PidVer = "";
    public String MI = "";
    public String DC = "";
    public String wadh = "";
    public String env = "";

    public String demo_lang = "";
    public String pi_ms = "";
    public int pi_mv = 0;
    public String pi_name = "";

    public String pi_lname = "";

    public int pi_lmv = 0;

    public String pi_gender = "";
    public String pi_dob = "";

    /**
     * These numeric day, month and year fields are independent of the pi_dob string, and nothing
     * here keeps the two forms in step.
     */
    public int pi_dob_date = 0;
    public int pi_dob_month = 0;
    public int pi_dob_year = 0;
    public String pi_dobt = "";
    public int pi_age = 0;
    public String pi_phone = "";
    public String pi_email = "";
    public String pa_ms = "";
    public String pa_co = "";
    public String pa_house = "";
    public String pa_street = "";

    public String pa_lm = "";

    public String pa_loc = "";
    public String pa_vtc = "";
    public String pa_subdist = "";
    public String pa_dist = "";
    public String pa_state = "";
    public String pa_country = "";
    public String pa_pc = "";
    public String pa_po = "";
    public String pfa_ms = "";
    public int pfa_mv = 0;
    public String pfa_av = "";

    public String pfa_lav = "";

    public int pfa_lmv = 0;
    public int demo_len = 0;
    public int otp_len = 0;
    public String pv_otp = "";
    public String pv_pin = "";

    public byte[] faceData = null;
    /**
     * This count is kept apart from faceData, and nothing here keeps it equal to that array's
     * length, so callers set both together.
     */
    public int faceDataLen = 0;
    public String faceType = "";
    public int compressionType = 0;
    public byte[] uidaiPublicKey = null;
}
